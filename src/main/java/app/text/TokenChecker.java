package app.text;

public final class TokenChecker {

    /**
     * True when text contains token, e.g. an error message that contains "403 Forbidden".
     */
    public static boolean matches(String text, String token) {
        return text != null && token != null && text.contains(token);
    }
}
