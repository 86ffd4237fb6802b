// Stand-in for the Alibaba Cloud push SDK (com.alibaba.sdk.android.push.AliyunMessageIntentService):
// the service the SDK starts (or binds) with each push intent. It turns the intent into an
// onMessage / onNotification / onNotificationOpened / onNotificationRemoved call. Before
// onNotification it asks showNotificationNow: when that returns true the SDK posts its own plain
// notification (tracked in NotificationRegistry), whose tap comes back as onNotificationOpened.
package com.alibaba.sdk.android.push;

import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.os.Messenger;

import androidx.core.app.NotificationCompat;

import com.alibaba.sdk.android.push.notification.CPushMessage;

import notification.NotificationRegistry;

import java.util.HashMap;
import java.util.Map;

public abstract class AliyunMessageIntentService extends Service {
    public static final String ACTION_MESSAGE = "com.alibaba.sdk.android.push.action.MESSAGE";
    public static final String ACTION_NOTIFICATION = "com.alibaba.sdk.android.push.action.NOTIFICATION";
    public static final String ACTION_NOTIFICATION_OPENED = "com.alibaba.sdk.android.push.action.NOTIFICATION_OPENED";
    public static final String ACTION_NOTIFICATION_REMOVED = "com.alibaba.sdk.android.push.action.NOTIFICATION_REMOVED";
    public static final String EXTRA_MESSAGE_ID = "messageId";
    public static final String EXTRA_TITLE = "title";
    public static final String EXTRA_CONTENT = "content";
    public static final String EXTRA_SUMMARY = "summary";
    public static final String EXTRA_MAP = "extraMap";
    // Channel of the SDK's own notifications.
    public static final String DEFAULT_CHANNEL = "push_default";

    private static int nextNotificationId = 1;

    public abstract void onMessage(Context context, CPushMessage message);

    public abstract void onNotification(Context context, String title, String summary, Map<String, String> extraMap);

    public abstract void onNotificationOpened(Context context, String title, String summary, Map<String, String> extraMap);

    public abstract void onNotificationRemoved(Context context, String messageId);

    /** true lets the SDK post its own notification for a notification push. */
    public boolean showNotificationNow(Context context, Map<String, String> extraMap) {
        return true;
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        handleIntent(intent);
        stopSelf(startId);
        return START_NOT_STICKY;
    }

    /** Bound delivery: each Message's obj is a push intent. */
    @Override
    public IBinder onBind(Intent intent) {
        Handler handler = new Handler(Looper.getMainLooper(), msg -> {
            if (msg.obj instanceof Intent) {
                handleIntent((Intent) msg.obj);
            }
            return true;
        });
        return new Messenger(handler).getBinder();
    }

    private void handleIntent(Intent intent) {
        if (intent == null || intent.getAction() == null) {
            return;
        }
        String messageId = intent.getStringExtra(EXTRA_MESSAGE_ID);
        String title = intent.getStringExtra(EXTRA_TITLE);
        switch (intent.getAction()) {
            case ACTION_MESSAGE:
                onMessage(this, new CPushMessage(messageId, title, intent.getStringExtra(EXTRA_CONTENT)));
                break;
            case ACTION_NOTIFICATION: {
                String summary = intent.getStringExtra(EXTRA_SUMMARY);
                Map<String, String> extraMap = extraMap(intent);
                if (showNotificationNow(this, extraMap)) {
                    showDefaultNotification(messageId, title, summary, extraMap);
                }
                onNotification(this, title, summary, extraMap);
                break;
            }
            case ACTION_NOTIFICATION_OPENED:
                onNotificationOpened(this, title, intent.getStringExtra(EXTRA_SUMMARY), extraMap(intent));
                break;
            case ACTION_NOTIFICATION_REMOVED:
                onNotificationRemoved(this, messageId);
                break;
            default:
                break;
        }
    }

    private static Map<String, String> extraMap(Intent intent) {
        Map<String, String> map = new HashMap<>();
        Bundle extras = intent.getBundleExtra(EXTRA_MAP);
        if (extras != null) {
            for (String key : extras.keySet()) {
                map.put(key, extras.getString(key));
            }
        }
        return map;
    }

    private void showDefaultNotification(String messageId, String title, String summary, Map<String, String> extraMap) {
        NotificationManager manager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
        if (Build.VERSION.SDK_INT >= 26 && manager.getNotificationChannel(DEFAULT_CHANNEL) == null) {
            manager.createNotificationChannel(new NotificationChannel(DEFAULT_CHANNEL, "Push", NotificationManager.IMPORTANCE_DEFAULT));
        }
        int id;
        synchronized (AliyunMessageIntentService.class) {
            id = nextNotificationId++;
        }
        Intent opened = new Intent(ACTION_NOTIFICATION_OPENED).setClass(this, getClass());
        CloudPushService.putNotification(opened, messageId, title, summary, extraMap);
        PendingIntent tap = PendingIntent.getService(this, id, opened, PendingIntent.FLAG_IMMUTABLE | PendingIntent.FLAG_UPDATE_CURRENT);
        int icon = getApplicationInfo().icon != 0 ? getApplicationInfo().icon : android.R.drawable.stat_notify_chat;
        NotificationCompat.Builder builder = new NotificationCompat.Builder(this, DEFAULT_CHANNEL)
                .setSmallIcon(icon)
                .setContentTitle(title)
                .setContentText(summary)
                .setContentIntent(tap)
                .setAutoCancel(true);
        manager.notify(id, builder.build());
        NotificationRegistry.notificationIds.add(id);
    }
}
