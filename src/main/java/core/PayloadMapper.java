package core;

/**
 * Maps a payload to the payload used in its place.
 */
public interface PayloadMapper {
    Payload identity(Payload value);
}
