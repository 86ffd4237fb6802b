package push.task;

import com.alibaba.sdk.android.push.notification.CPushMessage;
import com.alibaba.sdk.android.push.oldagoo.PushConfigHolder;

/**
 * Mode 0 dismisses the message; any other mode reports it as clicked.
 */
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
                UnbindCallback unbindCallback0 = owner.unbindCallback;
                // A null unbindCallback throws before the message is passed on.
                unbindCallback0.getClass();
                PushConfigHolder.dismissMessage(message);
                return;
            default:
                UnbindCallback unbindCallback1 = owner.unbindCallback;
                unbindCallback1.getClass();
                PushConfigHolder.clickMessage(message);
        }
    }
}
