/*
 * Logs and applies a do-not-disturb window from startHour:startMinute to endHour:endMinute,
 * passing the caller's callback to PushConfigHolder wrapped in a ChannelDispatcher. The four
 * values are stored and forwarded unchecked, so any range limits are left to PushConfigHolder.
 */
package push.task;

import app.channel3.ChannelDispatcher;
import com.alibaba.sdk.android.push.CommonCallback;
import com.alibaba.sdk.android.push.oldagoo.PushConfigHolder;

public final class DoNotDisturbTask implements Runnable {

    public final PushService owner;
    public final int startHour;
    public final int startMinute;
    public final int endHour;
    public final int endMinute;
    public final CommonCallback callback;

    public DoNotDisturbTask(PushService owner, int startHour, int startMinute, int endHour, int endMinute, CommonCallback callback) {
        this.owner = owner;
        this.startHour = startHour;
        this.startMinute = startMinute;
        this.endHour = endHour;
        this.endMinute = endMinute;
        this.callback = callback;
    }

    @Override
    public void run() {
        TaskContext taskContext = owner.taskContext;
        int startHour = this.startHour;
        int startMinute = this.startMinute;
        int endHour = this.endHour;
        int endMinute = this.endMinute;
        // Fails with NullPointerException here if owner has no taskContext, before anything is
        // logged or set.
        taskContext.getClass();
        // For the values 22, 0, 7 and 30, the log reads setDoNotDisturb 22:0-7:30, because minutes
        // are not zero-padded.
        TaskContext.logger.d("setDoNotDisturb " + startHour + ":" + startMinute + "-" + endHour + ":" + endMinute);
        PushConfigHolder.setDoNotDisturb(startHour, startMinute, endHour, endMinute, new ChannelDispatcher(4, callback));
    }
}
