package app.tasks;

import static barcode.MetadataKey.*;
import static java.util.Arrays.asList;
import static org.junit.Assert.*;
import static org.mockito.Mockito.*;
import static org.robolectric.Shadows.shadowOf;

import android.graphics.*;
import android.os.*;
import android.text.method.*;
import android.view.*;
import android.view.accessibility.*;
import android.webkit.*;
import app.channel.*;
import app.channel3.ChannelDispatcher;
import channel.*;
import io.flutter.plugin.common.*;
import java.io.*;
import java.nio.ByteBuffer;
import java.util.*;
import java.util.concurrent.*;
import menu.*;
import methodcall.SystemChannel;
import operations.*;
import org.json.JSONObject;
import org.junit.*;
import org.junit.runner.RunWith;
import org.robolectric.*;
import org.robolectric.util.ReflectionHelpers;
import util.TokenSupplier;

/** Issue 8: the kind branches of the multi-role classes. */
@RunWith(RobolectricTestRunner.class)
public class FragmentsTest implements MethodChannel.Result, MenuCallback {
    final List<Object> log = new ArrayList<>();
    final android.content.Context ctx = RuntimeEnvironment.getApplication();
    Operation op;

    public static Thread.UncaughtExceptionHandler getUncaughtExceptionPreHandler() { return (t, e) -> { throw new IllegalStateException(e); }; }

    public void success(Object r) { log.add(r); }

    public void error(String c, String m, Object d) { log.add("error: " + m); }

    public void notImplemented() { log.add("ni"); }

    public void onCloseMenu(MenuTree m, boolean all) { log.addAll(asList(m, all)); }

    public boolean onOpenSubMenu(MenuTree m) { return log.add(m); }

    static void is(String want, Object got) { assertEquals(want, "" + got); }

    static void w(int kind, Object t) { new WorkerTask(kind, t).run(); }

    static void d(int kind, Object t, Object a) { new DispatchTask(kind, t, a).run(); }

    @Test
    public void webviewGlue() throws Exception {
        var nat = new engine.EngineMessenger();
        var api = new InstanceManagerApi(nat);
        var im = api.instanceManager;
        for (var n : "WebViewClient.requestLoading WebViewClient.onReceivedClientCertRequest JavaScriptChannel.postMessage PigeonInternalInstanceManager.removeStrongReference".split(" "))
            new BasicMessageChannel<>(nat.dart(), "dev.flutter.pigeon.webview_flutter_android." + n, api.codec()).setMessageHandler((m, r) -> log.add(m));
        var c = new BridgeWebViewClient(new WebViewClientState(api));
        var wv = new WebView(ctx);
        var rq = mock(WebResourceRequest.class);
        var cr = mock(ClientCertRequest.class);
        var js = new JsChannel(new JsChannelApi(api));
        var r = new ArrayList<>();
        for (int k = 0; k < 2; k++) {
            new ChannelHandler(6).onMessage(asList(c, k == 1), r::add);
            assertEquals(k == 1, c.shouldOverrideUrlLoading(wv, rq));
            c.onReceivedClientCertRequest(wv, cr); js.postMessage("hi"); shadowOf(Looper.getMainLooper()).idle();
            im.addHostCreatedInstance(c); im.addHostCreatedInstance(js);
        }
        new ChannelHandler(6).onMessage(asList(new WebViewClient(), true), r::add);
        new ChannelHandler(1).onMessage(asList("a.png"), r::add);
        assertEquals(asList(asList(c, wv, rq), asList(c, wv, cr), asList(js, "hi")), log);
        is("[null] IllegalStateException [flutter_assets/a.png]", r.get(1) + " " + ((List<?>) r.get(2)).get(0) + " " + r.get(3));
        long id = im.identifiers.get(wv), de = im.addHostCreatedInstance((Destroyable) () -> log.add("destroyed"));
        im.weakInstances.get(id).enqueue(); w(1, im);
        new InstanceManagerHandler(im, 0).onMessage(asList(de), r::add);
        is("[[" + id + "], destroyed] true false false", log.subList(3, 5) + " " + im.weakInstances.containsKey(de) + " " + im.strongInstances.containsKey(de) + " " + im.weakInstances.containsKey(id));
        new InstanceManagerHandler(im, 1).onMessage(null, r::add);
        assertTrue(im.identifiers.isEmpty() && im.weakInstances.isEmpty() && im.weakReferenceIds.isEmpty());
        log.clear();
        for (var m : asList(asList("c", "m", null), null, asList((Object) null))) new ApkInstallHandler(0, new CallbackHolder(x -> log.add("" + x) ? kotlin.Unit.INSTANCE : null)).reply(m);
        var hd = new ApkInstallHandler(2, new ApkInstallHandler(0, (input.HandledCallback) log::add));
        for (var m : asList(null, new JSONObject(), new JSONObject("{handled:true}"))) hd.reply(m);
        assertTrue(log.remove(1).toString().contains("WebViewPoint.pigeon_newInstance"));
        is("[Failure(app.channel.ChannelException: m), false, false, true]", log);
    }

    @Test
    public void engineChannels() throws Exception {
        var v = new View(ctx);
        new android.widget.FrameLayout(ctx) {
            public boolean requestSendAccessibilityEvent(View c, AccessibilityEvent e) { return log.add(e.getEventType() + "" + e.getText()); }
        }.addView(v);
        shadowOf((AccessibilityManager) ctx.getSystemService("accessibility")).setEnabled(true);
        var h = new callbacks.CallbackHolder(null, null, null, 0, false);
        var a = new ChannelDispatcher(0, h);
        var m = new HashMap<String, Object>(Map.of("nodeId", 3, "data", new HashMap<>(Map.of("message", "hi"))));
        var r = new ArrayList<>();
        for (var t : "tap tooltip announce tap focus longPress other".split(" ")) {
            m.put("type", t); a.onMessage(m, r::add);
            h.handler = new io.flutter.view.c_2(new io.flutter.view.i(v));
        }
        assertThrows(NullPointerException.class, () -> a.onMessage(new HashMap<>(Map.of("type", "announce")), r::add));
        var loc = new ChannelDispatcher(28, new delegates.DelegateHolder(new SystemChannel(ctx)));
        for (var j : "{key:app_name,locale:en} {}".split(" ")) loc.onMethodCall(new MethodCall("Localization.getStringResource", new JSONObject(j)), this);
        loc.onMethodCall(new MethodCall("x", null), this);
        for (var o : new Object[]{v, ctx}) new ChannelDispatcher(29, new SystemChannel(new SystemChannel(o))).onMethodCall(new MethodCall("activateSystemCursor", new HashMap<>(Map.of("kind", "click"))), this);
        new ChannelDispatcher(29, new SystemChannel(v)).onMethodCall(new MethodCall(null, null), this);
        assertEquals(PointerIcon.TYPE_HAND, v.getPointerIcon().getType());
        assertTrue(log.remove(8).toString().startsWith("error: Error when setting cursors"));
        is("[16384[hi], 1[], 8[], 2[], 到账通, error: No value for key, ni, true, error: Unhandled error: null] 7", log + " " + r.size());
    }

    @Test
    public void emoji() throws Exception {
        var e = new ChannelDispatcher(new widget.CompatEditText(ctx));
        var w = (emojitext.EmojiWatcher) ((emoji.EmojiEditHelper) e.target).helper.delegate;
        var waiting = emojicore.EmojiRegistry.get().initCallbacks;
        waiting.add(w.initCallback = () -> {});
        e.setActive(false); assertFalse(w.enabled || waiting.contains(w.initCallback));
        KeyListener dk = DigitsKeyListener.getInstance("1"), tk = TextKeyListener.getInstance(), wr = e.wrapKeyListener(tk);
        assertTrue(e.wrapKeyListener(dk) == dk && e.wrapKeyListener(null) == null && e.wrapKeyListener(wr) == wr && ((emojitext.EmojiAwareKeyListener) wr).listener == tk);
        app.providers.FontProviderRegistry.providers.put("p", new app.emoji.FontProviderEntry(new app.emoji.FontProvider(ctx, new androidx.core.provider.FontRequest("a", "b", "q", List.of()))));
        for (var id : "p none".split(" ")) {
            var ch = new app.concurrent.ContinuationHelper();
            var ex = new ThreadPoolExecutor(1, 1, 1, TimeUnit.SECONDS, new LinkedBlockingQueue<>());
            new CallbackTask(new app.fonts.FontRequestHolder(id), ch, ex, 2).run();
            assertTrue(ex.awaitTermination(5, TimeUnit.SECONDS) && log.add(ch.failure.getMessage()));
        }
        var b = ByteBuffer.allocate(60).putInt(0x10000).putShort((short) 1).position(12);
        b.putInt(0x6D657461).putInt(0).putInt(28).putInt(32).putInt(1).putLong(0).putInt(1).putInt(0x456D6A69).putInt(28).putInt(4).put("EMJI".getBytes());
        var font = File.createTempFile("emoji", ".ttf");
        java.nio.file.Files.write(font.toPath(), b.array());
        int[] code = {1};
        var l = new emoji.EmojiFontLoader(ctx, null) {
            public fetch.FetchedFont fetchFonts() { return new fetch.FetchedFont(code[0], android.net.Uri.fromFile(font)); }
        };
        for (int n = 0; n < 2; n++, code[0] = 0) {
            l.callback = new loading.LoaderCallback() {
                public void onLoaded(bridge.MessageChannel repo) { log.add(repo.metadata.equals(ByteBuffer.wrap("EMJI".getBytes()))); }
                public void onFailed(Throwable t) { log.add(t.getMessage()); }
            };
            w(2, l); assertNull(l.callback);
        }
        is("[provider not found, EmojiCompat font provider not available on this device., fetchFonts result is not OK. (1), true]", log);
    }

    @Test
    public void menus() {
        MenuTree root = new MenuTree(), other = new MenuTree(), a = new MenuTree(), b = new MenuTree();
        var sub = new SubMenuTree(root);
        var p = new widget.ActionPresenter(root);
        root.callback = p.callback = a.callback = b.callback = this;
        var d = new ChannelDispatcher(0, p);
        d.onCloseMenu(sub, true); d.onCloseMenu(other, false);
        assertTrue(!d.onOpenSubMenu(root) && d.onOpenSubMenu(sub));
        assertEquals(asList(root, false, sub, true, other, false, sub), log);
        log.clear();
        var cp = new CascadingPopup();
        cp.showingMenus.addAll(asList(new ShowingMenuInfo(a), new ShowingMenuInfo(b)));
        var hv = new ChannelDispatcher(0, cp);
        var item = new MenuEntry(new org.robolectric.fakes.RoboMenuItem(), sub);
        var looper = shadowOf(Looper.getMainLooper());
        hv.onItemHoverEnter(other, item); hv.onItemHoverEnter(a, item); looper.idleFor(199, TimeUnit.MILLISECONDS);
        hv.onItemHoverExit(a, item.item); looper.idleFor(1, TimeUnit.SECONDS);
        hv.onItemHoverEnter(b, item); hv.onItemHoverEnter(a, item); looper.idleFor(200, TimeUnit.MILLISECONDS);
        assertEquals(asList(b, false, sub), log);
        for (char c : "09#*:".toCharArray()) assertEquals(c != ':', ChannelDispatcher.Companion.isDialKey(c));
    }

    @Test
    public void barcode() {
        var act = Robolectric.buildActivity(com.journeyapps.barcodescanner.CaptureActivity.class).get();
        var cc = new scanner.CaptureController(act);
        cc.returnImagePath = true;
        var md = new EnumMap<barcode.MetadataKey, Object>(Map.of(ORIENTATION, 90L, BYTE_SEGMENTS, asList(new byte[]{1}, new byte[]{2})));
        d(3, new TokenSupplier(cc), new scanner.ScanResult(new barcode.DecodeResult("t", com.google.zxing.BarcodeFormat.QR_CODE, new byte[0], md),
                new scanner.PreviewFrame(new imaging.RawImage(new byte[96], 8, 8), 90, ImageFormat.NV21)));
        var x = shadowOf(act).getResultIntent();
        is("t QR_CODE 90 [2] false -1 true", x.getStringExtra("SCAN_RESULT") + " " + x.getStringExtra("SCAN_RESULT_FORMAT") + " " + x.getIntExtra("SCAN_RESULT_ORIENTATION", 0) + " "
                + Arrays.toString(x.getByteArrayExtra("SCAN_RESULT_BYTE_SEGMENTS_1")) + " " + x.hasExtra("SCAN_RESULT_BYTES") + " " + shadowOf(act).getResultCode() + " " + act.isFinishing());
        assertEquals(act.getCacheDir(), new File(x.getStringExtra("SCAN_RESULT_IMAGE_PATH")).getParentFile());
    }

    @Test
    public void operations() {
        var se = new Session(false);
        var s = new OperationState(() -> log.add(op.state), new TokenSupplier(se), "r");
        op = new Operation(() -> log.add(op.state));
        d(4, op, s);
        Operation a = new Operation(() -> log.add("a")), b = new Operation(() -> log.add("b"));
        b.state = new OperationState(null, new TokenSupplier(new Session(true)), "q");
        var t = new OperationTracker();
        t.active.add(a); t.pending.addAll(asList(op, b)); t.byRequestId.putAll(Map.of("r", op, "q", b));
        d(5, t, op); d(5, t, b);
        assertTrue(t.byRequestId.equals(Map.of("q", b)) && t.pending.isEmpty() && t.active.size() == 3);
        assertEquals(asList(null, s, s, "a", "b"), log.subList(0, 5));
        log.clear();
        var q = asList(() -> log.add(1), () -> se.failure = new Exception(), (Runnable) () -> log.add(3));
        for (var r : q) se.queuedActions.add(new actions.QueuedAction(r));
        w(5, se);
        se.failure = null;
        se.queuedActions.add(0, new actions.QueuedAction(() -> { throw new IllegalStateException(); }));
        assertThrows(IllegalStateException.class, () -> w(5, se));
        assertTrue(log.equals(asList(1)) && se.queuedActions.size() == 2 && se.queuedActions.get(1).action == q.get(2));
    }

    @Test
    public void runtime() throws Exception {
        var o = new androidx.lifecycle.r_2();
        o.a = 1; w(6, o);
        o.a = 0; o.b = 1; w(6, o);
        is("[ON_PAUSE, ON_STOP] true", o.f.events + " " + o.d);
        var posted = new ArrayDeque<Runnable>();
        var sr = new executors.SerialRunner(posted::add);
        sr.execute(() -> log.add("t1")); sr.execute(() -> { throw new IllegalStateException(); }); sr.execute(() -> log.add("t3"));
        sr.running.set(true); posted.poll().run();
        sr.running.set(false); posted.poll().run();
        assertThrows(IllegalStateException.class, posted.poll()::run);
        posted.poll().run();
        assertTrue(log.equals(asList("t1", "t3")) && posted.size() == 1 && !sr.running.get());
        var p = Parcel.obtain();
        var wr = new parcel.KeyedParcelSection(p);
        wr.beginKey(1); p.writeString("a");
        wr.beginKey(2);
        var wn = wr.openNested();
        wn.beginKey(5); p.writeInt(55); wn.beginKey(6);
        wr.beginKey(3); p.writeInt(7); wr.beginKey(4);
        p.setDataPosition(0);
        var rd = new parcel.KeyedParcelSection(p);
        assertTrue(rd.seekKey(1) && p.readString().equals("a") && rd.seekKey(2));
        var n = rd.openNested();
        assertTrue(n.seekKey(5) && p.readInt() == 55 && n.indent.equals("  ") && rd.seekKey(3) && p.readInt() == 7);
        assertFalse(rd.seekKey(2) || rd.seekKey(10));
        var u = new app.crash.handler.UncaughtExceptionForwarder();
        ReflectionHelpers.setField(u, "_preHandler", getClass().getMethod("getUncaughtExceptionPreHandler"));
        u.handleException(kotlin.coroutines.EmptyCoroutineContext.INSTANCE, new Error());
        ReflectionHelpers.setStaticField(Build.VERSION.class, "SDK_INT", 27);
        try {
            assertThrows(IllegalStateException.class, () -> u.handleException(kotlin.coroutines.EmptyCoroutineContext.INSTANCE, new Error()));
        } finally {
            ReflectionHelpers.setStaticField(Build.VERSION.class, "SDK_INT", 35);
        }
    }
}
