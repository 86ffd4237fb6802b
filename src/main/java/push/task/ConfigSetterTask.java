/*
 * Applies one string setting picked by mode: 0 sets the notification sound path, 1 the security
 * box app key, and any other mode the app secret. Every branch dereferences owner.taskContext
 * before writing, so the value is written only when a context is present.
 */
package push.task;

import com.alibaba.sdk.android.ams.common.securitybox.SecurityBoxServiceFactory;
import com.alibaba.sdk.android.push.common.global.MpsGlobalSetter;

public final class ConfigSetterTask implements Runnable {

    public final int mode;
    public final PushService owner;
    public final String value;

    public ConfigSetterTask(PushService owner, String value, int mode) {
        this.mode = mode;
        this.owner = owner;
        this.value = value;
    }

    @Override
    public void run() {
        switch (mode) {
            case 0:
                TaskContext taskContext0 = owner.taskContext;
                // Throws NullPointerException when taskContext is null, so nothing is set.
                taskContext0.getClass();
                MpsGlobalSetter.setNotificationSoundPath(value);
                return;
            case 1:
                TaskContext taskContext1 = owner.taskContext;
                taskContext1.getClass();
                SecurityBoxServiceFactory.getSecurityBoxService().setAppKey(value);
                return;
            // Any mode other than 0 or 1, negative values included, lands here and sets the app
            // secret.
            default :
                TaskContext taskContext2 = owner.taskContext;
                taskContext2.getClass();
                SecurityBoxServiceFactory.getSecurityBoxService().setAppSecret(value);
        }
    }
}
