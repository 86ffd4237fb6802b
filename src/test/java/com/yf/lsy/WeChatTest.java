/*
 * Robolectric tests for the WeChat method channel: registerApp, isWeChatInstalled and sendAuth are
 * called through DartSide, and WXEntryActivity is started with intents shaped like WeChat's
 * replies. installWeChat puts a package carrying the SDK's expected signature into the shadow
 * package manager, so the SDK's package checks can pass. The static WeChatPlugin.api is cleared
 * before each test, so every test starts unregistered. Auth replies that reach Dart are read from
 * dart.received.
 */
package com.yf.lsy;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.Signature;
import android.os.Bundle;

import app.plugin.bridge.WeChatPlugin;

import com.tencent.mm.opensdk.modelmsg.GetMessageFromWX;
import com.tencent.mm.opensdk.modelmsg.SendAuth;
import com.tencent.mm.opensdk.modelmsg.SendMessageToWX;
import com.yf.lsy.wxapi.WXEntryActivity;

import java.lang.reflect.Field;
import java.util.List;
import java.util.Map;
import java.util.function.Consumer;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class WeChatTest {
    static final String WX = "com.tencent.mm", CH = "com.yf.lsy/wechat";
    final Application app = RuntimeEnvironment.getApplication();
    DartSide dart;

    @Before
    public void setUp() {
        // Static, so it would otherwise survive into the next test.
        WeChatPlugin.api = null;
        dart = new DartSide(CH);
    }

    /** WeChat as a phone has it: the package with its signing certificate (public; the SDK holds a copy). */
    private void installWeChat() throws Exception {
        // The signature constant is private in the SDK, so it is read by reflection; the installed
        // package carries it so the SDK accepts the package.
        Field f = Class.forName("com.tencent.mm.opensdk.openapi.WXApiImplComm").getDeclaredField("WX_APP_SIGNATURE");
        f.setAccessible(true);
        PackageInfo p = new PackageInfo();
        p.packageName = WX;
        p.signatures = new Signature[] {new Signature((String) f.get(null))};
        shadowOf(app.getPackageManager()).installPackage(p);
    }

    private Object call(String method, Object args) {
        return dart.call(CH, method, args);
    }

    /** WXEntryActivity started with the intent WeChat sends back carrying this message; true if it finished. */
    private boolean reply(Consumer<Bundle> message) {
        Bundle b = new Bundle();
        message.accept(b);
        Intent i = new Intent(app, WXEntryActivity.class).putExtras(b)
                .putExtra("wx_token_key", "com.tencent.mm.openapi.token").putExtra("_mmessage_appPackage", WX)
                .putExtra("_mmessage_checksum", com.tencent.mm.opensdk.channel.a.a.a(null, 0, WX));
        // create runs the activity's intent handling; isFinishing is true when that handling
        // called finish.
        return Robolectric.buildActivity(WXEntryActivity.class, i).create().get().isFinishing();
    }

    @Test
    public void registerAppCreatesApiAndAnswersItsResult() throws Exception {
        // An empty appId fails with an error and creates no api.
        assertEquals("error INVALID_APP_ID: appId is empty", call("registerApp", Map.of("appId", "")));
        assertEquals(null, WeChatPlugin.api);
        installWeChat();
        assertEquals(true, call("registerApp", Map.of("appId", "wx1")));
        // Registration goes out as a broadcast, so the last broadcast sent is checked.
        List<Intent> sent = shadowOf(app).getBroadcastIntents();
        Intent i = sent.get(sent.size() - 1);
        assertEquals("com.tencent.mm.plugin.openapi.Intent.ACTION_HANDLE_APP_REGISTER", i.getAction());
        assertEquals("weixin://registerapp?appid=wx1", i.getStringExtra("_mmessage_content"));
    }

    @Test
    public void isWeChatInstalledAsksTheSdkAfterRegisterApp() throws Exception {
        installWeChat();
        // Before registerApp there is no api to ask, so even an installed package reads false.
        assertEquals(false, call("isWeChatInstalled", null));
        call("registerApp", Map.of("appId", "wx1"));
        assertEquals(true, call("isWeChatInstalled", null));
        shadowOf(app.getPackageManager()).removePackage(WX);
        // The answer follows the package on each call, so removing it turns the reply to false.
        assertEquals(false, call("isWeChatInstalled", null));
    }

    @Test
    public void sendAuthSendsReqWithDefaultsForMissingArguments() throws Exception {
        installWeChat();
        call("registerApp", Map.of("appId", "wx1"));
        // A missing scope defaults to snsapi_userinfo; a missing state defaults to login_state, as
        // the next call shows.
        assertEquals(true, call("sendAuth", Map.of("state", "s1")));
        Intent i = shadowOf(app).getNextStartedActivity();
        assertEquals(WX, i.getComponent().getPackageName());
        // Rebuilt from the started intent's extras to read what was sent.
        SendAuth.Req r = new SendAuth.Req(i.getExtras());
        assertEquals("snsapi_userinfo s1", r.scope + " " + r.state);
        call("sendAuth", Map.of("scope", "snsapi_base"));
        r = new SendAuth.Req(shadowOf(app).getNextStartedActivity().getExtras());
        assertEquals("snsapi_base login_state", r.scope + " " + r.state);
    }

    @Test
    public void entryActivitySendsAuthResponseToDartAndFinishes() {
        call("registerApp", Map.of("appId", "wx1"));
        SendAuth.Resp ok = new SendAuth.Resp(), cancel = new SendAuth.Resp();
        ok.code = "c1";
        cancel.errCode = -2;
        assertTrue(reply(ok::toBundle));
        assertTrue(reply(cancel::toBundle));
        assertTrue(reply(new SendMessageToWX.Resp()::toBundle));
        assertTrue(reply(new GetMessageFromWX.Req()::toBundle));
        // Only auth responses reach Dart, as onAuthResponse with code (empty when absent) and
        // errCode; the share response and the message request send nothing, yet each activity
        // still finishes.
        assertEquals(List.of(CH + " onAuthResponse {code=c1, errCode=0}", CH + " onAuthResponse {code=, errCode=-2}"),
                dart.received);
    }
}
