package app.tts;

import android.content.Context;
import android.os.SystemClock;

import app.errors.ErrorLogger;
import app.plugin.bridge.ResultCallback;

import com.alibaba.idst.nui.Constants;
import com.alibaba.idst.nui.INativeTtsCallback;

/**
 * Engine callback given to tts_initialize. It runs on the engine's thread: PCM goes into the
 * player's incoming queue, and the end of a text (finished, cancelled or refused) marks the input
 * complete so the playback loop plays it and the queue moves on.
 */
public final class NuiInitCallback implements INativeTtsCallback {
    public final TtsManager manager;
    public final Context context;
    public final ResultCallback callback;

    public NuiInitCallback(TtsManager manager, Context context, ResultCallback callback) {
        this.manager = manager;
        this.context = context;
        this.callback = callback;
    }

    @Override
    public void onTtsEventCallback(Constants.TtsEvent event, String taskId, int retCode) {
        if (event == Constants.TtsEvent.TTS_EVENT_START) {
            TtsSettings.engineStarted = true;
            return;
        }
        if (event == Constants.TtsEvent.TTS_EVENT_ERROR) {
            ErrorLogger.logError("tts-error", ErrorLogger.formatError(retCode, "错误码:"), taskId);
        }
        // END, CANCEL or ERROR: no more audio comes for this text, so its watchdog is dropped.
        AudioPlayer player = manager.ttsState;
        synchronized (player) {
            player.inputComplete = true;
        }
        manager.refreshPending = false;
        manager.mainHandler.removeCallbacks(manager.refreshTimeout);
        // Moves on at once when the text gave no audio; otherwise the loop plays it first.
        manager.refreshState(manager.context != null ? manager.context : context);
    }

    @Override
    public void onTtsDataCallback(String info, int infoLen, byte[] data) {
        AudioPlayer player = manager.ttsState;
        // Audio still arriving after release is dropped.
        if (data == null || data.length == 0 || player.stopRequested) {
            return;
        }
        synchronized (player) {
            player.incoming.add(data);
            player.incomingBytes += data.length;
            player.lastChunkAt = SystemClock.elapsedRealtime();
        }
    }
}
