// Stand-in for the Alibaba Cloud push SDK (com.alibaba.sdk.android.push.oldagoo.PushConfigHolder):
// the do-not-disturb window and the click/dismiss reports of messages.
package com.alibaba.sdk.android.push.oldagoo;

import com.alibaba.sdk.android.error.ErrorCode;
import com.alibaba.sdk.android.push.CommonCallback;
import com.alibaba.sdk.android.push.notification.CPushMessage;

import java.util.ArrayList;
import java.util.List;

public class PushConfigHolder {
    public static boolean doNotDisturb;
    public static int startHour;
    public static int startMinute;
    public static int endHour;
    public static int endMinute;
    // Ids of the messages reported as clicked or dismissed, oldest first.
    public static final List<String> clickedMessages = new ArrayList<>();
    public static final List<String> dismissedMessages = new ArrayList<>();

    /**
     * Turns do-not-disturb on for the window; hours must be 0-23 and minutes 0-59, else the
     * callback hears InvalidParam and nothing changes.
     */
    public static void setDoNotDisturb(int startHour, int startMinute, int endHour, int endMinute, CommonCallback callback) {
        if (startHour < 0 || startHour > 23 || endHour < 0 || endHour > 23
                || startMinute < 0 || startMinute > 59 || endMinute < 0 || endMinute > 59) {
            ErrorCode error = new ErrorCode("InvalidParam", "hour must be 0-23 and minute 0-59");
            if (callback != null) {
                callback.onFailed(error.code, error.msg);
            }
            return;
        }
        PushConfigHolder.startHour = startHour;
        PushConfigHolder.startMinute = startMinute;
        PushConfigHolder.endHour = endHour;
        PushConfigHolder.endMinute = endMinute;
        doNotDisturb = true;
        if (callback != null) {
            callback.onSuccess(startHour + ":" + startMinute + "-" + endHour + ":" + endMinute);
        }
    }

    public static void setDoNotDisturbMode(boolean on) {
        doNotDisturb = on;
    }

    public static void clickMessage(CPushMessage message) {
        if (message != null) {
            clickedMessages.add(message.getMessageId());
        }
    }

    public static void dismissMessage(CPushMessage message) {
        if (message != null) {
            dismissedMessages.add(message.getMessageId());
        }
    }
}
