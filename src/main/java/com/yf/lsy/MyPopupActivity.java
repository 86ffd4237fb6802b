/*
 * Handles taps on push notifications through the AndroidPopupActivity base class. It closes at
 * once when PushManager.enabled is false. Otherwise it builds a message listing the intent's extras
 * keys and passes it to Intrinsics.
 */
package com.yf.lsy;

import kotlin.jvm.internal.Intrinsics;

import android.content.Intent;
import android.os.Bundle;

import app.plugin.bridge.PushManager;

import com.alibaba.sdk.android.push.AndroidPopupActivity;

import java.util.Set;

public final class MyPopupActivity extends AndroidPopupActivity {
    @Override
    public void onCreate(Bundle bundle) {
        super.onCreate(bundle);

        // Uses the same class lock as LsyApplication, so the singleton is created at most once
        // across both.
        synchronized (PushManager.class) {
            if (PushManager.instance == null) {
                PushManager.instance = new PushManager(0);
            }
        }
        Intrinsics.checkNotNull(PushManager.instance);
        boolean enabled = PushManager.enabled;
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
                Intrinsics.checkNotNullParameter(msg, "msg");
                return;
            }
        }
        String msg2 = "MyPopupActivity.onCreate 厂商通道通知点击中转，package=" + packageName + "，extras=null";
        Intrinsics.checkNotNullParameter(msg2, "msg");
    }
}
