// Stand-in for the Alibaba Cloud push SDK (com.alibaba.sdk.android.push.CloudPushService): device
// registration, account binding, the intent service that receives messages, and vendor channels.
// Its state lives in the SharedPreferences file "cloud_push" (deviceId, account, agoo_enabled).
// The deliver* methods are the host's way in: they hand a message or notification to the
// registered intent service as the push server would, through IntentDispatch.dispatchIntent.
package com.alibaba.sdk.android.push;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;

import com.alibaba.sdk.android.push.agoo.AgooChannel;
import com.alibaba.sdk.android.push.oldagoo.dispatch.IntentDispatch;

import java.util.LinkedHashSet;
import java.util.Map;
import java.util.Set;
import java.util.UUID;

public class CloudPushService {
    public Context context;
    public Class<?> intentService;
    public int logLevel;
    // True once register succeeded in this process.
    public boolean registered;
    // Vendor push channels registered with the SDK.
    public final Set<String> vendors = new LinkedHashSet<>();

    public void init(Context context) {
        this.context = appContext(context);
        AgooChannel.d(AgooChannel.getInstance(), this.context);
    }

    /** Gives this install's device id (made on the first registration and kept). */
    public void register(Context context, CommonCallback callback) {
        this.context = appContext(context);
        SharedPreferences prefs = prefs();
        String deviceId = prefs.getString("deviceId", null);
        if (deviceId == null) {
            deviceId = UUID.randomUUID().toString().replace("-", "");
            prefs.edit().putString("deviceId", deviceId).commit();
        }
        AgooChannel.d(AgooChannel.getInstance(), this.context);
        registered = true;
        if (callback != null) {
            callback.onSuccess(deviceId);
        }
    }

    public String getDeviceId() {
        if (context == null) {
            return null;
        }
        return prefs().getString("deviceId", null);
    }

    public void bindAccount(String account, CommonCallback callback) {
        if (getDeviceId() == null) {
            fail(callback, "NotRegistered", "register the device first");
        } else if (account == null || account.isEmpty()) {
            fail(callback, "InvalidParam", "account is empty");
        } else {
            prefs().edit().putString("account", account).commit();
            if (callback != null) {
                callback.onSuccess(account);
            }
        }
    }

    public void unbindAccount(CommonCallback callback) {
        if (getDeviceId() == null) {
            fail(callback, "NotRegistered", "register the device first");
            return;
        }
        prefs().edit().remove("account").commit();
        if (callback != null) {
            callback.onSuccess("");
        }
    }

    public void setPushIntentService(Class<?> serviceClass) {
        intentService = serviceClass;
    }

    public void setLogLevel(int level) {
        logLevel = level;
    }

    /** "on" when this device is registered and its push channel is switched on, else "off". */
    public void checkPushChannelStatus(CommonCallback callback) {
        if (callback != null) {
            callback.onSuccess(registered && AgooChannel.getInstance().enabled ? "on" : "off");
        }
    }

    public void registerVendor(Context context, String vendor) {
        if (this.context == null) {
            this.context = appContext(context);
        }
        vendors.add(vendor);
    }

    /**
     * Host side: a pass-through message from the push server. Returns false (nothing sent) when no
     * intent service is set, the device never registered or its channel is off.
     */
    public boolean deliverMessage(Context context, String messageId, String title, String content) {
        Intent intent = serverIntent(context, AliyunMessageIntentService.ACTION_MESSAGE);
        if (intent == null) {
            return false;
        }
        intent.putExtra(AliyunMessageIntentService.EXTRA_MESSAGE_ID, messageId);
        intent.putExtra(AliyunMessageIntentService.EXTRA_TITLE, title);
        intent.putExtra(AliyunMessageIntentService.EXTRA_CONTENT, content);
        IntentDispatch.dispatchIntent(context, intent, AliyunMessageIntentService.ACTION_MESSAGE);
        return true;
    }

    /** Host side: a notification from the push server; same conditions as deliverMessage. */
    public boolean deliverNotification(Context context, String messageId, String title, String summary, Map<String, String> extraMap) {
        Intent intent = serverIntent(context, AliyunMessageIntentService.ACTION_NOTIFICATION);
        if (intent == null) {
            return false;
        }
        putNotification(intent, messageId, title, summary, extraMap);
        IntentDispatch.dispatchIntent(context, intent, AliyunMessageIntentService.ACTION_NOTIFICATION);
        return true;
    }

    /** Host side: the user opened a notification. */
    public boolean deliverNotificationOpened(Context context, String messageId, String title, String summary, Map<String, String> extraMap) {
        if (intentService == null) {
            return false;
        }
        Intent intent = new Intent(AliyunMessageIntentService.ACTION_NOTIFICATION_OPENED).setClass(context, intentService);
        putNotification(intent, messageId, title, summary, extraMap);
        IntentDispatch.dispatchIntent(context, intent, AliyunMessageIntentService.ACTION_NOTIFICATION_OPENED);
        return true;
    }

    /** Host side: the user swiped a notification away. */
    public boolean deliverNotificationRemoved(Context context, String messageId) {
        if (intentService == null) {
            return false;
        }
        Intent intent = new Intent(AliyunMessageIntentService.ACTION_NOTIFICATION_REMOVED).setClass(context, intentService);
        intent.putExtra(AliyunMessageIntentService.EXTRA_MESSAGE_ID, messageId);
        IntentDispatch.dispatchIntent(context, intent, AliyunMessageIntentService.ACTION_NOTIFICATION_REMOVED);
        return true;
    }

    static void putNotification(Intent intent, String messageId, String title, String summary, Map<String, String> extraMap) {
        intent.putExtra(AliyunMessageIntentService.EXTRA_MESSAGE_ID, messageId);
        intent.putExtra(AliyunMessageIntentService.EXTRA_TITLE, title);
        intent.putExtra(AliyunMessageIntentService.EXTRA_SUMMARY, summary);
        Bundle extras = new Bundle();
        if (extraMap != null) {
            for (Map.Entry<String, String> entry : extraMap.entrySet()) {
                extras.putString(entry.getKey(), entry.getValue());
            }
        }
        intent.putExtra(AliyunMessageIntentService.EXTRA_MAP, extras);
    }

    private Intent serverIntent(Context context, String action) {
        if (intentService == null || getDeviceId() == null || !AgooChannel.getInstance().enabled) {
            return null;
        }
        return new Intent(action).setClass(context, intentService);
    }

    private SharedPreferences prefs() {
        return context.getSharedPreferences("cloud_push", Context.MODE_PRIVATE);
    }

    private static Context appContext(Context context) {
        Context app = context.getApplicationContext();
        return app != null ? app : context;
    }

    private static void fail(CommonCallback callback, String code, String message) {
        if (callback != null) {
            callback.onFailed(code, message);
        }
    }
}
