/*
 * Wraps a caller's callback, logs the time elapsed since startTime tagged with kind, then forwards
 * the same code, message or response unchanged; with a null callback it only logs.
 */
package request;

import com.alibaba.sdk.android.push.CommonCallback;

/**
 * Passes a push server reply on to the caller's callback, logging how long the request took.
 */
public final class ResponseCallback implements CommonCallback {

    public final RequestHelper helper;
    /**
     * This is wall-clock milliseconds from System.currentTimeMillis, e.g. a start of 1000 with a
     * finish at 1250 logs 250 ms.
     */
    public final long startTime;
    public final CommonCallback callback;
    public final int kind;

    public ResponseCallback(RequestHelper helper, long startTime, CommonCallback callback, int kind) {
        this.helper = helper;
        this.startTime = startTime;
        this.callback = callback;
        this.kind = kind;
    }

    /**
     * This constructor takes callback before startTime, unlike the main one, and always tags the
     * request as kind 0.
     */
    public ResponseCallback(RequestHelper helper, CommonCallback callback, long startTime) {
        this(helper, startTime, callback, 0);
    }

    @Override
    public void onSuccess(String response) {
        RequestHelper.logger.d("request " + kind + " succeeded in " + (System.currentTimeMillis() - startTime) + " ms");
        if (callback != null) {
            callback.onSuccess(response);
        }
    }

    @Override
    public void onFailed(String errorCode, String errorMessage) {
        RequestHelper.logger.d("request " + kind + " failed in " + (System.currentTimeMillis() - startTime) + " ms: " + errorCode);
        if (callback != null) {
            callback.onFailed(errorCode, errorMessage);
        }
    }
}
