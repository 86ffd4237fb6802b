package channel;

import errors.ErrorLogger;

import io.flutter.plugin.common.BasicMessageChannel;

import kotlin.jvm.functions.Function1;

/**
 * Turns the reply of a pigeon message into a result for callback. kind names the channel the
 * message went out on: 0 is PigeonInternalInstanceManager.removeStrongReference, any other value
 * JavaScriptChannel.postMessage.
 */
public final class ReplyHandler implements BasicMessageChannel.Reply<Object> {
    public final int kind;
    public final ReplyCallback callback;

    public ReplyHandler(int kind, ReplyCallback callback) {
        this.kind = kind;
        this.callback = callback;
    }

    @Override
    public void reply(Object reply) {
        String channelName;
        switch (kind) {
            case 0:
                channelName = "dev.flutter.pigeon.webview_flutter_android.PigeonInternalInstanceManager.removeStrongReference";
                break;
            default:
                channelName = "dev.flutter.pigeon.webview_flutter_android.JavaScriptChannel.postMessage";
                break;
        }
        Function1 target = callback;
        ErrorLogger.deliverReply(reply, channelName, target);
    }
}
