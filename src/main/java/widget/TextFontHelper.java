package widget;

import android.graphics.Typeface;
import android.widget.TextView;

/**
 * Applies a font that finished loading to its text view.
 */
public final class TextFontHelper {

    public final TextView view;

    public TextFontHelper(TextView view) {
        this.view = view;
    }

    public void setTypeface(Typeface typeface) {
        view.setTypeface(typeface);
    }
}
