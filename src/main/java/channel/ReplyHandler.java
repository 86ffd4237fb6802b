package channel;

import app.channel.ChannelException;

import errors.ErrorLogger;

import io.flutter.plugin.common.BasicMessageChannel;

import kotlin.jvm.functions.Function1;

import java.util.List;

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
        // A list of more than one element is the error triple, a shorter list is success, and
        // anything else means Dart was not reached.
        if (reply instanceof List) {
            List<?> list = (List<?>) reply;
            if (list.size() > 1) {
                ErrorLogger.deliverFailure(new ChannelException((String) list.get(0), (String) list.get(1), list.get(2)), target);
            } else {
                ErrorLogger.deliverSuccess(target);
            }
        } else {
            ErrorLogger.deliverError("channel-error", "Unable to establish connection on channel: '" + channelName + "'.", "", target);
        }
    }
}
