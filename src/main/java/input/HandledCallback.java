package input;

/**
 * Told once whether the other side handled an event.
 */
public interface HandledCallback {
    void onHandled(boolean handled);
}
