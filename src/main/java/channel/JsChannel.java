package channel;

import android.os.Handler;
import android.os.Looper;
import android.webkit.JavascriptInterface;

import app.tasks.DispatchTask;

/**
 * Object a page's JavaScript posts messages to; each message goes on to Dart through api
 * (DispatchTask kind 1).
 */
public final class JsChannel {
    public final JsChannelApi api;

    public JsChannel(JsChannelApi api) {
        this.api = api;
    }

    /**
     * WebView calls this on its own background thread, so the message is handed to the main
     * thread, where channel messages are sent.
     */
    @JavascriptInterface
    public void postMessage(String message) {
        new Handler(Looper.getMainLooper()).post(new DispatchTask(1, this, message));
    }
}
