/*
 * Routes a push intent either through a shared binder dispatcher or by starting the service the
 * intent names, depending on an application hook. Null input and any exception from either path
 * are logged and dropped, so callers get no error signal.
 */
package com.alibaba.sdk.android.push.oldagoo.dispatch;

import util.AppHooks;

import android.content.Context;
import android.content.Intent;

import com.alibaba.sdk.android.ams.common.logger.AmsLogger;

import dispatcher.IntentServiceChannel;
import dispatcher.BinderDispatcher;

public class IntentDispatch {

    /**
     * Created on the first dispatch that uses the binder path, then reused by every later call.
     */
    private static BinderDispatcher binderDispatcher;
    private static final AmsLogger LOGGER = AmsLogger.getLogger("IntentDispatch");

    public static void dispatchIntent(Context context, Intent intent, String action) {
        if(context == null || intent == null){
            LOGGER.e("dispatchIntent context or intent is null");
            return;
        }
        // The application context, not the caller's, is the one the cached dispatcher's channel is
        // built from.
        context = context.getApplicationContext();
        try {
            // Either hand the intent to the binder dispatcher or start the service directly
            if (AppHooks.isBinderDispatchEnabled(context)) {
                if (binderDispatcher == null) {
                    // The channel is tied to the context of the call that created it, and later
                    // calls do not rebuild it.
                    binderDispatcher = new BinderDispatcher(new IntentServiceChannel(context));
                }
                binderDispatcher.dispatch(action, intent);
            } else {
                LOGGER.i("dispatchIntent start service ");
                context.startService(intent);
            }
        } catch (Exception e) {
            LOGGER.e("dispatchIntent method call with exception " + e.toString());
            e.printStackTrace();
        }

    }
}
