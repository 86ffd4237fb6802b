/*
 * Exercises push registration, release, restart at app start and incoming messages. All of these
 * go through static fields of PushManager, the CloudPushService singleton, MyMessageIntentService,
 * TtsSettings and TtsManager, plus two shared-preference files. Because those fields are static,
 * reset puts each one back before every test. A delivery goes in two steps: the SDK's deliver call
 * must report that it sent an intent, then run starts MyMessageIntentService with that intent,
 * after which the notification manager's shadow is checked by id.
 */
package com.yf.lsy;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Intent;
import android.content.SharedPreferences;

import app.plugin.bridge.PushManager;
import app.tts.TtsManager;
import app.tts.TtsSettings;

import com.alibaba.sdk.android.push.CloudPushService;
import com.alibaba.sdk.android.push.agoo.AgooChannel;
import com.alibaba.sdk.android.push.noonesdk.PushServiceFactory;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowNotificationManager;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class PushTest {
    /**
     * Singleton whose public fields record the registration; tests read them directly and reset
     * clears them.
     */
    final CloudPushService push = PushServiceFactory.getCloudPushService();
    Application app;
    ShadowNotificationManager nm;

    @Before
    public void reset() {
        app = RuntimeEnvironment.getApplication();
        nm = shadowOf(app.getSystemService(NotificationManager.class));
        PushManager.enabled = false;
        PushManager.accountUnbound = false;
        push.context = null;
        push.intentService = null;
        push.registered = false;
        push.vendors.clear();
        AgooChannel.getInstance().enabled = true;
        // Notification ids are 1000 plus this counter, so with it at 0 the first post gets 1000
        // and the next gets 1001.
        MyMessageIntentService.notificationCounter = 0;
        TtsSettings.isTtsEnabled = false;
        TtsSettings.engineReady = false;
        TtsManager.instance = null;
    }

    SharedPreferences prefs(String name) {
        return app.getSharedPreferences(name, 0);
    }

    /** The SDK sent an intent; Android starts the intent service with it. */
    void run(boolean sent) {
        assertTrue(sent);
        Robolectric.buildService(MyMessageIntentService.class, shadowOf(app).getNextStartedService()).create().startCommand(0, 1);
    }

    void shown(int id, String title, String text) {
        Notification n = nm.getNotification(id);
        assertEquals("lsy_push_channel", n.getChannelId());
        assertEquals(title, n.extras.getCharSequence(Notification.EXTRA_TITLE).toString());
        assertEquals(text, n.extras.getCharSequence(Notification.EXTRA_TEXT).toString());
    }

    @Test
    public void registerPushBindsAccountAndEnablesPush() {
        DartSide dart = new DartSide();
        // Set beforehand so the test shows that registerPush clears it while binding the account.
        PushManager.accountUnbound = true;
        assertNull(dart.call("lsyChannel", "registerPush", "acc42"));
        assertTrue(prefs("lsy").getBoolean("push_ever_enabled", false));
        assertEquals("acc42", prefs("cloud_push").getString("account", null));
        assertEquals(MyMessageIntentService.class, push.intentService);
        // Vendor channels are registered in this order, xiaomi then honor.
        assertEquals("[xiaomi, honor]", push.vendors.toString());
        assertTrue(PushManager.enabled);
        assertFalse(PushManager.accountUnbound);
        assertEquals("开启推送完成", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void registerPushWithEmptyIdRegistersNothing() {
        assertNull(new DartSide().call("lsyChannel", "registerPush", ""));
        // An empty id sets no flag, registers nothing, stores nothing and shows no toast.
        assertFalse(PushManager.enabled || push.registered || prefs("lsy").contains("push_ever_enabled"));
        assertEquals(0, ShadowToast.shownToastCount());
    }

    @Test
    public void releasePushUnbindsWithOrWithoutDeviceId() {
        DartSide dart = new DartSide();
        // Release before any registration still unbinds and shows its toast; after registering,
        // release also removes the stored account and leaves needsRestart false.
        assertNull(dart.call("lsyChannel", "releasePush", null));
        assertTrue(PushManager.accountUnbound);
        assertEquals("关闭推送完成", ShadowToast.getTextOfLatestToast());
        dart.call("lsyChannel", "registerPush", "acc42");
        ShadowToast.reset();
        assertNull(dart.call("lsyChannel", "releasePush", null));
        assertFalse(prefs("cloud_push").contains("account"));
        assertTrue(PushManager.accountUnbound);
        assertEquals("关闭推送完成", ShadowToast.getTextOfLatestToast());
        assertEquals(false, dart.call("lsyChannel", "needsRestart", null));
    }

    @Test
    public void appStartCreatesChannelAndRestartsPushWhenEverEnabled() {
        assertEquals(NotificationManager.IMPORTANCE_HIGH, app.getSystemService(NotificationManager.class).getNotificationChannel("lsy_push_channel").getImportance());
        // Running onCreate again re-reads the lsy preferences: without push_ever_enabled push
        // stays off, and with it set push starts and registers the intent service.
        app.onCreate();
        assertFalse(PushManager.enabled || push.registered);
        prefs("lsy").edit().putBoolean("push_ever_enabled", true).commit();
        app.onCreate();
        assertTrue(PushManager.enabled && push.registered);
        assertEquals(MyMessageIntentService.class, push.intentService);
        assertEquals("开启推送完成", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void pushesShowOwnNotificationSpeakAndOpenLauncher() {
        PushManager.startPush(app);
        // A manager marked initializing, with TtsSettings updated from it, shows where texts wait
        // while the engine is not ready.
        TtsManager tts = TtsManager.instance = new TtsManager();
        tts.initializing = true;
        TtsSettings.update(tts);
        // A JSON body supplies title and content, a plain body gets a fixed default title, and a
        // notification keeps its own title and summary.
        run(push.deliverMessage(app, "m1", "", "{\"title\":\"收款\",\"content\":\"到账100元\"}"));
        run(push.deliverMessage(app, "m2", "", "hello"));
        run(push.deliverNotification(app, "m3", "到账", "50元", null));
        assertEquals(3, nm.size());
        shown(1000, "收款", "到账100元");
        shown(1001, "收款信息", "hello");
        shown(1002, "到账", "50元");
        // The JSON message's content ends up in retryText, and the notification's summary is last
        // in textQueue.
        assertEquals("到账100元", tts.retryText);
        assertEquals("50元", tts.textQueue.getLast().text);
        run(push.deliverNotificationOpened(app, "m3", "到账", "50元", null));
        // Opening the notification starts the launcher activity, MainActivity.
        assertEquals(MainActivity.class.getName(), shadowOf(app).getNextStartedActivity().getComponent().getClassName());
    }

    @Test
    public void missingContentOrDisabledNotificationsPostNothing() {
        PushManager.startPush(app);
        // A message with no body and a notification with neither title nor summary post nothing.
        run(push.deliverMessage(app, "m1", "", null));
        run(push.deliverNotification(app, "m2", null, null, null));
        assertEquals(0, nm.size());
        run(push.deliverMessage(app, "m3", "", "{\"title\":\"t\"}"));
        run(push.deliverNotification(app, "m4", "标题", null, null));
        // JSON without content falls back to the whole raw body as text; a notification without a
        // summary uses its title as text.
        shown(1000, "t", "{\"title\":\"t\"}");
        shown(1001, "标题", "标题");
        nm.setNotificationsEnabled(false);
        run(push.deliverMessage(app, "m5", "", "x"));
        // With notifications disabled nothing is posted, and the counter stays at 2.
        assertEquals(2, nm.size());
        assertEquals(2, MyMessageIntentService.notificationCounter);
    }

    @Test
    public void popupClosesUnlessPushEnabled() {
        // The popup finishes at once while push is off; with push enabled and an extra in its
        // intent, it stays open.
        assertTrue(Robolectric.buildActivity(MyPopupActivity.class).create().get().isFinishing());
        PushManager.enabled = true;
        Intent tap = new Intent().putExtra("k", "v");
        assertFalse(Robolectric.buildActivity(MyPopupActivity.class, tap).create().get().isFinishing());
    }
}
