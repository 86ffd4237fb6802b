package push.task;

import android.content.Context;

import com.alibaba.sdk.android.push.CommonCallback;

/**
 * A push switch request: the callback that hears the outcome and the config it runs with.
 */
public final class PushRequest {

    public final Config config;
    public final CommonCallback callback;

    public PushRequest(Context context, CommonCallback callback) {
        this.config = new Config(context);
        this.callback = callback;
    }

    public static final class Config {
        public final Context context;

        public Config(Context context) {
            this.context = context;
        }
    }
}
