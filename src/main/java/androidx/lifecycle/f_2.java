package androidx.lifecycle;

/**
 * Lifecycle events that the process owner sends.
 */
public enum f_2 {
    ON_PAUSE,
    ON_STOP
}
