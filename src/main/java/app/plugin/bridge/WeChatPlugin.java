/*
 * Flutter plugin that opens the "com.yf.lsy/wechat" channel on attach and routes it to a
 * WeChatMethodHandler bound to this plugin and its binding. Detach removes the handler and clears
 * the channel. api and channel are static, so the most recently attached instance owns them.
 */
package app.plugin.bridge;

import io.flutter.embedding.engine.plugins.FlutterPlugin;
import io.flutter.plugin.common.MethodChannel;

import kotlin.jvm.internal.Intrinsics;

import com.tencent.mm.opensdk.openapi.IWXAPI;

public final class WeChatPlugin implements FlutterPlugin {

    /**
     * Written by registerApp, including as an empty string when the call has no appId.
     */
    public String appId = "";
    public static IWXAPI api;
    public static MethodChannel channel;

    @Override
    public void onAttachedToEngine(FlutterPluginBinding binding) {
        Intrinsics.checkNotNullParameter(binding, "binding");
        channel = new MethodChannel(binding.getBinaryMessenger(), "com.yf.lsy/wechat");
        WeChatMethodHandler handler = new WeChatMethodHandler(this, binding);
        channel.setMethodCallHandler(handler);
    }

    @Override
    public void onDetachedFromEngine(FlutterPluginBinding binding) {
        Intrinsics.checkNotNullParameter(binding, "binding");
        if (channel != null) {
            channel.setMethodCallHandler(null);
        }
        channel = null;
    }
}
