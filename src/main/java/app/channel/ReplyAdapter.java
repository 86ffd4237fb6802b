package app.channel;

import errors.ErrorLogger;

import io.flutter.plugin.common.BasicMessageChannel;

import java.util.List;

/**
 * Turns the reply of a pigeon message into a result for handler. kind names the channel the
 * message went out on: 26 is onReceivedClientCertRequest, any other value requestLoading.
 */
public final class ReplyAdapter implements BasicMessageChannel.Reply<Object> {
    public final int kind;
    public final ResultHandler handler;

    public ReplyAdapter(int kind, ResultHandler handler) {
        this.kind = kind;
        this.handler = handler;
    }

    @Override
    public void reply(Object reply) {
        String channelName;
        switch (kind) {
            case 26:
                channelName = "dev.flutter.pigeon.webview_flutter_android.WebViewClient.onReceivedClientCertRequest";
                break;
            default:
                channelName = "dev.flutter.pigeon.webview_flutter_android.WebViewClient.requestLoading";
                break;
        }
        // A list of more than one element is the error triple, a shorter list is success, and
        // anything else means Dart was not reached.
        if (reply instanceof List) {
            List<?> list = (List<?>) reply;
            if (list.size() > 1) {
                ErrorLogger.deliverFailure(new ChannelException((String) list.get(0), (String) list.get(1), list.get(2)), handler);
            } else {
                ErrorLogger.deliverSuccess(handler);
            }
        } else {
            ErrorLogger.deliverError("channel-error", "Unable to establish connection on channel: '" + channelName + "'.", "", handler);
        }
    }
}
