package push.task;

import android.content.Context;

import com.alibaba.sdk.android.ams.common.logger.AmsLogger;

/**
 * Holds the context the push tasks work in, and the logger they share.
 */
public final class TaskContext {

    public static final AmsLogger logger = AmsLogger.getLogger("PushTask");

    public final Context context;

    public TaskContext(Context context) {
        this.context = context;
    }
}
