// Stand-in for the Flutter engine's Dart executor messenger (the BinaryMessenger the engine hands
// to plugins), with its Dart side.
package engine;

import io.flutter.plugin.common.BinaryMessenger;

import java.nio.ByteBuffer;
import java.util.HashMap;

/**
 * One side of the engine's message link. The native side is what the engine hands to plugins;
 * dart() is the other side, where the Dart app (or a test standing in for it) registers its
 * handlers and sends. A message sent on one side reaches the handler registered for the channel on
 * the other side, as a copy of its bytes; with no handler there the sender gets a null reply.
 * Handlers run at once on the sending thread.
 */
public final class EngineMessenger implements BinaryMessenger {
    /** Handlers registered on this side, by channel name. */
    public final HashMap<String, BinaryMessageHandler> handlers = new HashMap<>();
    private final EngineMessenger other;
    private final boolean dartSide;

    /** Makes the native side together with its Dart side. */
    public EngineMessenger() {
        this.other = new EngineMessenger(this);
        this.dartSide = false;
    }

    private EngineMessenger(EngineMessenger nativeSide) {
        this.other = nativeSide;
        this.dartSide = true;
    }

    /** The Dart side of this link. */
    public EngineMessenger dart() {
        return dartSide ? this : other;
    }

    @Override
    public void send(String channel, ByteBuffer message, BinaryReply callback) {
        BinaryMessageHandler handler = other.handlers.get(channel);
        if (handler == null) {
            if (callback != null) {
                callback.reply(null);
            }
            return;
        }
        handler.onMessage(cross(message), new OnceReply(callback));
    }

    @Override
    public void setMessageHandler(String channel, BinaryMessageHandler handler) {
        if (handler == null) {
            handlers.remove(channel);
        } else {
            handlers.put(channel, handler);
        }
    }

    /** The task queue is not used: handlers always run on the sending thread. */
    @Override
    public void setMessageHandler(String channel, BinaryMessageHandler handler, TaskQueue taskQueue) {
        setMessageHandler(channel, handler);
    }

    @Override
    public TaskQueue makeBackgroundTaskQueue(TaskQueueOptions options) {
        return new TaskQueue() {};
    }

    /**
     * Copies the bytes from position 0 to the limit into a new buffer at position 0, so the
     * receiver reads its own bytes.
     */
    private static ByteBuffer cross(ByteBuffer message) {
        if (message == null) {
            return null;
        }
        message.rewind();
        ByteBuffer copy = ByteBuffer.allocateDirect(message.remaining());
        copy.put(message);
        copy.rewind();
        return copy;
    }

    /** Hands the reply back across to the sender's callback. A second reply throws. */
    private static final class OnceReply implements BinaryReply {
        private final BinaryReply callback;
        private boolean done;

        OnceReply(BinaryReply callback) {
            this.callback = callback;
        }

        @Override
        public void reply(ByteBuffer reply) {
            if (done) {
                throw new IllegalStateException("Reply already submitted");
            }
            done = true;
            if (callback != null) {
                callback.reply(cross(reply));
            }
        }
    }
}
