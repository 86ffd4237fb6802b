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
        // A null method name gets the same reply as an unknown method.
        String method = (String) call.method;
        String method2 = method;
        if (method2 == null) {
            result.notImplemented();
            return;
        }

        // Cases match on hashCode first, then equals confirms the name. A hash collision with any
        // other name falls through to the final reply.
        switch (method2.hashCode()) {
            case -2133316482:
                if (method2.equals("registerApp")) {
                    String appId = (String) call.argument("appId");
                    if (appId == null) {
                        appId = "";
                    }
                    // appId is stored even when empty, so a rejected call overwrites an earlier id
                    // while api keeps the previous instance.
                    this.plugin.appId = appId;
                    if (appId.length() == 0) {
                        result.error("INVALID_APP_ID", "appId is empty", null);
                        return;
                    } else {
                        WeChatPlugin weChatPlugin = this.plugin;
                        IWXAPI createWXAPI = WXAPIFactory.createWXAPI(this.binding.getApplicationContext(), weChatPlugin.appId, true);
                        IWXAPI iwxapi2 = createWXAPI;
                        // api is static and shared by all plugin instances. Each registerApp call
                        // with a non-empty id replaces it.
                        WeChatPlugin.api = createWXAPI;
                        result.success(iwxapi2 != null ? iwxapi2.registerApp(weChatPlugin.appId) : false);
                        return;
                    }
                }
                break;
            case 836147274:
                if (method2.equals("isWeChatInstalled")) {
                    IWXAPI iwxapi = WeChatPlugin.api;
                    // Before any registerApp, api is null and this reports false without checking
                    // the device.
                    result.success(iwxapi != null ? iwxapi.isWXAppInstalled() : false);
                    return;
                }
                break;
            case 1246895440:
                if (method2.equals("sendAuth")) {
                    String scope = (String) call.argument("scope");
                    String scope3 = scope;
                    // The defaults apply only to missing arguments. An empty string passed in is
                    // kept as is.
                    if (scope == null) {
                        scope3 = "snsapi_userinfo";
                    }
                    String state = (String) call.argument("state");
                    String state3 = state;
                    if (state == null) {
                        state3 = "login_state";
                    }
                    SendAuth.Req req = new SendAuth.Req();
                    req.scope = scope3;
                    req.state = state3;
                    IWXAPI iwxapi3 = WeChatPlugin.api;
                    result.success(iwxapi3 != null ? iwxapi3.sendReq(req) : false);
                    return;
                }
                break;
        }

        result.notImplemented();
    }
}
