package app.errors;

import android.util.Log;

public final class ErrorLogger {

    /**
     * Writes an error to the log as "code: message" followed by the details, if any.
     */
    public static void logError(String code, String message, String details) {
        String text = code + ": " + message;
        if (details != null && !details.isEmpty()) {
            text = text + " (" + details + ")";
        }
        Log.e("ErrorLogger", text);
    }

    /**
     * The label followed by the code, e.g. formatError(240070, "错误码:") is "错误码:240070".
     */
    public static String formatError(int code, String label) {
        return label + code;
    }

    /**
     * The two parts joined as they are; the second usually starts with its own space.
     */
    public static String combine(String first, String second) {
        return first + second;
    }
}
