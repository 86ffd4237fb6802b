/*
 * Runs one of thirteen jobs chosen by kind, casting the single stored target to the type that job
 * needs. The jobs include a long-running 16 kHz PCM playback loop for a text-to-speech audio
 * player, a repeating pass that purges collected instances from the WebView instance registry and
 * tells the Dart side, an emoji font load that reports to a callback, lifecycle pause and stop
 * dispatch, and a serial runner that executes one queued task per pass. The remaining kinds reset
 * or refresh a single object. Kinds 0 to 11 have cases and any other value takes the default
 * branch.
 */
package app.tasks;

import actions.QueuedAction;
import app.channel.InstanceManager;
import app.channel.InstanceManagerApi;
import app.tts.AudioPlayer;
import app.tts.PlaybackState;
import app.tts.TtsManager;
import bridge.MessageChannel;
import channel.InstanceReference;
import channel.ReplyCallback;
import channel.ReplyHandler;
import emoji.EmojiFontLoader;
import executors.SerialRunner;
import fetch.FetchedFont;
import focus.FocusCallback;
import focus.FocusController;
import loading.LoaderCallback;
import operations.Session;
import scanner.BarcodeViewHelper;
import startup.InitTask;
import support.CommonUtils;
import typeface.MetadataReader;
import typeface.TypefaceFactory;
import util.OwnerHolder;
import util.TypefaceSupport;

import android.content.Context;
import android.graphics.Typeface;
import android.media.AudioFormat;
import android.media.AudioManager;
import android.media.AudioTrack;
import android.os.SystemClock;
import android.os.Trace;

import androidx.appcompat.widget.Toolbar;
import androidx.lifecycle.Lifecycle;
import androidx.lifecycle.LifecycleRegistry;
import androidx.lifecycle.ProcessLifecycleOwner;

import com.journeyapps.barcodescanner.BarcodeView;

import java.nio.MappedByteBuffer;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.concurrent.ConcurrentLinkedQueue;
import java.util.concurrent.Executor;
import java.util.concurrent.atomic.AtomicBoolean;

/**
 * Runnable that carries one of several small jobs, selected by {@link #kind},
 * together with the value the job works on.
 */
public final class WorkerTask implements Runnable {

    /**
     * Selects the job run executes; kinds outside 0 to 11 take the default branch.
     */
    public final int kind;
    /**
     * Object the job acts on, cast to the type the selected kind expects.
     */
    public final Object target;

    public WorkerTask(int kind, Object target) {
        this.kind = kind;
        this.target = target;
    }

    /**
     * Plays queued PCM segments (16 kHz, mono, 16-bit) on the player's
     * AudioTrack until the player is released.
     */
    private void runPlaybackLoop() {
        AudioPlayer player = (AudioPlayer) target;
        // The loop exits only once the player state is release; each pass does one step: idle
        // sleep, start a segment, keep the track warm, write a chunk, or wait for the track to
        // drain.
        while (player.state != PlaybackState.release) {
            boolean reset = player.resetRequested;
            long prerollBytes = 0L;
            int headPosition = 0;
            // A reset request discards the current segment and its byte count, so the next pass
            // goes back to waiting for queued input.
            if (reset) {
                player.resetRequested = false;
                player.playingSegment = false;
                player.segment.clear();
                player.segmentBytes = 0L;
            }
            // While the player is not in the playing state, the thread polls every 20 ms instead
            // of blocking.
            if (player.state != PlaybackState.playing) {
                try {
                    Thread.sleep(20L);
                } catch (InterruptedException ignored) {
                    // The loop re-checks the player state on the next pass.
                }
            } else if (!player.playingSegment) {
                startSegment: {
                    if (!player.incoming.isEmpty()) {
                        long now = SystemClock.elapsedRealtime();
                        // The outer test holds while input is incomplete or the last chunk came
                        // under 150 ms ago. For example, with inputComplete true and the last
                        // chunk 200 ms old the segment starts at once, while with input incomplete
                        // and no chunk time recorded it keeps waiting.
                        if (!player.inputComplete || player.lastChunkAt != 0L && now - player.lastChunkAt < 150L) {
                            // Keep waiting for input unless the last chunk is more than 3 s old.
                            if (player.lastChunkAt <= 0L || now - player.lastChunkAt <= 3000L) {
                                break startSegment;
                            }
                        }
                        // Draining the queue under the player lock gathers every chunk queued so
                        // far into one segment; once poll returns null the input flags reset, so
                        // the next segment waits for new input.
                        synchronized (player) {
                            player.segment.clear();
                            player.segmentBytes = 0L;
                            while (true) {
                                byte[] chunk = (byte[]) player.incoming.poll();
                                if (chunk == null) {
                                    player.started = true;
                                    player.inputComplete = false;
                                    player.lastChunkAt = 0L;
                                    break;
                                }
                                player.segment.add(chunk);
                                player.segmentBytes += (long) chunk.length;
                            }
                        }
                        player.writeIndex = 0;
                        player.segmentStartedAt = SystemClock.elapsedRealtime();
                        // Lead the segment with 200 ms of silence.
                        AudioTrack track = player.track;
                        int written;
                        if (track != null) {
                            // 6400 bytes at 2 bytes per frame is 3200 frames, which is 200 ms at
                            // 16000 frames per second; only a positive write result is counted in
                            // prerollBytes.
                            written = track.write(new byte[6400], 0, 6400);
                        } else {
                            written = 0;
                        }
                        if (written > 0) {
                            prerollBytes = written;
                        }
                        player.prerollBytes = prerollBytes;
                        AudioTrack current = player.track;
                        if (current != null) {
                            headPosition = current.getPlaybackHeadPosition();
                        }
                        // The head position is kept as an unsigned 32-bit value, so later
                        // subtraction gives the frames played since this segment began.
                        player.headStart = headPosition & 0xffffffffL;
                        player.playingSegment = true;
                        // After a segment starts, the owning TtsManager refreshes its state if it
                        // has a context, and continue skips the 10 ms sleep below.
                        OwnerHolder listener = player.listener;
                        Context context = ((TtsManager) listener.owner).context;
                        if (context != null) {
                            ((TtsManager) listener.owner).refreshState(context);
                        }
                        continue;
                    }
                }
                if (!player.started) {
                    // Until the first segment plays, keep the track warm with short bursts of silence.
                    if (player.track == null) {
                        // The buffer is twice the minimum size.
                        int bufferSize = AudioTrack.getMinBufferSize(16000,
                                AudioFormat.CHANNEL_OUT_MONO, AudioFormat.ENCODING_PCM_16BIT) * 2;
                        (player.track = new AudioTrack(AudioManager.STREAM_MUSIC, 16000,
                                AudioFormat.CHANNEL_OUT_MONO, AudioFormat.ENCODING_PCM_16BIT,
                                bufferSize, AudioTrack.MODE_STREAM)).play();
                    }
                    // Silence bursts are written at most every 40 ms; 2560 bytes is 1280 frames,
                    // or 80 ms at 16 kHz, so each burst covers more than the interval between
                    // them.
                    long now = SystemClock.elapsedRealtime();
                    if (now - player.lastKeepAliveAt >= 40L) {
                        player.lastKeepAliveAt = now;
                        AudioTrack track = player.track;
                        if (track != null) {
                            track.write(new byte[2560], 0, 2560);
                        }
                    }
                }
                try {
                    Thread.sleep(10L);
                } catch (InterruptedException ignored) {
                    // The loop re-checks the player state on the next pass.
                }
            } else {
                // One chunk is written per pass and continue moves straight to the next one, so
                // the whole segment reaches the track before the drain check starts.
                if (player.writeIndex < player.segment.size()) {
                    byte[] chunk = (byte[]) player.segment.get(player.writeIndex);
                    AudioTrack track = player.track;
                    if (track != null) {
                        track.write(chunk, 0, chunk.length);
                    }
                    player.writeIndex++;
                    continue;
                }
                // The expected length counts preroll plus segment bytes; for example 6400 + 32000
                // bytes is 19200 frames, which is 1200 ms at 16 kHz.
                long totalBytes = player.prerollBytes + player.segmentBytes;
                long bytesPerFrame = 2;
                long totalFrames = totalBytes / bytesPerFrame;
                long msPerSecond = 1000;
                long sampleRate = 16000;
                long totalMs = totalFrames * msPerSecond / sampleRate;
                AudioTrack track = player.track;
                // Frames played are measured from headStart, reading the head position as unsigned
                // and clamping to zero if it is below the start.
                long playedFrames = ((track != null ? track.getPlaybackHeadPosition() : 0) & 0xffffffffL) - player.headStart;
                if (playedFrames < 0L) {
                    playedFrames = 0L;
                }
                long playedMs = playedFrames * msPerSecond / sampleRate;
                // Playback counts as finished within 60 ms of the expected end; with totalMs 1200
                // the loop keeps sleeping in 5 ms steps until playedMs reaches 1140 or elapsedMs
                // passes 4200.
                long elapsedMs = SystemClock.elapsedRealtime() - player.segmentStartedAt;
                // Wait for the track to drain, but give up 3 s after the expected end.
                if (playedMs + 60L < totalMs && elapsedMs <= totalMs + 3000L) {
                    try {
                        Thread.sleep(5L);
                    } catch (InterruptedException ignored) {
                        // The loop re-checks the player state on the next pass.
                    }
                } else {
                    // Ending a segment clears its chunks, stops and releases the track and sets it
                    // to null, then asks the owning TtsManager to refresh its state if it has a
                    // context.
                    player.playingSegment = false;
                    player.segment.clear();
                    player.segmentBytes = 0L;
                    AudioTrack stopping = player.track;
                    if (stopping != null) {
                        stopping.stop();
                    }
                    AudioTrack releasing = player.track;
                    if (releasing != null) {
                        releasing.release();
                    }
                    player.track = null;
                    OwnerHolder listener = player.listener;
                    Context context = ((TtsManager) listener.owner).context;
                    if (context != null) {
                        ((TtsManager) listener.owner).refreshState(context);
                    }
                }
            }
        }
    }

    @Override
    public void run() {
        switch (kind) {
            case 0:
                return;

            case 1: {
                // Drops instances whose references were collected and tells the
                // Dart side to release them, then schedules the next pass.
                InstanceManager registry = (InstanceManager) target;
                // The pass runs only while the registry is not stopped; a stopped registry returns
                // without re-posting, which ends the cycle.
                if (!registry.stopped) {
                    while (true) {
                        // Every reference the garbage collector has enqueued so far is drained in
                        // this pass.
                        InstanceReference reference = (InstanceReference) registry.referenceQueue.poll();
                        if (reference == null) {
                            break;
                        }
                        HashMap ids = registry.weakReferenceIds;
                        Long id = (Long) ids.remove(reference);
                        // A reference with no recorded id is skipped; otherwise its id leaves both
                        // the weak and strong maps before the Dart side is asked to remove its
                        // strong reference.
                        if (id != null) {
                            registry.weakInstances.remove(id);
                            registry.strongInstances.remove(id);
                            InstanceManagerApi api = (InstanceManagerApi) registry.listener.api;
                            ReplyCallback callback = new ReplyCallback(0);
                            new MessageChannel(api.messenger,
                                    "dev.flutter.pigeon.webview_flutter_android.PigeonInternalInstanceManager.removeStrongReference",
                                    api.codec(), null).send(Collections.singletonList(id), new ReplyHandler(0, callback));
                        }
                    }
                    // The task re-posts itself after releaseIntervalMs, so purging repeats until
                    // the registry is stopped.
                    registry.handler.postDelayed(registry.releaseTask, registry.releaseIntervalMs);
                    return;
                }
                return;
            }

            case 2: {
                // Loads the emoji font and its metadata, then reports the outcome.
                EmojiFontLoader loader = (EmojiFontLoader) target;
                // With no callback set, the load is skipped entirely; the lock is held only for
                // this check.
                synchronized (loader.lock) {
                    if (loader.callback == null) {
                        return;
                    }
                }
                try {
                    FetchedFont font = loader.fetchFonts();
                    int resultCode = font.resultCode;
                    if (resultCode == 2) {
                        synchronized (loader.lock) {
                        }
                    }
                    // Any result code other than 0 becomes an exception, which the outer catch
                    // reports through onFailed.
                    if (resultCode != 0) {
                        throw new RuntimeException("fetchFonts result is not OK. (" + resultCode + ")");
                    }
                    MessageChannel repo;
                    try {
                        // The trace sections nest, and every path ends each section it began,
                        // including when an exception is rethrown, so the sections stay balanced.
                        Trace.beginSection("EmojiCompat.FontRequestEmojiCompatConfig.buildTypeface");
                        Context context = loader.context;
                        FetchedFont[] fonts = new FetchedFont[]{font};
                        Trace.beginSection(TypefaceFactory.sectionName("TypefaceCompat.createFromFontInfo"));
                        Typeface typeface;
                        try {
                            typeface = TypefaceSupport.impl.createFromFontInfo(context, fonts, 0);
                        } finally {
                            Trace.endSection();
                        }
                        // The font file is memory-mapped so its metadata can be read from the
                        // buffer; a null buffer or a null typeface fails the load.
                        MappedByteBuffer buffer = CommonUtils.mapFile(loader.context, font.uri);
                        if (buffer == null || typeface == null) {
                            throw new RuntimeException("Unable to open file.");
                        }
                        try {
                            Trace.beginSection("EmojiCompat.MetadataRepo.create");
                            repo = new MessageChannel(typeface, MetadataReader.read(buffer));
                        } catch (Throwable e) {
                            Trace.endSection();
                            throw e;
                        }
                        Trace.endSection();
                    } catch (Throwable e) {
                        Trace.endSection();
                        throw e;
                    }
                    Trace.endSection();
                    // The callback is read again under the lock, so a callback cleared during the
                    // load receives nothing; cleanUp runs after both success and failure.
                    synchronized (loader.lock) {
                        LoaderCallback callback = loader.callback;
                        if (callback != null) {
                            callback.onLoaded(repo);
                        }
                    }
                    loader.cleanUp();
                    return;
                } catch (Throwable failure) {
                    synchronized (loader.lock) {
                        LoaderCallback callback = loader.callback;
                        if (callback != null) {
                            callback.onFailed(failure);
                        }
                    }
                    loader.cleanUp();
                    return;
                }
            }

            // Kind 3 refreshes the barcode view held by the target holder.
            case 3:
                BarcodeViewHelper.refresh((BarcodeView) ((OwnerHolder) target).owner);
                return;

            // The focusing flag is cleared before start runs, so start sees the controller as not
            // focusing.
            case 4: {
                FocusController controller = ((FocusCallback) target).controller;
                controller.focusing = false;
                controller.start();
                return;
            }

            case 5: {
                // Runs queued actions in order until the session records a failure.
                Session session = (Session) target;
                ArrayList queuedActions = session.queuedActions;
                // An action is removed only after it runs, and failure is checked before each one,
                // so the actions after a recorded failure stay queued.
                while (!queuedActions.isEmpty() && session.failure == null) {
                    ((QueuedAction) queuedActions.get(0)).action.run();
                    queuedActions.remove(0);
                }
                return;
            }

            // Pause is sent when the resumed counter is zero, and stop only when the started
            // counter is zero and a pause has been sent, so within this pass stop never comes
            // before pause.
            case 6: {
                ProcessLifecycleOwner owner = (ProcessLifecycleOwner) target;
                LifecycleRegistry registry = owner.registry;
                if (owner.resumedCounter == 0) {
                    owner.pauseSent = true;
                    registry.handleLifecycleEvent(Lifecycle.Event.ON_PAUSE);
                }
                if (owner.startedCounter == 0 && owner.pauseSent) {
                    registry.handleLifecycleEvent(Lifecycle.Event.ON_STOP);
                    owner.stopSent = true;
                }
                return;
            }

            case 7:
                runPlaybackLoop();
                return;

            // Aborting recovery clears the pending items and the current item, marks the manager
            // inactive and cancels its timer before notifying with abortRecovery, so listeners see
            // the cleared state.
            case 8: {
                TtsManager controller = (TtsManager) target;
                controller.recovering = false;
                Context context = controller.context;
                controller.pendingItems.clear();
                controller.current = null;
                controller.active = false;
                controller.timer.cancel();
                controller.notifyState(context, "abortRecovery");
                return;
            }

            case 9:
                ((io.flutter.plugin.platform.q_2) target).e(false);
                return;

            case 10: {
                // Collapses the item whose action view the toolbar has expanded, if there is one.
                ((Toolbar) target).collapseActionView();
                return;
            }

            case 11: {
                // Runs one queued task at a time and re-posts itself while work remains.
                SerialRunner runner = (SerialRunner) target;
                Executor executor = runner.executor;
                ConcurrentLinkedQueue queue = runner.queue;
                AtomicBoolean running = runner.running;
                // compareAndSet lets only one pass run at a time; a pass that finds the flag
                // already set returns without doing any work.
                if (running.compareAndSet(false, true)) {
                    try {
                        Runnable next = (Runnable) queue.poll();
                        if (next != null) {
                            next.run();
                        }
                    } finally {
                        // The flag is cleared in finally even if the task throws, and a new pass
                        // is submitted while tasks remain, so queued work runs one task per
                        // executor submission.
                        running.set(false);
                        if (!queue.isEmpty()) {
                            executor.execute(new WorkerTask(11, runner));
                        }
                    }
                }
                return;
            }

            // Any other kind prefetches the default font manager through the init task's loader.
            default:
                ((InitTask) target).loader.jni.prefetchDefaultFontManager();
                return;
        }
    }
}
