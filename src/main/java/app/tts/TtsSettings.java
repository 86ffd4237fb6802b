package app.tts;

/**
 * Process-wide speech flags. available and initialized are set by the init task, engineReady and
 * engineStarted follow the engine between init and release. isTts and isTtsEnabled are not set
 * from outside: update() derives them from the other flags whenever those change.
 */
public final class TtsSettings {
    // The last init returned 0.
    public static volatile boolean available;
    // Some init has returned 0 since the process started.
    public static volatile boolean initialized;
    // The engine is initialized and not released; speaking needs it.
    public static volatile boolean engineReady;
    // The engine has started a text since it became ready.
    public static volatile boolean engineStarted;
    // 语音开关: speakTokenChannel turns it on (engine ready, or its init still running),
    // releaseChannel turns it off. Push messages are read aloud only while it is on.
    public static volatile boolean isTtsEnabled;
    // The engine is ready to speak.
    public static volatile boolean isTts;

    /**
     * Recomputes isTts and isTtsEnabled; manager may be null.
     */
    public static void update(TtsManager manager) {
        isTts = engineReady;
        isTtsEnabled = engineReady || manager != null && manager.initializing;
    }
}
