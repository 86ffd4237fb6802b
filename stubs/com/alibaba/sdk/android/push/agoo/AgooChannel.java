// Stand-in for the Alibaba Cloud push SDK (com.alibaba.sdk.android.push.agoo.AgooChannel): the
// device's push channel, which can be switched on and off. The switch is kept in the SDK's
// SharedPreferences so it survives a restart.
package com.alibaba.sdk.android.push.agoo;

import android.content.Context;

import com.alibaba.sdk.android.push.CommonCallback;

public class AgooChannel {
    private static AgooChannel instance;

    public boolean enabled = true;

    /** A pending switch of the channel: on or off, and who hears the result. */
    public static final class c_2 {
        public final boolean enable;
        public final CommonCallback callback;

        public c_2(boolean enable, CommonCallback callback) {
            this.enable = enable;
            this.callback = callback;
        }
    }

    public static synchronized AgooChannel getInstance() {
        if (instance == null) {
            instance = new AgooChannel();
        }
        return instance;
    }

    public void enablePush(Context context, CommonCallback callback) {
        c(this, context, new c_2(true, callback));
    }

    public void disablePush(Context context, CommonCallback callback) {
        c(this, context, new c_2(false, callback));
    }

    /** Applies the switch, stores it and answers "on" or "off". */
    public static void c(AgooChannel channel, Context context, c_2 request) {
        channel.enabled = request.enable;
        if (context != null) {
            context.getSharedPreferences("cloud_push", Context.MODE_PRIVATE).edit()
                    .putBoolean("agoo_enabled", request.enable).commit();
        }
        if (request.callback != null) {
            request.callback.onSuccess(request.enable ? "on" : "off");
        }
    }

    /** Loads the stored switch (on when never set). */
    public static void d(AgooChannel channel, Context context) {
        channel.enabled = context.getSharedPreferences("cloud_push", Context.MODE_PRIVATE)
                .getBoolean("agoo_enabled", true);
    }
}
