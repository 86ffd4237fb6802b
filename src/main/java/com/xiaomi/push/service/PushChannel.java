package com.xiaomi.push.service;

import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.graphics.Color;

/**
 * The app's notification channel "lsy_push_channel" (Android 8.0 and later): created here at high
 * importance, so payment notices pop up, and given its description and lights.
 */
public final class PushChannel {

    public static final String CHANNEL_ID = "lsy_push_channel";

    public static NotificationChannel create() {
        return new NotificationChannel(CHANNEL_ID, "收款到账通知", NotificationManager.IMPORTANCE_HIGH);
    }

    public static void describe(NotificationChannel channel) {
        channel.setDescription("收款到账提醒");
    }

    public static void enableLights(NotificationChannel channel) {
        channel.enableLights(true);
        channel.setLightColor(Color.GREEN);
    }

    /**
     * The channel as the NotificationManager has it (the user may have changed it), or null when
     * it was never created.
     */
    public static NotificationChannel find(NotificationManager notificationManager) {
        return notificationManager.getNotificationChannel(CHANNEL_ID);
    }
}
