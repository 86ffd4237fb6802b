/*
 * Handles the WeChat method channel for three calls. registerApp stores the appId on the plugin,
 * creates an IWXAPI, and keeps it in the static WeChatPlugin.api. isWeChatInstalled and sendAuth
 * read that static, so they return false until registerApp has created an API object. Unknown or
 * null method names get notImplemented.
 */
package app.plugin.bridge;

import com.tencent.mm.opensdk.modelmsg.SendAuth;
import com.tencent.mm.opensdk.openapi.IWXAPI;
import com.tencent.mm.opensdk.openapi.WXAPIFactory;

import io.flutter.embedding.engine.plugins.FlutterPlugin;
import io.flutter.plugin.common.MethodCall;
import io.flutter.plugin.common.MethodChannel;

import kotlin.jvm.internal.Intrinsics;

public final class WeChatMethodHandler implements MethodChannel.MethodCallHandler {

    public final WeChatPlugin plugin;
    public final FlutterPlugin.FlutterPluginBinding binding;

    public WeChatMethodHandler(WeChatPlugin plugin, FlutterPlugin.FlutterPluginBinding binding) {
        this.plugin = plugin;
        this.binding = binding;
    }

    /**
     * 方法调度（registerApp/isWeChatInstalled/sendAuth）
     *
     * @param call   方法调用
     * @param result 结果对象
     */
    @Override
    public void onMethodCall(MethodCall call, MethodChannel.Result result) {
        Intrinsics.checkNotNullParameter(call, "call");
        String methodName = call.method;
        if (methodName == null) {
            result.notImplemented();
            return;
        }

        // Switches on the hash first and then confirms with equals. A name that only shares a hash
        // breaks out to notImplemented.
        switch (methodName.hashCode()) {
            case -2133316482:
                if (methodName.equals("registerApp")) {
                    String appId = call.argument("appId");
                    // A missing appId becomes empty and is stored on the plugin before the check,
                    // so an invalid call overwrites any earlier appId.
                    if (appId == null) {
                        appId = "";
                    }
                    this.plugin.appId = appId;
                    if (appId.length() == 0) {
                        result.error("INVALID_APP_ID", "appId is empty", null);
                        return;
                    } else {
                        WeChatPlugin weChatPlugin = this.plugin;
                        IWXAPI wxApi = WXAPIFactory.createWXAPI(this.binding.getApplicationContext(), weChatPlugin.appId, true);
                        // Replaces any previous API object, even when the registerApp call that
                        // follows returns false.
                        WeChatPlugin.api = wxApi;
                        // Returns registerApp's boolean, or false when the factory gave null.
                        result.success(wxApi != null ? wxApi.registerApp(weChatPlugin.appId) : false);
                        return;
                    }
                }
                break;
            case 836147274:
                if (methodName.equals("isWeChatInstalled")) {
                    IWXAPI wxApi = WeChatPlugin.api;
                    result.success(wxApi != null ? wxApi.isWXAppInstalled() : false);
                    return;
                }
                break;
            case 1246895440:
                if (methodName.equals("sendAuth")) {
                    // Missing arguments default to scope "snsapi_userinfo" and state
                    // "login_state".
                    String authScope = call.argument("scope");
                    if (authScope == null) {
                        authScope = "snsapi_userinfo";
                    }
                    String authState = call.argument("state");
                    if (authState == null) {
                        authState = "login_state";
                    }
                    SendAuth.Req req = new SendAuth.Req();
                    req.scope = authScope;
                    req.state = authState;
                    IWXAPI wxApi = WeChatPlugin.api;
                    // Only sendReq's boolean comes back here. The authorization response itself
                    // does not travel through this Result.
                    result.success(wxApi != null ? wxApi.sendReq(req) : false);
                    return;
                }
                break;
        }

        result.notImplemented();
    }
}
