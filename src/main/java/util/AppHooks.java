package util;

import android.content.Context;

/**
 * Switches for how push intents reach the app.
 */
public final class AppHooks {

    /**
     * true when push intents go to the intent service over a bound connection instead of
     * startService. It is a setting: the boolean "binder_dispatch" in the "lsy" preferences,
     * false when unset.
     */
    public static boolean isBinderDispatchEnabled(Context context) {
        return context.getSharedPreferences("lsy", Context.MODE_PRIVATE).getBoolean("binder_dispatch", false);
    }
}
