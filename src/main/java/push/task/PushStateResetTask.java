/*
 * Resets local push state according to mode: 0 switches do-not-disturb mode off, and any other
 * mode clears what NotificationRegistry tracks. The clearing path cancels each tracked id through
 * the system NotificationManager and empties the id list. It then empties each group list and the
 * groups map. Both paths require a non-null owner.taskContext.
 */
package push.task;

import android.app.NotificationManager;
import android.content.Context;

import notification.NotificationRegistry;
import com.alibaba.sdk.android.push.oldagoo.PushConfigHolder;

import java.util.Iterator;
import java.util.List;
import java.util.Map;

public final class PushStateResetTask implements Runnable {

    public final int mode;
    public final PushService owner;

    public PushStateResetTask(PushService owner, int mode) {
        this.mode = mode;
        this.owner = owner;
    }

    @Override
    public void run() {
        switch (mode) {
            case 0:
                TaskContext taskContext = owner.taskContext;
                // A null taskContext throws here, so the mode is left unchanged.
                taskContext.getClass();
                PushConfigHolder.setDoNotDisturbMode(false);
                return;
            default:
                TaskContext taskContext1 = owner.taskContext;
                NotificationRegistry instance = NotificationRegistry.getInstance();
                // Reading context from a null taskContext throws here, so no notification is
                // cancelled.
                Context context1 = taskContext1.context;
                instance.getClass();
                NotificationManager notificationManager1 = (NotificationManager) context1.getSystemService(Context.NOTIFICATION_SERVICE);
                // Cancel tracked notifications, most recent first
                while (!NotificationRegistry.notificationIds.isEmpty()) {
                    // Each pass cancels and then removes the last id, so the ids [3, 7] cancel 7
                    // and then 3. The loop ends only once the list is empty.
                    notificationManager1.cancel(((Integer) NotificationRegistry.notificationIds.get(NotificationRegistry.notificationIds.size() - 1)).intValue());
                    NotificationRegistry.notificationIds.remove(NotificationRegistry.notificationIds.size() - 1);
                }
                if (!NotificationRegistry.groups.isEmpty()) {
                    // Any exception thrown while walking or clearing the groups is caught and
                    // ignored, which can leave the map only partly cleared.
                    try {
                        Iterator iterator = NotificationRegistry.groups.entrySet().iterator();
                        while (iterator.hasNext()) {
                            List list = (List) ((Map.Entry) iterator.next()).getValue();
                            // Null group lists are skipped. Non-null lists are cleared in place,
                            // which also empties them for any other reference to the same list.
                            if (list != null) {
                                list.clear();
                            }
                        }
                        NotificationRegistry.groups.clear();
                    } catch (Exception exception) {

                    }
                }
        }
    }
}
