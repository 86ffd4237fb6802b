package app.plugin.bridge;

import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.content.Context;
import android.os.Build;
import android.util.Log;
import android.widget.Toast;

import com.alibaba.fastjson.parser.deserializer.PushChannelSettings;
import com.alibaba.sdk.android.push.CloudPushService;
import com.alibaba.sdk.android.push.noonesdk.PushServiceFactory;
import com.alibaba.sdk.android.push.oldagoo.PushConfigHolder;
import com.xiaomi.push.service.PushChannel;
import com.yf.lsy.MyMessageIntentService;

import registration.PushRegisterCallback;
import request.RequestHelper;
import support.Singletons;

/**
 * The push singleton: SDK start-up, vendor channels and the push state flags.
 */
public final class PushManager {

    public static PushManager instance;
    // true once a registration succeeded.
    public static boolean enabled;
    // true once the account was unbound by releasePush.
    public static boolean accountUnbound;

    public final int kind;

    public PushManager(int kind) {
        this.kind = kind;
    }

    /**
     * Registers again at app start, the same steps as registerPush but without Dart and without
     * an account: the SDK keeps the account bound earlier. Failures are logged and skip the rest.
     */
    public static void startPush(Context context) {
        PushManager push = Singletons.pushManager();
        try {
            initPushSdk(context);
            push.applyPushSettings(context);
            registerVendorPush(context);
            registerVendorChannel(context);
            registerVendorReceiver(context);
            CloudPushService cloudPushService = PushServiceFactory.getCloudPushService();
            cloudPushService.setPushIntentService(MyMessageIntentService.class);
            cloudPushService.setLogLevel(-1);
            cloudPushService.register(context, new PushRegisterCallback(cloudPushService, push, context, null));
        } catch (Exception e) {
            Log.e("PushManager", "startPush failed: " + e);
        }
    }

    /**
     * Initialises the push SDK; push server requests run in the application context.
     */
    public static void initPushSdk(Context context) {
        PushServiceFactory.init(context);
        RequestHelper.client = context.getApplicationContext();
    }

    /**
     * Payment notices must arrive at any hour, so do-not-disturb is turned off.
     */
    public void applyPushSettings(Context context) {
        PushConfigHolder.setDoNotDisturbMode(false);
    }

    public static void registerVendorPush(Context context) {
        PushServiceFactory.getCloudPushService().registerVendor(context, "xiaomi");
    }

    /**
     * Vendor notifications are shown in lsy_push_channel, created here when missing
     * (Android 8.0 and later).
     */
    public static void registerVendorChannel(Context context) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            NotificationManager notificationManager = context.getSystemService(NotificationManager.class);
            if (PushChannel.find(notificationManager) == null) {
                PushChannelSettings.logSetup();
                NotificationChannel channel = PushChannel.create();
                PushChannel.describe(channel);
                PushChannel.enableLights(channel);
                PushChannelSettings.enableVibration(channel);
                PushChannelSettings.showOnLockScreen(channel);
                notificationManager.createNotificationChannel(channel);
            }
        }
    }

    public static void registerVendorReceiver(Context context) {
        PushServiceFactory.getCloudPushService().registerVendor(context, "honor");
    }

    public static void showMessage(Context context, String message) {
        Toast.makeText(context, message, Toast.LENGTH_SHORT).show();
    }
}
