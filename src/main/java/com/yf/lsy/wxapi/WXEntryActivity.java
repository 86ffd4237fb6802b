/*
 * Receives WeChat SDK callbacks by passing each incoming intent to the shared WeChatPlugin.api
 * with this activity as the handler. Authorization responses are forwarded over
 * WeChatPlugin.channel as "onAuthResponse". The activity finishes after every request, every
 * response, or a missing api.
 */
package com.yf.lsy.wxapi;

import kotlin.Pair;
import kotlin.collections.MapsKt;
import kotlin.jvm.internal.Intrinsics;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;

import app.plugin.bridge.WeChatPlugin;

import com.tencent.mm.opensdk.modelbase.BaseReq;
import com.tencent.mm.opensdk.modelbase.BaseResp;
import com.tencent.mm.opensdk.modelmsg.SendAuth;
import com.tencent.mm.opensdk.openapi.IWXAPI;
import com.tencent.mm.opensdk.openapi.IWXAPIEventHandler;

import io.flutter.plugin.common.MethodChannel;

import java.util.Map;

public final class WXEntryActivity extends Activity implements IWXAPIEventHandler {
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        IWXAPI api = WeChatPlugin.api;
        // Without an api nothing can parse the intent, so the activity closes without handling it.
        if (api == null) {
            finish();
            return;
        }
        api.handleIntent(getIntent(), this);
    }

    @Override
    public void onNewIntent(Intent intent) {
        Intrinsics.checkNotNullParameter(intent, "intent");
        super.onNewIntent(intent);
        // setIntent makes later getIntent calls return this newest intent rather than the one that
        // started the activity.
        setIntent(intent);
        IWXAPI api = WeChatPlugin.api;
        if (api != null) {
            api.handleIntent(intent, this);
        } else {
            finish();
        }
    }

    @Override
    public void onReq(BaseReq req) {
        Intrinsics.checkNotNullParameter(req, "req");
        // Incoming requests are not processed, and the activity just closes.
        finish();
    }

    @Override
    public void onResp(BaseResp resp) {
        Intrinsics.checkNotNullParameter(resp, "resp");
        // Only SendAuth responses are forwarded. Other response types fall through to finish.
        if (resp instanceof SendAuth.Resp) {
            SendAuth.Resp authResp = (SendAuth.Resp) resp;
            MethodChannel channel = WeChatPlugin.channel;
            if (channel != null) {
                // errCode is passed unchanged, and a null auth code becomes an empty string, so
                // the map never holds a null code.
                Map<String, Object> data = MapsKt.mapOf(
                        new Pair("errCode", resp.errCode),
                        new Pair("code", authResp.code == null ? "" : authResp.code)
                );
                channel.invokeMethod("onAuthResponse", data, null);
            }
        }
        // Finishes in every case, including when the channel is null and the response is dropped.
        finish();
    }
}
