package app.tts;

/**
 * State of the AudioPlayer: idle (nothing to say), playing (a text is being spoken), release (the
 * playback loop ends).
 */
public enum PlaybackState {
    idle,
    playing,
    release
}
