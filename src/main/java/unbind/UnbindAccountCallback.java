package unbind;

import android.util.Log;

import app.plugin.bridge.PushManager;
import app.plugin.bridge.PushStateAction;

import com.alibaba.sdk.android.push.CommonCallback;

/**
 * Callback of unbindAccount: on success the account is marked unbound and the state action runs
 * (the "关闭推送完成" toast). A failure is only logged.
 */
public final class UnbindAccountCallback implements CommonCallback {

    public final PushManager push;
    public final PushStateAction stateAction;

    public UnbindAccountCallback(PushManager push, PushStateAction stateAction) {
        this.push = push;
        this.stateAction = stateAction;
    }

    @Override
    public void onSuccess(String response) {
        PushManager.accountUnbound = true;
        stateAction.invoke();
    }

    @Override
    public void onFailed(String errorCode, String errorMessage) {
        Log.e("UnbindAccountCallback", "unbindAccount failed: " + errorCode + " " + errorMessage);
    }
}
