package com.xiaomi.push.service;

import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.graphics.Color;

/**
 * The app's notification channel "lsy_push_channel" (Android 8.0 and later): created here at high
 * importance, so payment notices pop up, and given its description and lights.
 */
public final class A_2 {

    public static final String CHANNEL_ID = "lsy_push_channel";

    public static NotificationChannel d() {
        return new NotificationChannel(CHANNEL_ID, "收款到账通知", NotificationManager.IMPORTANCE_HIGH);
    }

    public static void C(NotificationChannel channel) {
        channel.setDescription("收款到账提醒");
    }

    public static void D(NotificationChannel channel) {
        channel.enableLights(true);
        channel.setLightColor(Color.GREEN);
    }

    /**
     * The channel as the NotificationManager has it (the user may have changed it), or null when
     * it was never created.
     */
    public static NotificationChannel e(NotificationManager notificationManager) {
        return notificationManager.getNotificationChannel(CHANNEL_ID);
    }
}
