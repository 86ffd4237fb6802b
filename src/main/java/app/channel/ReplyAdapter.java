package app.channel;

import errors.ErrorLogger;

import io.flutter.plugin.common.BasicMessageChannel;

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
        ErrorLogger.deliverReply(reply, channelName, handler);
    }
}
