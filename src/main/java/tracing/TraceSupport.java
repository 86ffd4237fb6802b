package tracing;

/**
 * Tracing state read around the font load's trace sections.
 */
public final class TraceSupport {

    public static int state;
}
