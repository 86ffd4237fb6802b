package callbacks;

import app.channel3.ChannelDispatcher;

import com.alibaba.sdk.android.push.CommonCallback;

import push.task.PushRequest;

/**
 * Holds a callback's state for ChannelDispatcher. With code 10 or 11 it is the callback of the
 * AgooChannel enable/disable that follows a failed push switch: owner is the kind 5 or 7
 * dispatcher, and once the channel call is done (either way) the earlier failure
 * (errorCode, errorMessage) goes, once, to the callback of the switch's PushRequest.
 * handler is the accessibility handler that ChannelDispatcher.onMessage works with.
 */
public final class CallbackHolder implements CommonCallback {

    public final Object owner;
    public final String errorCode;
    public final String errorMessage;
    public final int code;
    public boolean reported;
    public Object handler;

    public CallbackHolder(Object owner, String errorCode, String errorMessage, int code, boolean reported) {
        this.owner = owner;
        this.errorCode = errorCode;
        this.errorMessage = errorMessage;
        this.code = code;
        this.reported = reported;
    }

    @Override
    public void onSuccess(String response) {
        report();
    }

    @Override
    public void onFailed(String errorCode, String errorMessage) {
        report();
    }

    private void report() {
        if (code != 10 && code != 11) {
            return;
        }
        synchronized (this) {
            if (reported) {
                return;
            }
            reported = true;
        }
        PushRequest request = (PushRequest) ((ChannelDispatcher) ((ChannelDispatcher) owner).target).target;
        if (request.callback != null) {
            request.callback.onFailed(errorCode, errorMessage);
        }
    }
}
