package registration;

import android.content.Context;
import android.util.Log;

import app.plugin.bridge.PushChannelCallback;
import app.plugin.bridge.PushManager;
import app.plugin.bridge.PushStateAction;

import com.alibaba.sdk.android.push.CloudPushService;
import com.alibaba.sdk.android.push.CommonCallback;

/**
 * Callback of the cloud registration. On success the account is bound to the device (when one is
 * given), push counts as enabled, the "开启推送完成" toast shows and the push channel status is
 * checked. A failure is only logged.
 */
public final class PushRegisterCallback implements CommonCallback {

    public final CloudPushService cloudPushService;
    public final PushManager push;
    public final Context context;
    // The account to bind; null or empty binds nothing (the SDK keeps an earlier binding).
    public final String deviceId;

    public PushRegisterCallback(CloudPushService cloudPushService, PushManager push, Context context, String deviceId) {
        this.cloudPushService = cloudPushService;
        this.push = push;
        this.context = context;
        this.deviceId = deviceId;
    }

    @Override
    public void onSuccess(String response) {
        Log.d("PushRegisterCallback", "registered, device id " + response);
        if (deviceId != null && !deviceId.isEmpty()) {
            cloudPushService.bindAccount(deviceId, new CommonCallback() {
                @Override
                public void onSuccess(String account) {
                    Log.d("PushRegisterCallback", "account bound: " + account);
                }

                @Override
                public void onFailed(String errorCode, String errorMessage) {
                    Log.e("PushRegisterCallback", "bindAccount failed: " + errorCode + " " + errorMessage);
                }
            });
        }
        PushManager.enabled = true;
        new PushStateAction(push, context).invoke();
        cloudPushService.checkPushChannelStatus(new PushChannelCallback("register", 0));
    }

    @Override
    public void onFailed(String errorCode, String errorMessage) {
        Log.e("PushRegisterCallback", "register failed: " + errorCode + " " + errorMessage);
    }
}
