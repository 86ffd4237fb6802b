package operations;

import util.OwnerHolder;

/**
 * A state an operation moves into: apply runs on entering it; holder.owner is the operation's
 * Session.
 */
public final class OperationState {

    public final Runnable apply;
    public final OwnerHolder holder;
    public final String id;

    public OperationState(Runnable apply, OwnerHolder holder, String id) {
        this.apply = apply;
        this.holder = holder;
        this.id = id;
    }

    /**
     * The id the tracker finds the operation by, or null when it has none.
     */
    public String requestId() {
        return id;
    }
}
