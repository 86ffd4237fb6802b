// Stand-in for the Alibaba Cloud push SDK (com.alibaba.sdk.android.push.common.global.
// MpsGlobalSetter): process-wide notification sound and debug settings.
package com.alibaba.sdk.android.push.common.global;

public class MpsGlobalSetter {
    public static String notificationSoundPath;
    public static boolean debug;

    public static void setNotificationSoundPath(String path) {
        notificationSoundPath = path;
    }

    public static void setDebug(boolean value) {
        debug = value;
    }
}
