package logging;

/**
 * Text helper for nested log and dump output.
 */
public final class Indentation {

    /**
     * Appends indent and then step to builder and returns the whole text, e.g. "  " and "  "
     * give the indent of the next level, "    ".
     */
    public static String appendWithIndent(StringBuilder builder, String indent, String step) {
        builder.append(indent);
        builder.append(step);
        return builder.toString();
    }
}
