/*
 * Sends a tag request to the push server: mode 0 posts the tags to /bind-tag, and any other mode
 * posts them to /unbind-tag. Each branch builds an HttpPostTask over RequestHelper.client with a
 * ResponseCallback that holds the caller's callback and the start time. It then checks the tags,
 * fills a parameter map and executes the post. A PushException or InvalidParamException is not
 * propagated; it is passed to RequestHelper.handleError along with the path and the callback.
 */
package push.task;

import com.alibaba.sdk.android.push.CommonCallback;

import server.ServerHost;
import request.HttpPostTask;
import request.RequestHelper;
import request.ResponseCallback;

import java.util.HashMap;
import java.util.Map;

public final class TagBindTask implements Runnable {

    public final int mode;
    public final PushService owner;
    public final String[] tags;
    public final CommonCallback callback;

    public TagBindTask(PushService owner, String[] tags, CommonCallback callback, int mode) {
        this.mode = mode;
        this.owner = owner;
        this.tags = tags;
        this.callback = callback;
    }

    @Override
    public void run() {
        switch (mode) {
            case 0 :
                TaskContext taskContext = owner.taskContext;
                String[] tags = this.tags;
                CommonCallback callback = this.callback;
                taskContext.getClass();
                RequestHelper instance = RequestHelper.getInstance();
                instance.getClass();
                // The start time is read before the request is built and is handed to the
                // ResponseCallback together with the callback.
                long currentTimeMillis = System.currentTimeMillis();
                try {
                    // ServerHost.getHost runs, and the post task is built, before the tags are
                    // checked, so even an empty request resolves the host before it fails.
                    String targetUrl = "https://" + ServerHost.getHost() + "/bind-tag";
                    HttpPostTask httpPostTask = new HttpPostTask(RequestHelper.client, targetUrl, new ResponseCallback(instance, currentTimeMillis, callback, 3));
                    // Null or zero-length tags throw InvalidParamException, which the catch below
                    // reports through handleError, so no post is executed.
                    if (tags == null || tags.length == 0) {
                        throw new InvalidParamException("tags is empty.");
                    } else {
                        HashMap params = RequestHelper.createParams();
                        RequestHelper.logger.d("Binding tag to device.");
                        // deviceId is added with both value arguments null, and tags is added with
                        // the array as the third argument; how each entry is stored is decided by
                        // RequestHelper.addParam.
                        RequestHelper.addParam("deviceId", null, null, params);
                        RequestHelper.addParam("tags", null, tags, params);
                        params.put("target", String.valueOf(1));
                        params.put("VipRequestType", "101");
                        // execute takes a Map array, so the single parameter map is wrapped in a
                        // one-element array.
                        Map[] map = new Map[1];
                        map[0] = params;
                        httpPostTask.execute(map);
                    }
                } catch (PushException pushException) {
                    RequestHelper.handleError(pushException, "/bind-tag", callback);
                } catch (InvalidParamException invalidParamException) {
                    RequestHelper.handleError(invalidParamException, "/bind-tag", callback);
                }
                return;
            // Every mode other than 0 unbinds. This branch mirrors the bind branch but uses the
            // three-argument ResponseCallback constructor, the /unbind-tag path and VipRequestType
            // 1101.
            default:
                TaskContext taskContext1 = owner.taskContext;
                String[] tags1 = this.tags;
                CommonCallback callback1 = this.callback;
                taskContext1.getClass();
                RequestHelper instance2 = RequestHelper.getInstance();
                instance2.getClass();
                long currentTimeMillis1 = System.currentTimeMillis();
                try {
                    String targetUrl = "https://" + ServerHost.getHost() + "/unbind-tag";
                    HttpPostTask httpPostTask = new HttpPostTask(RequestHelper.client, targetUrl, new ResponseCallback(instance2, callback1, currentTimeMillis1));
                    if (tags1 == null || tags1.length == 0) {
                        throw new InvalidParamException("tags is empty.");
                    } else {
                        HashMap params = RequestHelper.createParams();
                        RequestHelper.logger.d("Unbinding tag from device.");
                        RequestHelper.addParam("deviceId", null, null, params);
                        RequestHelper.addParam("tags", null, tags1, params);
                        params.put("target", String.valueOf(1));
                        params.put("VipRequestType", "1101");
                        Map[] map = new Map[1];
                        map[0] = params;
                        httpPostTask.execute(map);
                    }
                } catch (PushException pushException) {
                    RequestHelper.handleError(pushException, "/unbind-tag", callback1);
                } catch (InvalidParamException invalidParamException) {
                    RequestHelper.handleError(invalidParamException, "/unbind-tag", callback1);
                }
                return;
        }
    }
}
