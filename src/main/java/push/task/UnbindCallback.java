package push.task;

import android.content.Context;

import com.alibaba.sdk.android.ams.common.logger.AmsLogger;

/**
 * Holds the context the push tasks work in, and the logger they share.
 */
public final class UnbindCallback {

    public static final AmsLogger logger = AmsLogger.getLogger("PushTask");

    public final Context context;

    public UnbindCallback(Context context) {
        this.context = context;
    }
}
