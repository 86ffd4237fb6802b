package app.runtime;

/**
 * One queued text of the speech queue.
 */
public final class QueuedText {
    public final String text;

    public QueuedText(String text) {
        this.text = text;
    }
}
