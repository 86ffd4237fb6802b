/*
 * Forwards one push message to PushConfigHolder: mode 0 dismisses it, and any other mode records a
 * click. Both branches read owner.taskContext first.
 */
package push.task;

import com.alibaba.sdk.android.push.notification.CPushMessage;
import com.alibaba.sdk.android.push.oldagoo.PushConfigHolder;

public final class MessageActionTask implements Runnable {

    public final int mode;
    public final PushService owner;
    public final CPushMessage message;

    public MessageActionTask(PushService owner, CPushMessage message, int mode) {
        this.mode = mode;
        this.owner = owner;
        this.message = message;
    }

    @Override
    public void run() {
        switch (mode) {
            case 0:
                TaskContext taskContext0 = owner.taskContext;
                // A null taskContext throws before the message is passed on.
                taskContext0.getClass();
                PushConfigHolder.dismissMessage(message);
                return;
            // Every mode except 0, negative values included, is treated as a click.
            default:
                TaskContext taskContext1 = owner.taskContext;
                taskContext1.getClass();
                PushConfigHolder.clickMessage(message);
        }
    }
}
