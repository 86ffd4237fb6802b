package bridge;

import android.graphics.Typeface;

import io.flutter.plugin.common.BasicMessageChannel;
import io.flutter.plugin.common.BinaryMessenger;
import io.flutter.plugin.common.MessageCodec;

/**
 * One class in two roles, chosen by constructor. Built from a messenger, it is a named message
 * channel that sends through a BasicMessageChannel. Built from a typeface, it is the emoji
 * metadata repository: the loaded font and the metadata read from it.
 */
public final class MessageChannel {
    public final BasicMessageChannel<Object> channel;
    public final Typeface typeface;
    public final Object metadata;

    /**
     * taskQueue is a BinaryMessenger.TaskQueue, or null for the messenger's default queue.
     */
    public MessageChannel(BinaryMessenger messenger, String name, MessageCodec<Object> codec, Object taskQueue) {
        this.channel = new BasicMessageChannel<>(messenger, name, codec, (BinaryMessenger.TaskQueue) taskQueue);
        this.typeface = null;
        this.metadata = null;
    }

    public MessageChannel(Typeface typeface, Object metadata) {
        this.channel = null;
        this.typeface = typeface;
        this.metadata = metadata;
    }

    public void send(Object message, BasicMessageChannel.Reply<Object> callback) {
        channel.send(message, callback);
    }
}
