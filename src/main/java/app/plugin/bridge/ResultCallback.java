package app.plugin.bridge;

/**
 * Stands for a caller of TtsManager.initialize waiting for the engine; it is queued until
 * initialisation succeeds and then only null-checked.
 */
public final class ResultCallback {
}
