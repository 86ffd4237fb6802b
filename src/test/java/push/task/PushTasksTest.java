package push.task;

import static java.util.Arrays.asList;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Intent;
import android.os.Handler;
import android.os.Looper;
import android.os.Messenger;

import app.channel.CallbackTask;
import app.channel3.ChannelDispatcher;
import app.tasks.DispatchTask;
import com.alibaba.sdk.android.ams.common.securitybox.SecurityBoxService;
import com.alibaba.sdk.android.ams.common.securitybox.SecurityBoxServiceFactory;
import com.alibaba.sdk.android.push.CommonCallback;
import com.alibaba.sdk.android.push.agoo.AgooChannel;
import com.alibaba.sdk.android.push.common.global.MpsGlobalSetter;
import com.alibaba.sdk.android.push.noonesdk.PushServiceFactory;
import com.alibaba.sdk.android.push.notification.CPushMessage;
import com.alibaba.sdk.android.push.oldagoo.PushConfigHolder;
import com.alibaba.sdk.android.push.oldagoo.dispatch.IntentDispatch;
import com.yf.lsy.MyMessageIntentService;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

import notification.NotificationRegistry;
import pushserver.PushServer;
import request.RequestHelper;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowNotificationManager;

@RunWith(RobolectricTestRunner.class)
public class PushTasksTest {
    Application app;
    PushService owner = new PushService();
    Cb cb = new Cb();
    SecurityBoxService box = SecurityBoxServiceFactory.getSecurityBoxService();
    static PushServer s;
    String id;

    static class Cb implements CommonCallback {
        final LinkedBlockingQueue<String> q = new LinkedBlockingQueue<>();
        public void onSuccess(String r) { q.add("ok " + r); }
        public void onFailed(String c, String m) { q.add(c + " " + m); }
        String next() throws Exception { return q.poll(10, TimeUnit.SECONDS); }
    }

    /** Records the order of cancel calls. */
    @Implements(NotificationManager.class)
    public static class RecNm extends ShadowNotificationManager {
        static final List<Integer> cancelled = new ArrayList<>();
        @Implementation @Override
        protected void cancel(int id) { cancelled.add(id); super.cancel(id); }
    }

    @Before
    public void setUp() {
        app = RuntimeEnvironment.getApplication();
        System.clearProperty("lsy.push.host");
        System.clearProperty("lsy.push.cert");
        PushServiceFactory.getCloudPushService().register(app, null);
        id = PushServiceFactory.getCloudPushService().getDeviceId();
        RequestHelper.client = app;
        owner.unbindCallback = new UnbindCallback(app);
        AgooChannel.getInstance().enabled = true;
        PushConfigHolder.doNotDisturb = false;
        PushConfigHolder.clickedMessages.clear();
        PushConfigHolder.dismissedMessages.clear();
        MpsGlobalSetter.notificationSoundPath = null;
        MpsGlobalSetter.debug = false;
        box.setAppKey(null);
        box.setAppSecret(null);
        NotificationRegistry.notificationIds.clear();
        NotificationRegistry.groups.clear();
    }

    private void serve() throws Exception {
        if (s == null) s = PushServer.start();
        System.setProperty("lsy.push.host", s.host());
        System.setProperty("lsy.push.cert", s.certPath);
    }

    @Test
    public void tagBindTaskBindsAndUnbindsTagsOnServer() throws Exception {
        serve();
        new TagBindTask(owner, new String[0], cb, 0).run();
        assertEquals("InvalidParamException /bind-tag: tags is empty.", cb.q.poll());
        new TagBindTask(owner, null, cb, 1).run();
        assertEquals("InvalidParamException /unbind-tag: tags is empty.", cb.q.poll());
        new TagBindTask(owner, new String[]{"a", "b", "c"}, cb, 0).run();
        assertTrue(cb.next().startsWith("ok {\"success\":true"));
        assertEquals("[a, b, c]", s.tags.get(id).toString());
        new TagBindTask(owner, new String[]{"b"}, cb, 1).run();
        assertTrue(cb.next().startsWith("ok {\"success\":true"));
        assertEquals("[a, c]", s.tags.get(id).toString());
        assertNull(cb.q.poll());
    }

    @Test
    public void pushSwitchPostsToServerAndReplyReachesCallback() throws Exception {
        serve();
        AgooChannel.getInstance().enabled = false;
        new ChannelDispatcher(8, new PushRequest(app, cb)).onSuccess(null);
        assertTrue(cb.next().matches("ok \\{.*\"enable\":true.*"));
        assertEquals(true, s.switches.get(id));
        // AgooChannel is switched by the caller before kind 8/6; success leaves it alone
        assertFalse(AgooChannel.getInstance().enabled);
        AgooChannel.getInstance().enabled = true;
        new ChannelDispatcher(6, new PushRequest(app, cb)).onSuccess(null);
        assertTrue(cb.next().matches("ok \\{.*\"enable\":false.*"));
        assertEquals(false, s.switches.get(id));
        assertTrue(AgooChannel.getInstance().enabled);
    }

    @Test
    public void pushSwitchFailuresReachCallbackAndRollBackAgooChannel() throws Exception {
        serve();
        // without the cert setting the server is not trusted, so the handshake fails
        System.clearProperty("lsy.push.cert");
        new ChannelDispatcher(8, new PushRequest(app, cb)).onSuccess(null);
        assertTrue(cb.next().startsWith("NetworkError javax.net.ssl."));
        assertFalse(AgooChannel.getInstance().enabled);
        System.clearProperty("lsy.push.host");
        new ChannelDispatcher(6, new PushRequest(app, cb)).onSuccess(null);
        assertEquals("PushException /push-switch false: push server host is not set (lsy.push.host)", cb.q.poll());
        assertTrue(AgooChannel.getInstance().enabled);
        assertNull(cb.q.poll());
    }

    @Test
    @Config(shadows = RecNm.class)
    public void sdkTasksReachTheStateTheyName() {
        new DoNotDisturbTask(owner, 22, 0, 7, 30, cb).run();
        assertEquals("ok 22:0-7:30", cb.q.poll());
        assertTrue(PushConfigHolder.doNotDisturb);
        new DoNotDisturbTask(owner, 24, 0, 7, 30, cb).run();
        assertTrue(cb.q.poll().startsWith("InvalidParam "));
        new PushStateResetTask(owner, 0).run();
        assertFalse(PushConfigHolder.doNotDisturb);
        NotificationManager nm = app.getSystemService(NotificationManager.class);
        for (int i = 1; i <= 3; i++) {
            nm.notify(i, new Notification());
            NotificationRegistry.notificationIds.add(i);
        }
        List<Integer> group = new ArrayList<>(asList(1, 2));
        NotificationRegistry.groups.put("g", group);
        RecNm.cancelled.clear();
        new PushStateResetTask(owner, 1).run();
        assertEquals(asList(3, 2, 1), RecNm.cancelled);
        assertEquals(0, shadowOf(nm).size());
        assertTrue(NotificationRegistry.notificationIds.isEmpty() && NotificationRegistry.groups.isEmpty() && group.isEmpty());
        new MessageActionTask(owner, new CPushMessage("m1", "t", "c"), 1).run();
        new MessageActionTask(owner, new CPushMessage("m2", "t", "c"), 0).run();
        assertEquals(asList("m1"), PushConfigHolder.clickedMessages);
        assertEquals(asList("m2"), PushConfigHolder.dismissedMessages);
        new ConfigSetterTask(owner, "/s.mp3", 0).run();
        new ConfigSetterTask(owner, "key", 1).run();
        new ConfigSetterTask(owner, "secret", 2).run();
        assertEquals(asList("/s.mp3", "key", "secret"), asList(MpsGlobalSetter.notificationSoundPath, box.getAppKey(), box.getAppSecret()));
        new DebugSetTask(owner, true).run();
        assertTrue(MpsGlobalSetter.debug);
    }

    @Test
    public void tasksFailFastWithoutUnbindCallback() {
        owner.unbindCallback = null;
        PushConfigHolder.doNotDisturb = true;
        NotificationRegistry.notificationIds.add(7);
        CPushMessage m = new CPushMessage("m", "t", "c");
        String[] tags = {"a"};
        for (Runnable r : asList(new TagBindTask(owner, tags, cb, 0), new TagBindTask(owner, tags, cb, 1),
                new DoNotDisturbTask(owner, 1, 0, 2, 0, cb), new PushStateResetTask(owner, 0), new PushStateResetTask(owner, 1),
                new MessageActionTask(owner, m, 0), new MessageActionTask(owner, m, 1), new ConfigSetterTask(owner, "x", 0),
                new ConfigSetterTask(owner, "x", 1), new ConfigSetterTask(owner, "x", 2), new DebugSetTask(owner, true))) {
            assertThrows(NullPointerException.class, r::run);
        }
        assertEquals("[] true [7] [] [] null null null false", cb.q + " " + PushConfigHolder.doNotDisturb + " "
                + NotificationRegistry.notificationIds + " " + PushConfigHolder.clickedMessages + " " + PushConfigHolder.dismissedMessages + " "
                + MpsGlobalSetter.notificationSoundPath + " " + box.getAppKey() + " " + box.getAppSecret() + " " + MpsGlobalSetter.debug);
    }

    @Test
    public void dispatchIntentBindsOrStartsServiceAndIgnoresNulls() throws Exception {
        Field f = IntentDispatch.class.getDeclaredField("binderDispatcher");
        f.setAccessible(true);
        f.set(null, null);
        List<Object> got = new ArrayList<>();
        Intent bound = new Intent().setClass(app, MyMessageIntentService.class);
        shadowOf(app).setComponentNameAndServiceForBindService(bound.getComponent(),
                new Messenger(new Handler(Looper.getMainLooper(), msg -> got.add(msg.obj))).getBinder());
        app.getSharedPreferences("lsy", 0).edit().putBoolean("binder_dispatch", true).commit();
        IntentDispatch.dispatchIntent(app, bound, "act");
        ShadowLooper.idleMainLooper();
        assertEquals(asList(bound), got);
        assertEquals("act", bound.getAction());
        assertFalse(shadowOf(app).getAllStartedServices().contains(bound));
        shadowOf(app).clearStartedServices();
        app.getSharedPreferences("lsy", 0).edit().putBoolean("binder_dispatch", false).commit();
        Intent started = new Intent().setClass(app, MyMessageIntentService.class);
        IntentDispatch.dispatchIntent(app, started, "act");
        assertSame(started, shadowOf(app).getNextStartedService());
        IntentDispatch.dispatchIntent(null, started, "act");
        IntentDispatch.dispatchIntent(app, null, "act");
        assertNull(shadowOf(app).getNextStartedService());
        assertEquals(2, ShadowLog.getLogsForTag("IntentDispatch").stream().filter(l -> l.msg.equals("dispatchIntent context or intent is null")).count());
        assertEquals(1, got.size());
    }

    @Test
    public void defaultKindsRunAgooChannelStatics() {
        AgooChannel channel = new AgooChannel(), loaded = new AgooChannel();
        new CallbackTask(channel, app, new AgooChannel.c_2(false, cb), 6).run();
        assertEquals("ok off", cb.q.poll());
        assertFalse(channel.enabled);
        new DispatchTask(7, loaded, app).run();
        assertFalse(loaded.enabled);
    }
}
