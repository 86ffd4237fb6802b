package actions;

/**
 * An action waiting in a session's queue.
 */
public final class QueuedAction {

    public final Runnable action;

    public QueuedAction(Runnable action) {
        this.action = action;
    }
}
