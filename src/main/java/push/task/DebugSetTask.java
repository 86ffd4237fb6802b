package push.task;

import com.alibaba.sdk.android.push.common.global.MpsGlobalSetter;

/**
 * Sets the SDK debug flag, failing first if taskContext is null.
 */
public final class DebugSetTask implements Runnable {

    public final PushService owner;
    public final boolean debug;

    public DebugSetTask(PushService owner, boolean debug) {
        this.owner = owner;
        this.debug = debug;
    }

    @Override
    public void run() {
        TaskContext taskContext = owner.taskContext;
        taskContext.getClass();
        MpsGlobalSetter.setDebug(debug);
    }
}
