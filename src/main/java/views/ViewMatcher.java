package views;

import android.view.View;

/**
 * Tells whether a view is the one looked for.
 */
public interface ViewMatcher {
    boolean matches(View view);
}
