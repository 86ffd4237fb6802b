// Stand-in for the Flutter engine class io.flutter.plugin.common.MessageCodec.
package io.flutter.plugin.common;

import java.nio.ByteBuffer;

/**
 * Turns messages into bytes and back.
 */
public interface MessageCodec<T> {

    /** The returned buffer holds the bytes between position 0 and its current position. */
    ByteBuffer encodeMessage(T message);

    /** Reads the message from position 0 of message to its limit. */
    T decodeMessage(ByteBuffer message);
}
