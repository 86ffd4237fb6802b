package app.plugin.bridge;

import com.tencent.mm.opensdk.modelmsg.SendAuth;
import com.tencent.mm.opensdk.openapi.IWXAPI;
import com.tencent.mm.opensdk.openapi.WXAPIFactory;

import W1.h_2;

import w1.l_2;
import w1.m_2;

import x1.k_2;

public final class WeChatMethodHandler implements k_2 {

    public final WeChatPlugin plugin;
    public final u1.a_2 binding;

    public WeChatMethodHandler(WeChatPlugin plugin, u1.a_2 binding) {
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
    public void t(l_2 call, m_2 result) {
        h_2.e(call, "call");
        // A null method name gets the same reply as an unknown method.
        String method = (String) call.b;
        String method2 = method;
        if (method2 == null) {
            result.c();
            return;
        }

        // Cases match on hashCode first, then equals confirms the name. A hash collision with any
        // other name falls through to the final reply.
        switch (method2.hashCode()) {
            case -2133316482:
                if (method2.equals("registerApp")) {
                    String appId = (String) call.a("appId");
                    if (appId == null) {
                        appId = "";
                    }
                    // appId is stored even when empty, so a rejected call overwrites an earlier id
                    // while api keeps the previous instance.
                    this.plugin.appId = appId;
                    if (appId.length() == 0) {
                        result.a("INVALID_APP_ID", "appId is empty", null);
                        return;
                    } else {
                        WeChatPlugin weChatPlugin = this.plugin;
                        IWXAPI createWXAPI = WXAPIFactory.createWXAPI(this.binding.a, weChatPlugin.appId, true);
                        IWXAPI iwxapi2 = createWXAPI;
                        // api is static and shared by all plugin instances. Each registerApp call
                        // with a non-empty id replaces it.
                        WeChatPlugin.api = createWXAPI;
                        result.e(iwxapi2 != null ? iwxapi2.registerApp(weChatPlugin.appId) : false);
                        return;
                    }
                }
                break;
            case 836147274:
                if (method2.equals("isWeChatInstalled")) {
                    IWXAPI iwxapi = WeChatPlugin.api;
                    // Before any registerApp, api is null and this reports false without checking
                    // the device.
                    result.e(iwxapi != null ? iwxapi.isWXAppInstalled() : false);
                    return;
                }
                break;
            case 1246895440:
                if (method2.equals("sendAuth")) {
                    String scope = (String) call.a("scope");
                    String scope3 = scope;
                    // The defaults apply only to missing arguments. An empty string passed in is
                    // kept as is.
                    if (scope == null) {
                        scope3 = "snsapi_userinfo";
                    }
                    String state = (String) call.a("state");
                    String state3 = state;
                    if (state == null) {
                        state3 = "login_state";
                    }
                    SendAuth.Req req = new SendAuth.Req();
                    req.scope = scope3;
                    req.state = state3;
                    IWXAPI iwxapi3 = WeChatPlugin.api;
                    result.e(iwxapi3 != null ? iwxapi3.sendReq(req) : false);
                    return;
                }
                break;
        }

        result.c();
    }
}
