package operations;

/**
 * A tracked operation: its current state and what runs when the operation changes.
 */
public final class Operation {

    public final Runnable onChanged;
    public OperationState state;

    public Operation(Runnable onChanged) {
        this.onChanged = onChanged;
    }
}
