/*
 * Robolectric tests for the push tasks: tag binding, the push switch, do-not-disturb, notification
 * reset, message actions, config setters, debug mode and intent dispatch. Network tasks talk to a
 * local HTTPS PushServer, found through the lsy.push.host and lsy.push.cert system properties, and
 * report through RecordingCallback; SDK-side tasks are checked by reading the static fields they
 * change. Because that state is static, setUp resets every field the tests touch and clears both
 * properties, so only tests that call usePushServer reach the server. The server is started once
 * and reused by later tests.
 */
package push.task;

import static java.util.Arrays.asList;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.*;
import android.content.Intent;
import android.os.*;

import app.channel.CallbackTask;
import app.channel3.ChannelDispatcher;
import app.tasks.DispatchTask;
import com.alibaba.sdk.android.ams.common.securitybox.*;
import com.alibaba.sdk.android.push.CommonCallback;
import com.alibaba.sdk.android.push.agoo.AgooChannel;
import com.alibaba.sdk.android.push.common.global.MpsGlobalSetter;
import com.alibaba.sdk.android.push.noonesdk.PushServiceFactory;
import com.alibaba.sdk.android.push.notification.CPushMessage;
import com.alibaba.sdk.android.push.oldagoo.PushConfigHolder;
import com.alibaba.sdk.android.push.oldagoo.dispatch.IntentDispatch;
import com.yf.lsy.MyMessageIntentService;

import java.lang.reflect.Field;
import java.util.*;
import java.util.concurrent.*;

import notification.NotificationRegistry;
import pushserver.PushServer;
import request.RequestHelper;

import org.junit.*;
import org.junit.runner.RunWith;
import org.robolectric.*;
import org.robolectric.annotation.*;
import org.robolectric.shadows.*;

@RunWith(RobolectricTestRunner.class)
public class PushTasksTest {
    Application app;
    /**
     * Owner passed to every task; with its taskContext set to null, each task throws.
     */
    PushService owner = new PushService();
    /**
     * A new instance per test, so replies never carry over.
     */
    RecordingCallback callback = new RecordingCallback();
    SecurityBoxService securityBox = SecurityBoxServiceFactory.getSecurityBoxService();
    /**
     * Static, so one server serves every test in the run.
     */
    static PushServer pushServer;
    /**
     * The server keys tags and switch state by this id.
     */
    String deviceId;

    /** Queues each reply: "ok " and the response, or the code and message. */
    static class RecordingCallback implements CommonCallback {
        /**
         * Synchronous failures are read with poll, which does not wait; server replies are read
         * with next.
         */
        final LinkedBlockingQueue<String> replies = new LinkedBlockingQueue<>();

        public void onSuccess(String response) { replies.add("ok " + response); }

        public void onFailed(String code, String message) { replies.add(code + " " + message); }

        /** Waits up to 10 s for a server reply. */
        String next() throws Exception { return replies.poll(10, TimeUnit.SECONDS); }
    }

    /** Records the order of cancel calls. */
    @Implements(NotificationManager.class)
    public static class RecordingNotificationManager extends ShadowNotificationManager {
        /**
         * Static, so the test reads it through the class without reaching the shadow instance; it
         * is cleared before use.
         */
        static final List<Integer> cancelled = new ArrayList<>();

        @Implementation
        @Override
        protected void cancel(int notificationId) {
            cancelled.add(notificationId);
            // Still calls through, so the shadow drops the notification and size() can reach 0.
            super.cancel(notificationId);
        }
    }

    @Before
    public void setUp() {
        app = RuntimeEnvironment.getApplication();
        System.clearProperty("lsy.push.host");
        System.clearProperty("lsy.push.cert");
        // Registering gives the device an id before any task sends it.
        PushServiceFactory.getCloudPushService().register(app, null);
        deviceId = PushServiceFactory.getCloudPushService().getDeviceId();
        RequestHelper.client = app;
        // Each test starts with a working context; tasksFailFastWithoutTaskContext clears it.
        owner.taskContext = new TaskContext(app);
        AgooChannel.getInstance().enabled = true;
        PushConfigHolder.doNotDisturb = false;
        PushConfigHolder.clickedMessages.clear();
        PushConfigHolder.dismissedMessages.clear();
        MpsGlobalSetter.notificationSoundPath = null;
        MpsGlobalSetter.debug = false;
        securityBox.setAppKey(null);
        securityBox.setAppSecret(null);
        NotificationRegistry.notificationIds.clear();
        NotificationRegistry.groups.clear();
    }

    /** Starts the server once and points the push code at it. */
    private void usePushServer() throws Exception {
        if (pushServer == null) {
            pushServer = PushServer.start();
        }
        // Set on every call, since setUp clears both properties.
        System.setProperty("lsy.push.host", pushServer.host());
        System.setProperty("lsy.push.cert", pushServer.certPath);
    }

    @Test
    public void tagBindTaskBindsAndUnbindsTagsOnServer() throws Exception {
        usePushServer();
        // Empty or missing tags fail before any request.
        new TagBindTask(owner, new String[0], callback, 0).run();
        assertEquals("InvalidParamException /bind-tag: tags is empty.", callback.replies.poll());
        new TagBindTask(owner, null, callback, 1).run();
        assertEquals("InvalidParamException /unbind-tag: tags is empty.", callback.replies.poll());
        new TagBindTask(owner, new String[]{"a", "b", "c"}, callback, 0).run();
        // Bind replies asynchronously with the server's JSON.
        assertTrue(callback.next().startsWith("ok {\"success\":true"));
        // The server keeps each device's tags in order, so unbinding b leaves [a, c].
        assertEquals("[a, b, c]", pushServer.tags.get(deviceId).toString());
        new TagBindTask(owner, new String[]{"b"}, callback, 1).run();
        assertTrue(callback.next().startsWith("ok {\"success\":true"));
        assertEquals("[a, c]", pushServer.tags.get(deviceId).toString());
        // Nothing else arrived, so each call replied exactly once.
        assertNull(callback.replies.poll());
    }

    @Test
    public void pushSwitchPostsToServerAndReplyReachesCallback() throws Exception {
        usePushServer();
        AgooChannel.getInstance().enabled = false;
        // Kind 8 posts enable true and kind 6 enable false; onSuccess starts the request.
        new ChannelDispatcher(8, new PushRequest(app, callback)).onSuccess(null);
        assertTrue(callback.next().matches("ok \\{.*\"enable\":true.*"));
        assertEquals(true, pushServer.switches.get(deviceId));
        // AgooChannel is switched by the caller before kind 8/6; success leaves it alone
        assertFalse(AgooChannel.getInstance().enabled);
        AgooChannel.getInstance().enabled = true;
        new ChannelDispatcher(6, new PushRequest(app, callback)).onSuccess(null);
        assertTrue(callback.next().matches("ok \\{.*\"enable\":false.*"));
        assertEquals(false, pushServer.switches.get(deviceId));
        assertTrue(AgooChannel.getInstance().enabled);
    }

    @Test
    public void pushSwitchFailuresReachCallbackAndRollBackAgooChannel() throws Exception {
        usePushServer();
        // without the cert setting the server is not trusted, so the handshake fails
        System.clearProperty("lsy.push.cert");
        new ChannelDispatcher(8, new PushRequest(app, callback)).onSuccess(null);
        // The failure arrives asynchronously, with the SSL exception's class in the message.
        assertTrue(callback.next().startsWith("NetworkError javax.net.ssl."));
        // A failed switch on turns the channel off.
        assertFalse(AgooChannel.getInstance().enabled);
        // Without a host nothing is sent; the error comes back at once.
        System.clearProperty("lsy.push.host");
        new ChannelDispatcher(6, new PushRequest(app, callback)).onSuccess(null);
        assertEquals("PushException /push-switch false: push server host is not set (lsy.push.host)", callback.replies.poll());
        // A failed switch off turns the channel on.
        assertTrue(AgooChannel.getInstance().enabled);
        // Each failure replied exactly once.
        assertNull(callback.replies.poll());
    }

    @Test
    @Config(shadows = RecordingNotificationManager.class)
    public void sdkTasksReachTheStateTheyName() {
        // Start 22:00, end 7:30; the reply echoes the times with the minutes unpadded.
        new DoNotDisturbTask(owner, 22, 0, 7, 30, callback).run();
        assertEquals("ok 22:0-7:30", callback.replies.poll());
        assertTrue(PushConfigHolder.doNotDisturb);
        // Hour 24 is out of range.
        new DoNotDisturbTask(owner, 24, 0, 7, 30, callback).run();
        assertTrue(callback.replies.poll().startsWith("InvalidParam "));
        // Mode 0 clears do-not-disturb.
        new PushStateResetTask(owner, 0).run();
        assertFalse(PushConfigHolder.doNotDisturb);

        // Three shown notifications, registered in order 1 to 3, with 1 and 2 also in group g.
        NotificationManager notificationManager = app.getSystemService(NotificationManager.class);
        for (int notificationId = 1; notificationId <= 3; notificationId++) {
            notificationManager.notify(notificationId, new Notification());
            NotificationRegistry.notificationIds.add(notificationId);
        }
        List<Integer> group = new ArrayList<>(asList(1, 2));
        NotificationRegistry.groups.put("g", group);
        // Cleared here so that only this reset's cancels are recorded.
        RecordingNotificationManager.cancelled.clear();
        // Mode 1 cancels the newest first, then empties each group.
        new PushStateResetTask(owner, 1).run();
        assertEquals(asList(3, 2, 1), RecordingNotificationManager.cancelled);
        assertEquals(0, shadowOf(notificationManager).size());
        assertTrue(NotificationRegistry.notificationIds.isEmpty());
        assertTrue(NotificationRegistry.groups.isEmpty());
        // The group list itself is emptied, not only removed from the map.
        assertTrue(group.isEmpty());

        // Mode 1 records a click, mode 0 a dismissal.
        new MessageActionTask(owner, new CPushMessage("m1", "t", "c"), 1).run();
        new MessageActionTask(owner, new CPushMessage("m2", "t", "c"), 0).run();
        assertEquals(asList("m1"), PushConfigHolder.clickedMessages);
        assertEquals(asList("m2"), PushConfigHolder.dismissedMessages);

        // Mode 0 sets the sound path, mode 1 the app key and mode 2 the app secret.
        new ConfigSetterTask(owner, "/s.mp3", 0).run();
        assertEquals("/s.mp3", MpsGlobalSetter.notificationSoundPath);
        new ConfigSetterTask(owner, "key", 1).run();
        assertEquals("key", securityBox.getAppKey());
        new ConfigSetterTask(owner, "secret", 2).run();
        assertEquals("secret", securityBox.getAppSecret());
        new DebugSetTask(owner, true).run();
        assertTrue(MpsGlobalSetter.debug);
    }

    @Test
    public void tasksFailFastWithoutTaskContext() {
        owner.taskContext = null;
        // Seeded so that a reset or a change would show.
        PushConfigHolder.doNotDisturb = true;
        NotificationRegistry.notificationIds.add(7);
        CPushMessage message = new CPushMessage("m", "t", "c");
        String[] tags = {"a"};
        // Every task kind and mode, covering both tag kinds as well as each SDK-side task.
        List<Runnable> tasks = asList(new TagBindTask(owner, tags, callback, 0), new TagBindTask(owner, tags, callback, 1),
                new DoNotDisturbTask(owner, 1, 0, 2, 0, callback), new PushStateResetTask(owner, 0), new PushStateResetTask(owner, 1),
                new MessageActionTask(owner, message, 0), new MessageActionTask(owner, message, 1), new ConfigSetterTask(owner, "x", 0),
                new ConfigSetterTask(owner, "x", 1), new ConfigSetterTask(owner, "x", 2), new DebugSetTask(owner, true));
        for (Runnable task : tasks) {
            assertThrows(NullPointerException.class, task::run);
        }
        // Each task threw before changing anything.
        assertTrue(callback.replies.isEmpty());
        assertTrue(PushConfigHolder.doNotDisturb);
        assertEquals(asList(7), NotificationRegistry.notificationIds);
        assertTrue(PushConfigHolder.clickedMessages.isEmpty());
        assertTrue(PushConfigHolder.dismissedMessages.isEmpty());
        assertNull(MpsGlobalSetter.notificationSoundPath);
        assertNull(securityBox.getAppKey());
        assertNull(securityBox.getAppSecret());
        assertFalse(MpsGlobalSetter.debug);
    }

    @Test
    public void dispatchIntentBindsOrStartsServiceAndIgnoresNulls() throws Exception {
        // The binder dispatcher is static; clear any left by another test.
        Field binderDispatcher = IntentDispatch.class.getDeclaredField("binderDispatcher");
        binderDispatcher.setAccessible(true);
        binderDispatcher.set(null, null);
        List<Object> boundIntents = new ArrayList<>();
        Intent bound = new Intent().setClass(app, MyMessageIntentService.class);
        // The bound service is a Messenger on the main looper, and it records each message's obj.
        Handler serviceHandler = new Handler(Looper.getMainLooper(), message -> boundIntents.add(message.obj));
        shadowOf(app).setComponentNameAndServiceForBindService(bound.getComponent(), new Messenger(serviceHandler).getBinder());
        // This preference chooses binding over startService.
        app.getSharedPreferences("lsy", 0).edit().putBoolean("binder_dispatch", true).commit();
        IntentDispatch.dispatchIntent(app, bound, "act");
        // The message is delivered only when the main looper runs.
        ShadowLooper.idleMainLooper();
        assertEquals(asList(bound), boundIntents);
        // The action is set on the passed intent itself.
        assertEquals("act", bound.getAction());
        assertFalse(shadowOf(app).getAllStartedServices().contains(bound));

        shadowOf(app).clearStartedServices();
        app.getSharedPreferences("lsy", 0).edit().putBoolean("binder_dispatch", false).commit();
        Intent started = new Intent().setClass(app, MyMessageIntentService.class);
        IntentDispatch.dispatchIntent(app, started, "act");
        // The same intent object is started as a service.
        assertSame(started, shadowOf(app).getNextStartedService());

        // A null context or intent is only logged.
        IntentDispatch.dispatchIntent(null, started, "act");
        IntentDispatch.dispatchIntent(app, null, "act");
        // Neither null call started a service.
        assertNull(shadowOf(app).getNextStartedService());
        long nullLogs = ShadowLog.getLogsForTag("IntentDispatch").stream()
                .filter(entry -> entry.msg.equals("dispatchIntent context or intent is null")).count();
        assertEquals(2, nullLogs);
        // Nor did either reach the bound service.
        assertEquals(1, boundIntents.size());
    }

    @Test
    public void defaultKindsRunAgooChannelStatics() {
        AgooChannel channel = new AgooChannel();
        AgooChannel loaded = new AgooChannel();
        // Kind 6 with a false switch replies "ok off" and turns the channel off.
        new CallbackTask(channel, app, new AgooChannel.c_2(false, callback), 6).run();
        assertEquals("ok off", callback.replies.poll());
        assertFalse(channel.enabled);
        // Loads the switch the first task stored.
        new DispatchTask(7, loaded, app).run();
        // A second channel instance also reads false, so the switch was stored and not only set on
        // the first instance.
        assertFalse(loaded.enabled);
    }
}
