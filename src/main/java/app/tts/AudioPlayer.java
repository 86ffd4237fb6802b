package app.tts;

import android.media.AudioTrack;

import util.OwnerHolder;

import java.util.ArrayList;
import java.util.concurrent.ConcurrentLinkedQueue;

/**
 * PCM player state (16 kHz, mono, 16-bit). The engine callback fills incoming, the playback loop
 * WorkerTask(7, player) plays it on track, one segment a text. Fields shared between those
 * threads change under the player's lock.
 */
public final class AudioPlayer {
    public volatile PlaybackState state = PlaybackState.idle;
    // The owner is the TtsManager; the loop refreshes it when a segment starts and ends.
    public final OwnerHolder listener;

    // Engine output waiting to be played.
    public final ConcurrentLinkedQueue<byte[]> incoming = new ConcurrentLinkedQueue<>();
    public volatile long incomingBytes;
    // The engine has finished the current text.
    public volatile boolean inputComplete;
    public volatile long lastChunkAt;

    // The segment being written to the track.
    public final ArrayList<byte[]> segment = new ArrayList<>();
    public volatile long segmentBytes;
    public volatile boolean playingSegment;
    public volatile boolean resetRequested;
    public volatile int writeIndex;
    public volatile long segmentStartedAt;
    public volatile long prerollBytes;
    public volatile long headStart;

    public volatile AudioTrack track;
    // A segment has played on the current track; cleared again so the next text gets a new track.
    public volatile boolean started;
    public volatile long lastKeepAliveAt;

    // Texts handed to the engine whose audio has not finished playing.
    public final ArrayList<String> pending = new ArrayList<>();
    // Set by release: engine audio is dropped until the player is set up again.
    public volatile boolean stopRequested;
    public volatile boolean released;

    public AudioPlayer(OwnerHolder listener) {
        this.listener = listener;
    }
}
