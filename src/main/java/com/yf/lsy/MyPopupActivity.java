/*
 * Handles taps on push notifications through the AndroidPopupActivity base class. It closes at
 * once when PushHelper.enabled is false. Otherwise it builds a message listing the intent's extras
 * keys and passes it to ArgChecks.
 */
package com.yf.lsy;

import checks.ArgChecks;

import android.content.Intent;
import android.os.Bundle;

import app.plugin.bridge.PushHelper;

import com.alibaba.sdk.android.push.AndroidPopupActivity;

import java.util.Set;

public final class MyPopupActivity extends AndroidPopupActivity {
    @Override
    public void onCreate(Bundle bundle) {
        super.onCreate(bundle);

        // Uses the same class lock as LsyApplication, so the singleton is created at most once
        // across both.
        synchronized (PushHelper.class) {
            if (PushHelper.instance == null) {
                PushHelper.instance = new PushHelper(0);
            }
        }
        ArgChecks.checkNotNull(PushHelper.instance);
        boolean enabled = PushHelper.enabled;
        if (!enabled) {
            finish();
            return;
        }

        String packageName = getPackageName();
        Intent intent = getIntent();
        // The message carries only the key names, not their values. It reads "extras=null" when
        // there is no intent or no extras.
        if (intent != null) {
            Bundle extras = intent.getExtras();
            if (extras != null) {
                Set<String> keys = extras.keySet();
                String msg = "MyPopupActivity.onCreate 厂商通道通知点击中转，package=" + packageName + "，extras=" + keys;
                ArgChecks.checkNotNullParameter(msg, "msg");
                return;
            }
        }
        String msg2 = "MyPopupActivity.onCreate 厂商通道通知点击中转，package=" + packageName + "，extras=null";
        ArgChecks.checkNotNullParameter(msg2, "msg");
    }
}
