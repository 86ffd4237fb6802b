package request;

import android.content.Context;

import com.alibaba.sdk.android.ams.common.logger.AmsLogger;
import com.alibaba.sdk.android.ams.common.securitybox.SecurityBoxServiceFactory;
import com.alibaba.sdk.android.push.CommonCallback;
import com.alibaba.sdk.android.push.noonesdk.PushServiceFactory;

import push.task.PushException;

import java.util.HashMap;
import java.util.Map;

/**
 * Builds the parameters of push server requests and reports the ones that fail before sending.
 */
public final class RequestHelper {

    private static RequestHelper instance;

    /** Application context the requests run in; set by PushManager.initPushSdk. */
    public static Context client;

    public static final AmsLogger logger = AmsLogger.getLogger("RequestHelper");

    public static synchronized RequestHelper getInstance() {
        if (instance == null) {
            instance = new RequestHelper();
        }
        return instance;
    }

    /**
     * Parameters every request carries: the app key (when set) and the time of the request.
     */
    public static HashMap<String, String> createParams() {
        HashMap<String, String> params = new HashMap<>();
        String appKey = SecurityBoxServiceFactory.getSecurityBoxService().getAppKey();
        if (appKey != null) {
            params.put("appKey", appKey);
        }
        params.put("timestamp", String.valueOf(System.currentTimeMillis()));
        return params;
    }

    /**
     * values, when given, go in comma-joined. A null value for "deviceId" means this device's id.
     * A value that stays empty throws PushException, e.g. before the device has registered.
     */
    public static void addParam(String name, String value, String[] values, Map<String, String> params) throws PushException {
        if (values != null) {
            params.put(name, String.join(",", values));
            return;
        }
        if (value == null && "deviceId".equals(name)) {
            value = PushServiceFactory.getCloudPushService().getDeviceId();
        }
        if (value == null || value.isEmpty()) {
            throw new PushException(name + " is empty");
        }
        params.put(name, value);
    }

    /**
     * The callback hears the exception's class name as code and the path with its message.
     */
    public static void handleError(Throwable e, String path, CommonCallback callback) {
        logger.e(path + " failed: " + e);
        if (callback != null) {
            callback.onFailed(e.getClass().getSimpleName(), path + ": " + e.getMessage());
        }
    }
}
