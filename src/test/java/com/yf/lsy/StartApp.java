/*
 * Replays a script against the app. start builds MainActivity once and puts recording handlers on
 * the channels native code uses to reach Dart, then calls run and report for each script line, in
 * that order. run either changes host state (permissions, push deliveries) or sends one channel
 * call and prints its reply. report then advances the looper until speech ends and prints only
 * what is new since the previous line, using the notifications, toasts, toDart and audio fields as
 * that between-line state.
 */
package com.yf.lsy;

import android.app.Activity;
import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;

import com.alibaba.sdk.android.push.CloudPushService;
import com.alibaba.sdk.android.push.noonesdk.PushServiceFactory;

import app.tts.PlaybackState;
import app.tts.TtsManager;

import io.flutter.plugin.common.BinaryMessenger;
import io.flutter.plugin.common.MethodChannel;

import org.json.JSONArray;
import org.json.JSONObject;
import org.json.JSONTokener;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.Shadows;
import org.robolectric.shadows.ShadowAudioTrack;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowToast;

import java.io.BufferedReader;
import java.io.FileReader;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.concurrent.TimeUnit;

/**
 * The README's start: Android's part (the manifest's application, then the launcher activity) under
 * Robolectric, then the Dart side. Each input line `<channel> <method> [json arguments]` is sent through
 * the engine's messenger, and the reply is printed, then what native code sent to Dart, the
 * notifications posted and the toasts shown since the last line. Host lines:
 * `push message <text>` and `push notification <title> <summary>` (the push server's part),
 * `grant <permission>` / `deny <permission>` (the user in Settings) and `answer grant|deny` (the user
 * in the permission dialog). Input: the file named by -Dstart.input.
 */
@RunWith(RobolectricTestRunner.class)
public class StartApp {
    /**
     * Each of these channels gets a handler that records the call and answers null, so report can
     * print it.
     */
    static final String[] TO_DART = {"lsyChannel", "com.yf.lsy/wechat"};
    final List<String> toDart = new ArrayList<>();
    /**
     * Number of notifications already printed; report prints only those past it.
     */
    int notifications;
    /**
     * Toast count at the last report, used to spot a new toast.
     */
    int toasts;
    /**
     * Added to from whichever thread writes audio, then read and reset by report.
     */
    volatile int audio;
    /** The reply to the last call, which a permission dialog may still answer. */
    String[] reply = {"(no reply)"};

    static boolean speaking() {
        TtsManager tts = TtsManager.instance;
        // Also true while a tts-init thread is still alive, so report keeps waiting through engine
        // init.
        return tts != null && (tts.busy || tts.initializing || tts.ttsState.state == PlaybackState.playing
                || Thread.getAllStackTraces().keySet().stream().anyMatch(t -> t.getName().equals("tts-init")));
    }

    @Test
    public void start() throws Exception {
        ShadowAudioTrack.addAudioDataListener((track, data, format) -> {
            for (byte b : data) {
                if (b != 0) {
                    audio += data.length;
                    return;
                }
            }
        });
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        BinaryMessenger dart = activity.getFlutterEngine().getDartExecutor().dart();
        for (String name : TO_DART) {
            new MethodChannel(dart, name).setMethodCallHandler((call, result) -> {
                toDart.add(name + " " + call.method + " " + call.arguments);
                result.success(null);
            });
        }
        // The path comes from the start.input system property; if it is unset, FileReader receives
        // null and the test fails before any line runs.
        try (BufferedReader in = new BufferedReader(new FileReader(System.getProperty("start.input")))) {
            for (String line; (line = in.readLine()) != null; ) {
                line = line.trim();
                if (line.isEmpty() || line.startsWith("#")) continue;
                System.out.println("> " + line);
                run(activity, dart, line);
                report(activity);
            }
        }
    }

    void run(MainActivity activity, BinaryMessenger dart, String line) throws Exception {
        // Splits into at most three parts, so the JSON arguments may hold spaces: lsyChannel
        // registerPush "a b" gives lsyChannel, registerPush and "a b".
        String[] words = line.split(" ", 3);
        Application app = RuntimeEnvironment.getApplication();
        String rest = words.length > 2 ? words[2] : null;
        switch (words[0]) {
            case "grant":
                // grant and deny change the app's permissions directly and print nothing.
                Shadows.shadowOf(app).grantPermissions(words[1]);
                return;
            case "deny":
                Shadows.shadowOf(app).denyPermissions(words[1]);
                return;
            case "answer": {
                // Answers the first permission of the last request; only a grant changes the app's
                // permission state before the result is sent.
                String permission = Shadows.shadowOf(activity).getLastRequestedPermission().requestedPermissions[0];
                boolean granted = words[1].equals("grant");
                if (granted) Shadows.shadowOf(app).grantPermissions(permission);
                // Android's permission dialog answers through the activity result.
                Intent request = Shadows.shadowOf(activity).getNextStartedActivityForResult().intent;
                Shadows.shadowOf(activity).receiveResult(request, Activity.RESULT_OK, new Intent()
                        .putExtra(PackageManager.EXTRA_REQUEST_PERMISSIONS_NAMES, new String[]{permission})
                        .putExtra(PackageManager.EXTRA_REQUEST_PERMISSIONS_RESULTS,
                                new int[]{granted ? PackageManager.PERMISSION_GRANTED : PackageManager.PERMISSION_DENIED}));
                // The Result of the last channel call writes into this shared array, so a reply
                // that the dialog result has just produced is printed here.
                System.out.println(reply[0]);
                return;
            }
            case "push": {
                // The push server's part: the SDK stand-in hands the message to the intent service,
                // which Android then starts.
                CloudPushService push = PushServiceFactory.getCloudPushService();
                // nanoTime gives each message its own id within a run.
                String id = "m" + System.nanoTime();
                // A notification's rest splits at its first space into title and summary, so Hello
                // a b gives Hello and "a b"; no rest gives an empty title and a null summary.
                String[] ts = rest == null ? new String[]{"", null} : rest.split(" ", 2);
                boolean sent = words[1].equals("message") ? push.deliverMessage(app, id, "", rest)
                        : push.deliverNotification(app, id, ts[0], ts.length > 1 ? ts[1] : null, new HashMap<>());
                Intent started = Shadows.shadowOf(app).getNextStartedService();
                // The service runs only when the SDK started one; the sent flag alone decides the
                // word printed.
                if (started != null) Robolectric.buildService(MyMessageIntentService.class, started).create().startCommand(0, 1);
                System.out.println(sent ? "delivered" : "not delivered");
                return;
            }
            default:
                // The arguments are parsed as one JSON value, so strings need quotes: "acc42"
                // gives acc42, and {"bytes":[1,2]} gives a map holding a 2-byte array.
                Object args = rest == null ? null : fromJson(new JSONTokener(rest).nextValue(), null);
                // A fresh array for each call, stored in the field first so an answer line prints
                // this call's reply, and a late reply to an older call cannot overwrite it.
                reply = new String[]{"(no reply)"};
                String[] reply = this.reply;
                new MethodChannel(dart, words[0]).invokeMethod(words[1], args, new MethodChannel.Result() {
                    public void success(Object r) { reply[0] = show(r); }
                    public void error(String code, String msg, Object details) { reply[0] = "error " + code + ": " + msg; }
                    public void notImplemented() { reply[0] = "not implemented"; }
                });
                // Prints whatever the Result had set by the time invokeMethod returned; otherwise
                // (no reply) stays until a later answer line prints the filled value.
                System.out.println(reply[0]);
        }
    }

    /**
     * Runs at least 5 rounds, then more while speaking() holds, at most 3000, which is up to 30 s
     * of looper time in 10 ms steps; the 2 ms sleep lets the playback thread write.
     */
    void report(Context context) throws InterruptedException {
        // Android's clock runs while speech is under way (the playback loop times itself by it).
        for (int i = 0; i < 5 || speaking() && i < 3000; i++) {
            ShadowLooper.idleMainLooper(10, TimeUnit.MILLISECONDS);
            Thread.sleep(2);
        }
        if (audio > 0) System.out.println("audio: " + audio + " bytes of speech played");
        audio = 0;
        for (String call : toDart) System.out.println("to Dart: " + call);
        toDart.clear();
        NotificationManager nm = context.getSystemService(NotificationManager.class);
        List<Notification> posted = Shadows.shadowOf(nm).getAllNotifications();
        // Prints only notifications past the saved count: with 2 saved and 3 posted, just the
        // third; Math.min keeps the start in range if the list got shorter.
        for (Notification n : posted.subList(Math.min(notifications, posted.size()), posted.size())) {
            System.out.println("notification [" + n.getChannelId() + "] " + n.extras.getCharSequence(Notification.EXTRA_TITLE)
                    + ": " + n.extras.getCharSequence(Notification.EXTRA_TEXT));
        }
        notifications = posted.size();
        // Only the latest toast is printed, even when several were shown since the last line.
        if (ShadowToast.shownToastCount() > toasts) System.out.println("toast: " + ShadowToast.getTextOfLatestToast());
        toasts = ShadowToast.shownToastCount();
    }

    /** JSON to the values Dart sends: maps, lists, numbers, strings; a "bytes" array becomes byte[]. */
    static Object fromJson(Object v, String key) throws Exception {
        if (v instanceof JSONObject) {
            Map<String, Object> map = new HashMap<>();
            for (Iterator<String> it = ((JSONObject) v).keys(); it.hasNext(); ) {
                String k = it.next();
                map.put(k, fromJson(((JSONObject) v).get(k), k));
            }
            return map;
        }
        if (v instanceof JSONArray) {
            JSONArray a = (JSONArray) v;
            // The key is passed down from the enclosing object, so only an array directly under
            // "bytes" becomes byte[]; arrays inside arrays get no key.
            if ("bytes".equals(key)) {
                byte[] bytes = new byte[a.length()];
                // Each element is cast to byte, so 255 becomes -1 and 256 becomes 0.
                for (int i = 0; i < bytes.length; i++) bytes[i] = (byte) a.getInt(i);
                return bytes;
            }
            List<Object> list = new ArrayList<>();
            for (int i = 0; i < a.length(); i++) list.add(fromJson(a.get(i), null));
            return list;
        }
        // JSONObject.NULL becomes null; strings, numbers and booleans stay as the tokener produced
        // them.
        return v == JSONObject.NULL ? null : v;
    }

    static String show(Object r) {
        // A byte[] reply prints as its length, such as 2048 bytes; anything else goes through
        // String.valueOf, so null prints as null.
        return r instanceof byte[] ? ((byte[]) r).length + " bytes" : String.valueOf(r);
    }
}
