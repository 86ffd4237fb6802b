// Stand-in for the Flutter engine class io.flutter.plugin.common.BinaryMessenger.
package io.flutter.plugin.common;

import java.nio.ByteBuffer;

/**
 * Sends binary messages to the other side of the engine and receives them by channel name.
 */
public interface BinaryMessenger {

    /**
     * Sends message on channel. callback gets the reply, or null when the other side has no
     * handler for the channel. callback may be null when no reply is wanted.
     */
    void send(String channel, ByteBuffer message, BinaryReply callback);

    /**
     * Registers handler for messages arriving on channel. A null handler removes the current one.
     */
    void setMessageHandler(String channel, BinaryMessageHandler handler);

    void setMessageHandler(String channel, BinaryMessageHandler handler, TaskQueue taskQueue);

    TaskQueue makeBackgroundTaskQueue(TaskQueueOptions options);

    interface BinaryMessageHandler {
        /**
         * message is null or has the payload between position 0 and its limit. reply must be
         * called exactly once.
         */
        void onMessage(ByteBuffer message, BinaryReply reply);
    }

    interface BinaryReply {
        /** A null reply means the message was not handled. */
        void reply(ByteBuffer reply);
    }

    /** Queue that handlers may run on. */
    interface TaskQueue {}

    class TaskQueueOptions {}
}
