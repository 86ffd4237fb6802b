package app.channel;

import android.webkit.ClientCertRequest;
import android.webkit.WebResourceRequest;
import android.webkit.WebView;
import android.webkit.WebViewClient;

/**
 * WebViewClient whose callbacks go to Dart through api (CallbackTask kinds 0 and 1).
 */
public class BridgeWebViewClient extends WebViewClient {
    /**
     * What shouldOverrideUrlLoading answers; Dart sets it through ChannelHandler kind 6.
     */
    public boolean returnValueForShouldOverrideUrlLoading;
    public final WebViewClientState api;

    public BridgeWebViewClient(WebViewClientState api) {
        this.api = api;
    }

    @Override
    public boolean shouldOverrideUrlLoading(WebView view, WebResourceRequest request) {
        new CallbackTask(this, view, request, 1).run();
        return returnValueForShouldOverrideUrlLoading;
    }

    @Override
    public void onReceivedClientCertRequest(WebView view, ClientCertRequest request) {
        // The request is left to Dart, so it is neither cancelled nor proceeded here.
        new CallbackTask(this, view, request, 0).run();
    }
}
