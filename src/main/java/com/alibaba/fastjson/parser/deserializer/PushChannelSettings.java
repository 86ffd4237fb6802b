/*
 * Configures the push notification channel it is given: vibration, lock-screen visibility and the
 * badge, with a debug log marking the set-up.
 */
package com.alibaba.fastjson.parser.deserializer;

import android.app.Notification;
import android.app.NotificationChannel;
import android.util.Log;

/**
 * The rest of the "lsy_push_channel" set-up: vibration, lock screen and badge.
 */
public final class PushChannelSettings {

    public static void logSetup() {
        Log.d("PushChannelSettings", "setting up notification channel lsy_push_channel");
    }

    public static void enableVibration(NotificationChannel channel) {
        channel.enableVibration(true);
        // Timings are in milliseconds and alternate off and on from off: no delay, buzz 300, pause
        // 200, buzz 300.
        channel.setVibrationPattern(new long[]{0, 300, 200, 300});
    }

    public static void showOnLockScreen(NotificationChannel channel) {
        channel.setLockscreenVisibility(Notification.VISIBILITY_PUBLIC);
        channel.setShowBadge(true);
    }
}
