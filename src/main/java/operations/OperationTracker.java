package operations;

import java.util.HashMap;
import java.util.HashSet;

/**
 * Operations waiting to finish (pending), finished ones (active) and operations by request id.
 * Guarded by the tracker itself.
 */
public final class OperationTracker {

    public final HashSet<Operation> active = new HashSet<>();
    public final HashSet<Operation> pending = new HashSet<>();
    public final HashMap<String, Operation> byRequestId = new HashMap<>();

    /**
     * Tells the operation that the tracked set changed.
     */
    public void notifyOperation(Operation operation) {
        operation.onChanged.run();
    }
}
