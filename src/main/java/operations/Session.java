package operations;

import actions.QueuedAction;

import java.util.ArrayList;

/**
 * The session operations run in: actions queued to run in order, the failure that stopped them
 * (null while none) and whether it is retained, which keeps its operations reachable by request
 * id.
 */
public final class Session {

    public final boolean retained;
    public final ArrayList<QueuedAction> queuedActions = new ArrayList<>();
    public Throwable failure;

    public Session(boolean retained) {
        this.retained = retained;
    }

    public boolean isRetained() {
        return retained;
    }
}
