package push.task;

import com.alibaba.sdk.android.ams.common.securitybox.SecurityBoxServiceFactory;
import com.alibaba.sdk.android.push.common.global.MpsGlobalSetter;

/**
 * Mode 0 sets the notification sound path, mode 1 the app key, and any other mode the app secret.
 */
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
                UnbindCallback unbindCallback0 = owner.unbindCallback;
                // Throws NullPointerException when unbindCallback is null, so nothing is set.
                unbindCallback0.getClass();
                MpsGlobalSetter.setNotificationSoundPath(value);
                return;
            case 1:
                UnbindCallback unbindCallback1 = owner.unbindCallback;
                unbindCallback1.getClass();
                SecurityBoxServiceFactory.getSecurityBoxService().setAppKey(value);
                return;
            default :
                UnbindCallback unbindCallback2 = owner.unbindCallback;
                unbindCallback2.getClass();
                SecurityBoxServiceFactory.getSecurityBoxService().setAppSecret(value);
        }
    }
}
