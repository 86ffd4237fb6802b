package app.plugin.bridge;

import O.m_2;

import W1.h_2;

import com.tencent.mm.opensdk.openapi.IWXAPI;

public final class WeChatPlugin implements u1.b_2 {

    public String appId = "";
    public static IWXAPI api;
    /**
     * The channel is static, so a second attach replaces the first, and detaching either engine
     * clears it.
     */
    public static m_2 channel;

    @Override
    public void onAttachedToEngine(u1.a_2 binding) {
        h_2.e(binding, "binding");
        channel = new m_2(binding.c, "com.yf.lsy/wechat");
        WeChatMethodHandler handler = new WeChatMethodHandler(this, binding);
        channel.k(handler);
    }

    @Override
    public void onDetachedFromEngine(u1.a_2 binding) {
        h_2.e(binding, "binding");
        if (channel != null) {
            channel.k(null);
        }
        channel = null;
    }
}
