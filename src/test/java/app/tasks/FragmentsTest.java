/*
 * Robolectric tests that drive the app's multi-role classes through their integer kind branches
 * and check the effects on Android framework objects, on pigeon channels read from an
 * EngineMessenger's Dart side, and in a shared log. The class itself implements
 * MethodChannel.Result and MenuCallback, so a test can pass this as the result or menu callback,
 * and each callback appends to log in call order. Assertions then compare the whole log with an
 * expected sequence, so an extra or reordered call fails the test. JUnit builds a new instance for
 * each test, so log starts empty in each one, and tests with several phases clear it between them.
 */
package app.tasks;

import static java.util.Arrays.asList;
import static org.junit.Assert.*;
import static org.mockito.Mockito.mock;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.graphics.ImageFormat;
import android.os.Build;
import android.os.Looper;
import android.os.Parcel;
import android.text.method.DigitsKeyListener;
import android.text.method.KeyListener;
import android.text.method.TextKeyListener;
import android.view.PointerIcon;
import android.view.View;
import android.view.accessibility.AccessibilityEvent;
import android.view.accessibility.AccessibilityManager;
import android.webkit.ClientCertRequest;
import android.webkit.WebResourceRequest;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.FrameLayout;
import androidx.lifecycle.Lifecycle;
import androidx.lifecycle.ProcessLifecycleOwner;

import app.channel.*;
import app.channel3.ChannelDispatcher;
import app.concurrent.ContinuationHelper;
import app.crash.handler.UncaughtExceptionForwarder;
import barcode.DecodeResult;
import barcode.MetadataKey;
import channel.JsChannel;
import channel.JsChannelApi;
import com.google.zxing.BarcodeFormat;
import com.journeyapps.barcodescanner.CaptureActivity;
import delegates.DelegateHolder;
import emoji.EmojiEditHelper;
import emoji.EmojiFontLoader;
import emojicore.EmojiRegistry;
import emojitext.EmojiAwareKeyListener;
import emojitext.EmojiWatcher;
import engine.EngineMessenger;
import executors.SerialRunner;
import fetch.FetchedFont;
import imaging.RawImage;
import io.flutter.plugin.common.BasicMessageChannel;
import io.flutter.plugin.common.MethodCall;
import io.flutter.plugin.common.MethodChannel;
import io.flutter.view.c_2;
import io.flutter.view.i;
import kotlin.Unit;
import kotlin.coroutines.EmptyCoroutineContext;
import loading.LoaderCallback;
import menu.*;
import methodcall.SystemChannel;
import operations.*;
import parcel.KeyedParcelSection;
import scanner.CaptureController;
import scanner.PreviewFrame;
import scanner.ScanResult;
import util.OwnerHolder;

import java.io.File;
import java.nio.ByteBuffer;
import java.nio.file.Files;
import java.util.*;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.util.ReflectionHelpers;

/** Issue 8: the kind branches of the multi-role classes. */
@RunWith(RobolectricTestRunner.class)
public class FragmentsTest implements MethodChannel.Result, MenuCallback {
    /**
     * Holds callback records in call order. Most checks compare it whole, so its order is part of
     * what is tested.
     */
    final List<Object> log = new ArrayList<>();
    final Context context = RuntimeEnvironment.getApplication();
    /**
     * A field rather than a local, so lambdas built before the Operation exists can read
     * operation.state when they run later.
     */
    Operation operation;

    /** What UncaughtExceptionForwarder finds as the system's pre-handler: one that rethrows. */
    public static Thread.UncaughtExceptionHandler getUncaughtExceptionPreHandler() {
        // Wrapping the error in IllegalStateException lets the crash test tell by the thrown type
        // that this handler was the one called.
        return (thread, exception) -> {
            throw new IllegalStateException(exception);
        };
    }

    /**
     * A null result is logged as a null entry, which the localization and cursor checks count on.
     */
    public void success(Object result) {
        log.add(result);
    }

    /**
     * Only the message is kept, behind an "error: " prefix that the assertions match.
     */
    public void error(String code, String message, Object details) {
        log.add("error: " + message);
    }

    public void notImplemented() {
        log.add("notImplemented");
    }

    /**
     * Each close adds two entries, the menu and then the flag, so expected logs pair a menu with a
     * boolean.
     */
    public void onCloseMenu(MenuTree menu, boolean allMenusAreClosing) {
        log.add(menu);
        log.add(allMenusAreClosing);
    }

    /**
     * ArrayList.add returns true, so a call that reaches this callback reports the submenu as
     * handled; a false from the dispatcher means this callback was not reached.
     */
    public boolean onOpenSubMenu(MenuTree menu) {
        return log.add(menu);
    }

    /**
     * Checks that webview callbacks send pigeon messages only once their objects have identifiers,
     * and that kind 6 and kind 1 handlers reply.
     */
    @Test
    public void webviewCallbacksReachDartOnlyForRegisteredInstances() {
        EngineMessenger messenger = new EngineMessenger();
        // The api's codec is reused on the Dart side, so messages decode into the lists asserted
        // below.
        InstanceManagerApi api = new InstanceManagerApi(messenger);
        // The Dart side records what each pigeon channel brings
        for (String name : asList("WebViewClient.requestLoading", "WebViewClient.onReceivedClientCertRequest", "JavaScriptChannel.postMessage")) {
            String channelName = "dev.flutter.pigeon.webview_flutter_android." + name;
            // Each Dart handler only logs the decoded message and never replies.
            new BasicMessageChannel<>(messenger.dart(), channelName, api.codec()).setMessageHandler((message, reply) -> log.add(message));
        }
        BridgeWebViewClient client = new BridgeWebViewClient(new WebViewClientState(api));
        JsChannel jsChannel = new JsChannel(new JsChannelApi(api));
        WebView webView = new WebView(context);
        WebResourceRequest request = mock(WebResourceRequest.class);
        ClientCertRequest certRequest = mock(ClientCertRequest.class);
        List<Object> replies = new ArrayList<>();

        // Not yet in the instance manager: nothing is sent
        new ChannelHandler(6).onMessage(asList(client, false), replies::add);
        assertFalse(client.shouldOverrideUrlLoading(webView, request));
        client.onReceivedClientCertRequest(webView, certRequest);
        jsChannel.postMessage("hi");
        ShadowLooper.idleMainLooper();
        // Nothing reached Dart, and shouldOverrideUrlLoading answered false, because neither
        // object was in the instance manager yet.
        assertEquals(List.of(), log);

        api.instanceManager.addHostCreatedInstance(client);
        api.instanceManager.addHostCreatedInstance(jsChannel);
        // Kind 6 takes the client and a flag from the list; after this, shouldOverrideUrlLoading
        // answers true.
        new ChannelHandler(6).onMessage(asList(client, true), replies::add);
        assertTrue(client.shouldOverrideUrlLoading(webView, request));
        client.onReceivedClientCertRequest(webView, certRequest);
        // postMessage hands the message to the main thread
        jsChannel.postMessage("hi");
        ShadowLooper.idleMainLooper();
        // Each pigeon message lists the instance first, then the call's arguments. Draining the
        // main looper first lets the posted postMessage arrive third.
        assertEquals(asList(asList(client, webView, request), asList(client, webView, certRequest), asList(jsChannel, "hi")), log);

        // A plain WebViewClient has no flag to set; kind 1 resolves an asset name
        new ChannelHandler(6).onMessage(asList(new WebViewClient(), true), replies::add);
        new ChannelHandler(1).onMessage(asList("a.png"), replies::add);
        // Replies follow call order: 0 and 1 answer the two kind 6 calls on client, 2 the plain
        // WebViewClient, 3 the asset lookup. A success is a one-element list; an error starts with
        // the exception's simple class name.
        assertEquals(asList((Object) null), replies.get(1));
        assertEquals("IllegalStateException", ((List<?>) replies.get(2)).get(0));
        assertEquals(asList("flutter_assets/a.png"), replies.get(3));
    }

    @Test
    public void instanceManagerReleasesCollectedAndRemovedInstances() {
        EngineMessenger messenger = new EngineMessenger();
        InstanceManagerApi api = new InstanceManagerApi(messenger);
        InstanceManager manager = api.instanceManager;
        String channelName = "dev.flutter.pigeon.webview_flutter_android.PigeonInternalInstanceManager.removeStrongReference";
        new BasicMessageChannel<>(messenger.dart(), channelName, api.codec()).setMessageHandler((message, reply) -> log.add(message));
        // The returned identifiers are the keys used to look each instance up in the manager's
        // maps.
        long collected = manager.addHostCreatedInstance(new Object());
        long destroyable = manager.addHostCreatedInstance((Destroyable) () -> log.add("destroyed"));
        List<Object> replies = new ArrayList<>();

        // As if the collector had taken the first object: the sweep drops it and tells Dart
        manager.weakInstances.get(collected).enqueue();
        // Kind 1 runs the sweep of enqueued weak references. It drops the entry from both maps and
        // sends the identifier to removeStrongReference, which is the first log entry below.
        new WorkerTask(1, manager).run();
        assertFalse(manager.weakInstances.containsKey(collected));
        assertFalse(manager.strongInstances.containsKey(collected));
        // Dart removes the second: it is destroyed and only its strong reference goes
        new InstanceManagerHandler(manager, 0).onMessage(asList(destroyable), replies::add);
        // The sweep's message, a list holding the collected id, comes before the destroy call that
        // the removal triggers.
        assertEquals(asList(asList(collected), "destroyed"), log);
        // Removal from Dart drops only the strong entry; the weak entry and its identifier stay.
        assertTrue(manager.weakInstances.containsKey(destroyable));
        assertFalse(manager.strongInstances.containsKey(destroyable));

        // Kind 1 takes no arguments and clears the manager, so the identifier, weak-instance and
        // weak-reference-id maps all end empty.
        new InstanceManagerHandler(manager, 1).onMessage(null, replies::add);
        assertTrue(manager.identifiers.isEmpty());
        assertTrue(manager.weakInstances.isEmpty());
        assertTrue(manager.weakReferenceIds.isEmpty());
    }

    @Test
    public void pigeonRepliesReachTheirCallbacks() throws Exception {
        List<String> results = new ArrayList<>();
        // Three reply shapes: an error list of code, message and details; null; and a one-element
        // success list holding null.
        for (Object reply : asList(asList("code", "message", null), null, asList((Object) null))) {
            CallbackHolder holder = new CallbackHolder(result -> {
                results.add(String.valueOf(result));
                return Unit.INSTANCE;
            });
            // Kind 0 turns the raw pigeon reply into a Kotlin Result for the holder's function,
            // which records its string form.
            new ApkInstallHandler(0, holder).reply(reply);
        }
        // A three-element list becomes a failure carrying a ChannelException built from its
        // message element.
        assertEquals("Failure(app.channel.ChannelException: message)", results.get(0));
        // A reply that is not a list means Dart was not reached
        assertTrue(results.get(1).contains("WebViewPoint.pigeon_newInstance"));
        // A one-element list is a success, and the callback receives Unit.
        assertEquals("Success(kotlin.Unit)", results.get(2));
        assertEquals(3, results.size());

        // Kind 2 reads "handled" from the reply and defaults to false
        ApkInstallHandler handledReply = new ApkInstallHandler(2, new ApkInstallHandler(0, (input.HandledCallback) log::add));
        // null, an object without the key, and {handled:true} give false, false and true. org.json
        // accepts the unquoted key.
        for (JSONObject reply : asList(null, new JSONObject(), new JSONObject("{handled:true}"))) {
            handledReply.reply(reply);
        }
        assertEquals(asList(false, false, true), log);
    }

    @Test
    public void accessibilityMessagesSendEvents() {
        // Checks which accessibility message types make the view send an event, and that every
        // message is answered.
        View view = new View(context);
        FrameLayout parent = new FrameLayout(context) {
            public boolean requestSendAccessibilityEvent(View child, AccessibilityEvent event) {
                // Catches the view's requests at its parent and records each event as its type
                // number followed by its text list.
                return log.add(event.getEventType() + "" + event.getText());
            }
        };
        parent.addView(view);
        // The view only sends events while the accessibility manager reports enabled.
        shadowOf((AccessibilityManager) context.getSystemService(Context.ACCESSIBILITY_SERVICE)).setEnabled(true);
        // The holder starts without a handler; the loop installs one after the first message.
        callbacks.CallbackHolder holder = new callbacks.CallbackHolder(null, null, null, 0, false);
        ChannelDispatcher accessibility = new ChannelDispatcher(0, holder);
        // Mutable maps let the loop replace "type" in place. nodeId 3 and the text "hi" serve
        // every type.
        HashMap<String, Object> message = new HashMap<>(Map.of("nodeId", 3, "data", new HashMap<>(Map.of("message", "hi"))));
        List<Object> replies = new ArrayList<>();

        // The first tap comes before there is a handler; tooltips send nothing from API 28
        for (String type : asList("tap", "tooltip", "announce", "tap", "focus", "longPress", "other")) {
            message.put("type", type);
            accessibility.onMessage(message, replies::add);
            // Set after each message, so only the first tap runs with no handler.
            holder.handler = new c_2(new i(view));
        }
        String announcement = AccessibilityEvent.TYPE_ANNOUNCEMENT + "[hi]";
        List<String> actions = asList(AccessibilityEvent.TYPE_VIEW_CLICKED + "[]", AccessibilityEvent.TYPE_VIEW_FOCUSED + "[]", AccessibilityEvent.TYPE_VIEW_LONG_CLICKED + "[]");
        // Of the seven messages, the announce, the second tap, focus and longPress send events;
        // the first tap, tooltip and "other" send none.
        assertEquals(asList(announcement, actions.get(0), actions.get(1), actions.get(2)), log);
        // Every message is answered with null, whatever its type and whether it sent an event.
        assertEquals(Collections.nCopies(7, null), replies);
        // An announcement without data fails
        assertThrows(NullPointerException.class, () -> accessibility.onMessage(new HashMap<>(Map.of("type", "announce")), replies::add));
    }

    @Test
    public void localizationAndCursorChannelsAnswer() throws Exception {
        // Kind 28 serves Localization.getStringResource from the app's resources.
        ChannelDispatcher localization = new ChannelDispatcher(28, new DelegateHolder(new SystemChannel(context)));
        localization.onMethodCall(new MethodCall("Localization.getStringResource", new JSONObject("{key:app_name,locale:en}")), this);
        localization.onMethodCall(new MethodCall("Localization.getStringResource", new JSONObject()), this);
        localization.onMethodCall(new MethodCall("x", null), this);
        // In order: the app_name string for locale en, the JSON error for the missing key, and
        // notImplemented for the unknown method.
        assertEquals(asList("到账通", "error: No value for key", "notImplemented"), log);
        log.clear();

        View view = new View(context);
        HashMap<String, Object> click = new HashMap<>(Map.of("kind", "click"));
        // Kind 29 maps the cursor kind "click" to the hand pointer icon on the view.
        new ChannelDispatcher(29, new SystemChannel(new SystemChannel(view))).onMethodCall(new MethodCall("activateSystemCursor", click), this);
        assertEquals(PointerIcon.TYPE_HAND, view.getPointerIcon().getType());
        // A Context is no View to show a cursor on
        new ChannelDispatcher(29, new SystemChannel(new SystemChannel(context))).onMethodCall(new MethodCall("activateSystemCursor", click), this);
        new ChannelDispatcher(29, new SystemChannel(view)).onMethodCall(new MethodCall(null, null), this);
        // The view call succeeds with true, the Context call fails while setting cursors, and a
        // call with no method name ends as an unhandled error whose message is null.
        assertEquals(true, log.get(0));
        assertTrue(log.get(1).toString().startsWith("error: Error when setting cursors"));
        assertEquals("error: Unhandled error: null", log.get(2));
        assertEquals(3, log.size());
    }

    @Test
    public void emojiEditingAndFontLoading() throws Exception {
        ChannelDispatcher editor = new ChannelDispatcher(new widget.CompatEditText(context));
        // Reaches the watcher inside the editor's emoji helper so the test can watch its
        // registration.
        EmojiWatcher watcher = (EmojiWatcher) ((EmojiEditHelper) editor.target).helper.delegate;
        Set<Runnable> waiting = EmojiRegistry.get().initCallbacks;
        watcher.initCallback = () -> {
        };
        // Puts the callback in the registry's waiting set, as if the watcher were waiting for
        // emoji initialization.
        waiting.add(watcher.initCallback);
        // Deactivating must both disable the watcher and take its callback out of the waiting set.
        editor.setActive(false);
        assertFalse(watcher.enabled);
        assertFalse(waiting.contains(watcher.initCallback));

        // Number listeners, null and wrapped listeners come back as they are; others are wrapped
        KeyListener digits = DigitsKeyListener.getInstance("1");
        KeyListener text = TextKeyListener.getInstance();
        KeyListener wrapped = editor.wrapKeyListener(text);
        assertSame(digits, editor.wrapKeyListener(digits));
        assertNull(editor.wrapKeyListener(null));
        assertSame(wrapped, editor.wrapKeyListener(wrapped));
        // The wrapper keeps the original listener and forwards to it.
        assertSame(text, ((EmojiAwareKeyListener) wrapped).listener);

        // A registered provider that the system lacks, then no provider at all
        androidx.core.provider.FontRequest request = new androidx.core.provider.FontRequest("a", "b", "q", List.of());
        app.providers.FontProviderRegistry.providers.put("p", new app.emoji.FontProviderEntry(new app.emoji.FontProvider(context, request)));
        for (String providerId : asList("p", "none")) {
            ContinuationHelper continuation = new ContinuationHelper();
            ThreadPoolExecutor executor = new ThreadPoolExecutor(1, 1, 1, TimeUnit.SECONDS, new LinkedBlockingQueue<>());
            // awaitTermination can only return true if the task shuts the executor down itself,
            // since nothing here calls shutdown; otherwise the idle core thread keeps it alive.
            new CallbackTask(new app.fonts.FontRequestHolder(providerId), continuation, executor, 2).run();
            assertTrue(executor.awaitTermination(5, TimeUnit.SECONDS));
            // For "p" the message is "provider not found"; for "none" it says no font provider is
            // available. These are the first two expected entries.
            log.add(continuation.failure.getMessage());
        }

        // A font file whose only table is 'meta', holding "EMJI" under the tag 'Emji'
        ByteBuffer fontBytes = ByteBuffer.allocate(60);
        // Traced through MetadataReader.read: bytes 0 to 11 are the header with one table. The
        // record at 12 points 'meta' at offset 28 with length 32. The table at 28 holds version 1,
        // eight zero bytes and map count 1. The map at 44 points 'Emji' at 28 from the table start
        // with length 4, so the data is bytes 56 to 59, ending at the 60-byte limit.
        fontBytes.putInt(0x10000).putShort((short) 1).position(12);
        fontBytes.putInt(0x6D657461).putInt(0).putInt(28).putInt(32);
        fontBytes.putInt(1).putLong(0).putInt(1);
        fontBytes.putInt(0x456D6A69).putInt(28).putInt(4).put("EMJI".getBytes());
        File font = File.createTempFile("emoji", ".ttf");
        Files.write(font.toPath(), fontBytes.array());
        // An array, so the anonymous loader reads whatever code the current loop pass stored.
        int[] resultCode = {1};
        // The override returns the temp font directly, with the current result code, instead of
        // querying a provider.
        EmojiFontLoader loader = new EmojiFontLoader(context, null) {
            public FetchedFont fetchFonts() {
                return new FetchedFont(resultCode[0], android.net.Uri.fromFile(font));
            }
        };
        LoaderCallback callback = new LoaderCallback() {
            public void onLoaded(bridge.MessageChannel repo) {
                // Logs true only when the metadata equals exactly the four bytes that the Emji map
                // points at.
                log.add(repo.metadata.equals(ByteBuffer.wrap("EMJI".getBytes())));
            }

            public void onFailed(Throwable failure) {
                log.add(failure.getMessage());
            }
        };
        // Code 1 fails with the code in the message. Code 0 builds the metadata and reports it
        // through onLoaded.
        for (int code : new int[]{1, 0}) {
            resultCode[0] = code;
            loader.callback = callback;
            new WorkerTask(2, loader).run();
            // Either outcome cleans up the callback
            assertNull(loader.callback);
        }
        // Two provider failures, then the loader's failure for code 1, then the true from the
        // metadata match.
        assertEquals(asList("provider not found", "EmojiCompat font provider not available on this device.", "fetchFonts result is not OK. (1)", true), log);
    }

    @Test
    public void menusForwardCloseOpenAndHover() {
        MenuTree root = new MenuTree();
        MenuTree other = new MenuTree();
        SubMenuTree subMenu = new SubMenuTree(root);
        widget.ActionPresenter presenter = new widget.ActionPresenter(root);
        root.callback = this;
        presenter.callback = this;
        // Kind 0 wraps the presenter as a menu callback that forwards to the presenter's callback.
        ChannelDispatcher presenterCallback = new ChannelDispatcher(0, presenter);
        // Closing a submenu closes its root menu first
        presenterCallback.onCloseMenu(subMenu, true);
        presenterCallback.onCloseMenu(other, false);
        // Opening the root itself is not forwarded and gives false; the submenu is forwarded and
        // gives true.
        assertFalse(presenterCallback.onOpenSubMenu(root));
        assertTrue(presenterCallback.onOpenSubMenu(subMenu));
        // Closing subMenu first logs root with false, then subMenu with true. other passes through
        // with false, and the opened subMenu adds one entry.
        assertEquals(asList(root, false, subMenu, true, other, false, subMenu), log);
        log.clear();

        MenuTree first = new MenuTree();
        MenuTree second = new MenuTree();
        first.callback = this;
        second.callback = this;
        // Both menus are showing, first and then second. A hover on a menu that is not in this
        // list posts nothing.
        CascadingPopup popup = new CascadingPopup();
        popup.showingMenus.add(new ShowingMenuInfo(first));
        popup.showingMenus.add(new ShowingMenuInfo(second));
        ChannelDispatcher hover = new ChannelDispatcher(0, popup);
        // The entry's submenu is what a hover that fires opens; onOpenSubMenu logs it.
        MenuEntry item = new MenuEntry(new RoboMenuItem(), subMenu);
        ShadowLooper looper = shadowOf(Looper.getMainLooper());
        // A menu that is not showing posts nothing; leaving cancels the pending hover
        hover.onItemHoverEnter(other, item);
        hover.onItemHoverEnter(first, item);
        // 199 ms is one short of the 200 ms delay, so the hover has not run when the pointer
        // leaves.
        looper.idleFor(199, TimeUnit.MILLISECONDS);
        hover.onItemHoverExit(first, item.item);
        // A further second passes with nothing logged, which shows the exit cancelled the waiting
        // hover.
        looper.idleFor(1, TimeUnit.SECONDS);
        // A new hover replaces the one still waiting; it runs after 200 ms
        hover.onItemHoverEnter(second, item);
        hover.onItemHoverEnter(first, item);
        looper.idleFor(200, TimeUnit.MILLISECONDS);
        // Only one hover ran. It closed second with false, then opened the item's submenu.
        assertEquals(asList(second, false, subMenu), log);

        for (char key : "09#*".toCharArray()) {
            // Digits, '#' and '*' are dial keys. ':' comes right after '9' in ASCII and is not.
            assertTrue(ChannelDispatcher.Companion.isDialKey(key));
        }
        assertFalse(ChannelDispatcher.Companion.isDialKey(':'));
    }

    @Test
    public void barcodeResultReturnsToCaller() {
        CaptureActivity activity = Robolectric.buildActivity(CaptureActivity.class).get();
        CaptureController controller = new CaptureController(activity);
        // The result intent must also carry the path of the saved preview image.
        controller.returnImagePath = true;
        Map<MetadataKey, Object> metadata = new EnumMap<>(MetadataKey.class);
        metadata.put(MetadataKey.ORIENTATION, 90L);
        // Each byte segment gets a numbered extra; index 1 is the second segment.
        metadata.put(MetadataKey.BYTE_SEGMENTS, asList(new byte[]{1}, new byte[]{2}));
        DecodeResult decoded = new DecodeResult("t", BarcodeFormat.QR_CODE, new byte[0], metadata);
        // An 8 by 8 NV21 frame needs 8 * 8 * 3 / 2 = 96 bytes.
        PreviewFrame frame = new PreviewFrame(new RawImage(new byte[96], 8, 8), 90, ImageFormat.NV21);
        // DispatchTask kind 3 hands the scan result to the controller held in the OwnerHolder.
        new DispatchTask(3, new OwnerHolder(controller), new ScanResult(decoded, frame)).run();

        Intent result = shadowOf(activity).getResultIntent();
        assertEquals("t", result.getStringExtra("SCAN_RESULT"));
        assertEquals("QR_CODE", result.getStringExtra("SCAN_RESULT_FORMAT"));
        // The orientation, stored as the Long 90, comes back as an int extra.
        assertEquals(90, result.getIntExtra("SCAN_RESULT_ORIENTATION", 0));
        assertArrayEquals(new byte[]{2}, result.getByteArrayExtra("SCAN_RESULT_BYTE_SEGMENTS_1"));
        // Empty raw bytes are left out
        assertFalse(result.hasExtra("SCAN_RESULT_BYTES"));
        assertEquals(activity.getCacheDir(), new File(result.getStringExtra("SCAN_RESULT_IMAGE_PATH")).getParentFile());
        // -1 is Activity.RESULT_OK; the activity also finishes.
        assertEquals(-1, shadowOf(activity).getResultCode());
        assertTrue(activity.isFinishing());
    }

    @Test
    public void operationsApplyStateAndSessionsRunQueuedActions() {
        Session session = new Session(false);
        // Its action reads operation.state when it runs. That run comes first, so it logs null.
        OperationState state = new OperationState(() -> log.add(operation.state), new OwnerHolder(session), "r");
        // The listener also logs operation.state, so it sees the state once it is stored.
        operation = new Operation(() -> log.add(operation.state));
        // The state's action runs before the state is stored, the listener after
        new DispatchTask(4, operation, state).run();

        Operation active = new Operation(() -> log.add("active"));
        Operation retained = new Operation(() -> log.add("retained"));
        // The session built with true is the retained case.
        retained.state = new OperationState(null, new OwnerHolder(new Session(true)), "q");
        OperationTracker tracker = new OperationTracker();
        tracker.active.add(active);
        tracker.pending.add(operation);
        tracker.pending.add(retained);
        tracker.byRequestId.put("r", operation);
        tracker.byRequestId.put("q", retained);
        // Each finished operation is notified first, then those active before it
        new DispatchTask(5, tracker, operation).run();
        new DispatchTask(5, tracker, retained).run();
        // Only a retained session keeps its request id
        assertEquals(Map.of("q", retained), tracker.byRequestId);
        // Both finished operations leave pending and join active, which grows from 1 to 3.
        assertTrue(tracker.pending.isEmpty());
        assertEquals(3, tracker.active.size());
        // null and state come from the first dispatch. Then operation is notified again, followed
        // by active, then retained. Only the first five entries are checked, because later
        // notifications follow.
        assertEquals(asList(null, state, state, "active", "retained"), log.subList(0, 5));
        log.clear();

        Runnable third = () -> log.add(3);
        session.queuedActions.add(new actions.QueuedAction(() -> log.add(1)));
        // This action records a failure instead of throwing.
        session.queuedActions.add(new actions.QueuedAction(() -> session.failure = new Exception()));
        session.queuedActions.add(new actions.QueuedAction(third));
        // A recorded failure stops the run
        new WorkerTask(5, session).run();
        // Clearing the failure lets the next run start again.
        session.failure = null;
        // A throwing action stays at the head
        session.queuedActions.add(0, new actions.QueuedAction(() -> {
            throw new IllegalStateException();
        }));
        assertThrows(IllegalStateException.class, () -> new WorkerTask(5, session).run());
        // The failure stopped the first run before third, and the throwing head stopped the second
        // run before anything else, so only 1 was logged.
        assertEquals(asList(1), log);
        // The actions that ran were removed, leaving the throwing action and third.
        assertEquals(2, session.queuedActions.size());
        assertSame(third, session.queuedActions.get(1).action);
    }

    @Test
    public void lifecycleEventsAndSerialRunner() {
        ProcessLifecycleOwner owner = new ProcessLifecycleOwner();
        // Nothing resumed: pause; then nothing started either: stop
        owner.startedCounter = 1;
        // Kind 6 with started 1 and resumed 0 dispatches only the pause.
        new WorkerTask(6, owner).run();
        assertEquals(Lifecycle.State.STARTED, owner.registry.getCurrentState());
        owner.startedCounter = 0;
        owner.resumedCounter = 1;
        new WorkerTask(6, owner).run();
        assertEquals(Lifecycle.State.CREATED, owner.registry.getCurrentState());
        assertTrue(owner.stopSent);

        ArrayDeque<Runnable> posted = new ArrayDeque<>();
        // Passes go into the deque and run only when the test polls them, so the test controls
        // each pass.
        SerialRunner runner = new SerialRunner(posted::add);
        runner.execute(() -> log.add("t1"));
        runner.execute(() -> {
            throw new IllegalStateException();
        });
        runner.execute(() -> log.add("t3"));
        // A pass that finds another one running returns at once
        runner.running.set(true);
        // This pass sees running set and returns without running t1.
        posted.poll().run();
        runner.running.set(false);
        // With the flag cleared, this pass runs t1.
        posted.poll().run();
        assertThrows(IllegalStateException.class, posted.poll()::run);
        // The throwing pass still cleared the flag and posted the next
        posted.poll().run();
        assertEquals(asList("t1", "t3"), log);
        // One posted pass is still left in the deque, unrun.
        assertEquals(1, posted.size());
        assertFalse(runner.running.get());
    }

    @Test
    public void keyedParcelSectionsSeekTheirKeys() {
        Parcel parcel = Parcel.obtain();
        KeyedParcelSection writer = new KeyedParcelSection(parcel);
        // Key 1 is the string field; key 2 will hold the nested section.
        writer.beginKey(1);
        parcel.writeString("a");
        writer.beginKey(2);
        KeyedParcelSection nestedWriter = writer.openNested();
        nestedWriter.beginKey(5);
        parcel.writeInt(55);
        // The last field of a section is closed by one more key (an end marker)
        nestedWriter.beginKey(6);
        writer.beginKey(3);
        parcel.writeInt(7);
        // Key 4 closes field 3 by the same end-marker rule.
        writer.beginKey(4);

        parcel.setDataPosition(0);
        KeyedParcelSection reader = new KeyedParcelSection(parcel);
        assertTrue(reader.seekKey(1));
        assertEquals("a", parcel.readString());
        assertTrue(reader.seekKey(2));
        KeyedParcelSection nestedReader = reader.openNested();
        assertTrue(nestedReader.seekKey(5));
        assertEquals(55, parcel.readInt());
        assertEquals("  ", nestedReader.indent);
        // After the nested read, the outer reader moves forward to key 3.
        assertTrue(reader.seekKey(3));
        assertEquals(7, parcel.readInt());
        // Keys are read forward only; an absent key is not found
        assertFalse(reader.seekKey(2));
        // Key 10 was never written, so the search fails.
        assertFalse(reader.seekKey(10));
    }

    @Test
    public void crashForwarderUsesThePreHandlerOnlyOnAndroid8() throws Exception {
        UncaughtExceptionForwarder forwarder = new UncaughtExceptionForwarder();
        // Points the forwarder's _preHandler at this class's static getter, so it gets the
        // rethrowing handler.
        ReflectionHelpers.setField(forwarder, "_preHandler", getClass().getMethod("getUncaughtExceptionPreHandler"));
        // At the default SDK level this call returns normally, so the rethrowing pre-handler is
        // not used.
        forwarder.handleException(EmptyCoroutineContext.INSTANCE, new Error());
        // SDK 27 is Android 8.1. There the pre-handler runs, and its IllegalStateException comes
        // out.
        ReflectionHelpers.setStaticField(Build.VERSION.class, "SDK_INT", 27);
        try {
            assertThrows(IllegalStateException.class, () -> forwarder.handleException(EmptyCoroutineContext.INSTANCE, new Error()));
        } finally {
            // Reset in finally, so a failed assertion does not leave SDK_INT at 27 for later
            // tests.
            ReflectionHelpers.setStaticField(Build.VERSION.class, "SDK_INT", 35);
        }
    }
}
