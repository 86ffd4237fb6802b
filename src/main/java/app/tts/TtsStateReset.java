package app.tts;

/**
 * Posted on the main thread after every init attempt: the engine counts as ready exactly when the
 * init succeeded, and the switch flags follow.
 */
public final class TtsStateReset implements Runnable {

    @Override
    public void run() {
        TtsSettings.engineReady = TtsSettings.available;
        TtsSettings.engineStarted = false;
        TtsSettings.update(TtsManager.instance);
    }
}
