package app.runtime;

/**
 * One queued text of the speech queue.
 */
public final class ContextHolder {
    public final String text;

    public ContextHolder(String text) {
        this.text = text;
    }
}
