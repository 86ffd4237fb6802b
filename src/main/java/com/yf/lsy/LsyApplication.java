/*
 * Sets up app-wide state when the process starts. It passes a startup message to ArgChecks, makes
 * sure the PushManager singleton exists, and restarts push when a stored preference says push was
 * enabled before. On Android 8.0 and later it also registers a notification channel.
 */
package com.yf.lsy;

import kotlin.jvm.internal.Intrinsics;

import android.app.Application;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.os.Build;

import app.plugin.bridge.PushManager;

import com.alibaba.fastjson.parser.deserializer.PushChannelSettings;
import com.xiaomi.push.service.PushChannel;

public final class LsyApplication extends Application {
    @Override
    public void onCreate() {
        super.onCreate();
        Intrinsics.checkNotNullParameter("Application.onCreate 开始，package=" + getPackageName(), "msg");

        // 先确保单例已创建
        synchronized (PushManager.class) {
            // The instance is created under the PushManager class lock, the same lock
            // MyPopupActivity takes, so only one instance is assigned even if both run at once.
            if (PushManager.instance == null) {
                PushManager.instance = new PushManager(0);
            }
        }
        Intrinsics.checkNotNull(PushManager.instance);

        // 之前启用过推送时，在 Application 创建时直接初始化
        boolean everEnabled = false;
        // Any failure reading the "lsy" preferences is swallowed and leaves everEnabled false, so
        // push is simply not started on this launch.
        try {
            android.content.SharedPreferences sp =
                    getSharedPreferences("lsy", android.content.Context.MODE_PRIVATE);
            everEnabled = sp.getBoolean("push_ever_enabled", false);
        } catch (Exception ignored) {}
        if (everEnabled) {
            synchronized (PushManager.class) {
                if (PushManager.instance == null) {
                    PushManager.instance = new PushManager(0);
                }
            }
            Intrinsics.checkNotNull(PushManager.instance);
            PushManager.startPush(this);
        }

        // Android 8.0+ 必须创建通知渠道，否则通知不会显示
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            // The channel from PushChannel.create() is passed through the PushChannel and
            // PushChannelSettings calls before createNotificationChannel, which registers the
            // channel as it stands at that moment.
            PushChannelSettings.logSetup();
            NotificationChannel channel = PushChannel.create();
            PushChannel.describe(channel);
            PushChannel.enableLights(channel);
            PushChannelSettings.enableVibration(channel);
            PushChannelSettings.showOnLockScreen(channel);
            NotificationManager nm = getSystemService(NotificationManager.class);
            nm.createNotificationChannel(channel);
        }
    }
}
