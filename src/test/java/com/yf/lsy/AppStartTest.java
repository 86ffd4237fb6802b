/*
 * Starts the app under Robolectric, then calls one method on each native channel from the Dart
 * side and checks the reply each gives on a fresh start, including notImplemented for a method
 * that no handler knows.
 */
package com.yf.lsy;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Application;

import java.util.Collections;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class AppStartTest {

    @Test
    public void appStartsAndEachChannelAnswers() {
        Application app = RuntimeEnvironment.getApplication();
        // Confirms the manifest's application class is LsyApplication, so its start code ran
        // before any channel call.
        assertTrue(app instanceof LsyApplication);
        DartSide dart = new DartSide();
        assertEquals(false, dart.call("lsyChannel", "needsRestart", null));
        assertEquals("denied", dart.call("com.yf.lsy/permission", "checkCamera", null));
        assertEquals(null, dart.call("image_compress", "compress", Collections.emptyMap()));
        assertEquals(false, dart.call("com.yf.lsy/wechat", "isWeChatInstalled", null));
        assertEquals(false, dart.call("com.yf.lsy/apk_install", "canInstallPackages", null));
        assertEquals("not implemented", dart.call("com.yf.lsy/apk_install", "unknown", null));
    }
}
