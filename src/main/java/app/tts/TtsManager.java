package app.tts;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.os.PowerManager;
import android.util.Log;

import app.channel.CallbackTask;
import app.errors.ErrorLogger;
import app.plugin.bridge.ResultCallback;
import app.runtime.QueuedText;
import app.tasks.WorkerTask;

import com.alibaba.idst.nui.NativeNui;

import util.OwnerHolder;

import java.util.ArrayList;
import java.util.Timer;
import java.util.concurrent.ConcurrentLinkedDeque;

/**
 * 语音播报: texts are queued and spoken one at a time through the NUI engine. A text is picked on
 * the main thread (CallbackTask kind 4 or 5 runs speak), the engine's PCM is played by the
 * playback loop WorkerTask(7) on its own thread, and every end of a text calls refreshState, which
 * picks the next one. Texts that arrive while the engine is not ready wait: the first in
 * retryText, the rest in textQueue, and are spoken after a successful init.
 */
public final class TtsManager {
    public static TtsManager instance;

    public volatile Context context;
    public final NativeNui nuiEngine = new NativeNui();
    public final Handler mainHandler = new Handler(Looper.getMainLooper());
    public final AudioPlayer ttsState = new AudioPlayer(new OwnerHolder(this));

    // Texts waiting their turn.
    public final ConcurrentLinkedDeque<QueuedText> textQueue = new ConcurrentLinkedDeque<>();
    // The text to speak first once the engine is ready.
    public volatile String retryText;
    // The text being spoken and whether one is (set before its speak task is posted).
    public volatile String currentText;
    public volatile boolean busy;

    // Init state; callbacks of init requests made while one was running wait here.
    public volatile boolean initializing;
    public volatile int initRetries;
    public final ArrayList<ResultCallback> pendingCallbacks = new ArrayList<>();

    // Watchdog of the current text: when the engine never ends it, the queue moves on anyway.
    public volatile boolean refreshPending;
    public final Runnable refreshTimeout = () -> {
        refreshPending = false;
        synchronized (ttsState) {
            ttsState.inputComplete = true;
        }
        refreshState(context);
    };

    // Recovery state, cleared by WorkerTask(8) (abortRecovery).
    public volatile boolean recovering;
    public final ArrayList<Object> pendingItems = new ArrayList<>();
    public volatile Object current;
    public volatile boolean active;
    public Timer timer = new Timer("tts-timer", true);

    // Held while speaking.
    PowerManager.WakeLock wakeLock;

    /**
     * Starts the playback loop on its own thread; it idles until a text plays.
     */
    public TtsManager() {
        Thread loop = new Thread(new WorkerTask(7, ttsState), "tts-playback");
        loop.setDaemon(true);
        loop.start();
    }

    /**
     * Queues text; it is spoken after the texts before it.
     */
    public void speakText(Context ctx, String text) {
        if (ctx != null) {
            context = ctx;
        }
        textQueue.add(new QueuedText(text));
        refreshState(context);
    }

    /**
     * Initializes the engine with the token stored by speakTokenChannel (CallbackTask kind 3, on
     * its own thread). While an init runs, a further request only queues its callback.
     */
    public void initialize(Context ctx, ResultCallback callback) {
        if (ctx != null) {
            context = ctx;
        }
        synchronized (this) {
            if (initializing) {
                pendingCallbacks.add(callback);
                return;
            }
            initializing = true;
        }
        TtsSettings.update(this);
        new Thread(new CallbackTask(this, ctx, callback, 3), "tts-init").start();
    }

    /**
     * Speaks text now, at the speed level Dart stored ("lsy" speedLevel). Runs on the main thread
     * with busy already set; a release since then (busy cleared) drops the text.
     */
    public void speak(Context ctx, String text) {
        if (ctx != null) {
            context = ctx;
        }
        AudioPlayer player = ttsState;
        synchronized (this) {
            if (!busy) {
                return;
            }
            if (!TtsSettings.engineReady) {
                // Released meanwhile: wait for the next init.
                busy = false;
                if (retryText == null) {
                    retryText = text;
                } else {
                    textQueue.addFirst(new QueuedText(text));
                }
                return;
            }
            currentText = text;
        }
        synchronized (player) {
            if (player.released) {
                // First text after a release: drop what was left and let the loop make a new track.
                player.released = false;
                player.stopRequested = false;
                player.playingSegment = false;
                player.segment.clear();
                player.segmentBytes = 0L;
                player.incoming.clear();
                player.started = false;
                if (player.track != null) {
                    player.track.release();
                    player.track = null;
                }
            }
            player.incomingBytes = 0L;
            player.inputComplete = false;
            player.lastChunkAt = 0L;
            player.pending.add(text);
        }
        player.state = PlaybackState.playing;
        acquireWakeLock();
        Context c = context;
        if (c != null) {
            String level = c.getSharedPreferences("lsy", 0).getString("speedLevel", null);
            if (level != null && !level.isEmpty()) {
                nuiEngine.setparamTts("speed_level", level);
            }
        }
        refreshPending = true;
        mainHandler.removeCallbacks(refreshTimeout);
        mainHandler.postDelayed(refreshTimeout, 20000L);
        int ret = nuiEngine.startTts("1", "", text);
        if (ret != 0) {
            // Refused: nothing will play, so the text ends here.
            ErrorLogger.logError("tts-error", ErrorLogger.formatError(ret, "错误码:"), text);
            refreshPending = false;
            mainHandler.removeCallbacks(refreshTimeout);
            synchronized (player) {
                player.inputComplete = true;
            }
            refreshState(context);
        }
    }

    /**
     * Moves the queue on. The current text has ended when its segment has played (the loop has
     * dropped the track) or when the engine ended it without audio; the player is then set up for
     * the next text, which is posted to the main thread. With nothing to say the player idles and
     * the wake lock goes.
     */
    public void refreshState(Context ctx) {
        if (ctx != null) {
            context = ctx;
        }
        AudioPlayer player = ttsState;
        boolean ended = false;
        synchronized (player) {
            // While a segment starts, started is set before playingSegment but the segment is
            // already filled, so only a played and cleared segment counts as ended.
            if (!player.playingSegment
                    && (player.started && player.track == null && player.segment.isEmpty()
                    || player.inputComplete && player.incoming.isEmpty())) {
                player.started = false;
                player.inputComplete = false;
                player.pending.clear();
                ended = true;
            }
        }
        Object next = null;
        synchronized (this) {
            if (ended && busy) {
                busy = false;
                currentText = null;
            }
            if (busy) {
                return;
            }
            if (!TtsSettings.engineReady) {
                if (retryText == null) {
                    QueuedText first = textQueue.poll();
                    retryText = first != null ? first.text : null;
                }
            } else if (retryText != null) {
                next = retryText;
                retryText = null;
                busy = true;
            } else {
                next = textQueue.poll();
                busy = next != null;
            }
        }
        if (next instanceof String) {
            mainHandler.post(new CallbackTask(this, context, next, 4));
        } else if (next != null) {
            mainHandler.post(new CallbackTask(this, context, next, 5));
        } else {
            player.state = PlaybackState.idle;
            releaseWakeLock();
        }
    }

    /**
     * Reports a state change of the speech queue, e.g. "abortRecovery".
     */
    public void notifyState(Context ctx, String state) {
        if (ctx != null) {
            context = ctx;
        }
        Log.i("TtsManager", "state: " + state);
    }

    private void acquireWakeLock() {
        Context c = context;
        if (wakeLock == null && c != null) {
            PowerManager pm = (PowerManager) c.getSystemService(Context.POWER_SERVICE);
            if (pm != null) {
                wakeLock = pm.newWakeLock(PowerManager.PARTIAL_WAKE_LOCK, "lsy:tts");
                wakeLock.setReferenceCounted(false);
            }
        }
        if (wakeLock != null) {
            // Re-armed for every text; released when the queue is empty or on release.
            wakeLock.acquire(10 * 60 * 1000L);
        }
    }

    /**
     * Lets the device sleep again, and brings the switch flags in line (releaseChannel ends here).
     */
    public void releaseWakeLock() {
        PowerManager.WakeLock lock = wakeLock;
        if (lock != null && lock.isHeld()) {
            lock.release();
        }
        TtsSettings.update(this);
    }
}
