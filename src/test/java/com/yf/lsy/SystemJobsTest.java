/*
 * Robolectric tests for the app's Flutter method channels: permission checks and requests,
 * settings screens and state checks, saving to the gallery, image compression, RSA encryption, a
 * test notification, and APK validation and install. Each test calls a channel through DartSide,
 * which plays the Dart end, and then inspects what the plugin did through Robolectric shadows of
 * the activity, application, package manager and notification manager. Permission requests are
 * asynchronous: ask starts one, and answer later returns the system dialog's result, which the
 * plugin turns into a reply. Shadow state that outlives a test, such as the pending permission
 * reply and the install-permission flag, is reset around each test.
 */
package com.yf.lsy;

import static android.Manifest.permission.*;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.*;
import android.content.Intent;
import android.content.pm.*;
import android.graphics.*;
import android.net.Uri;
import androidx.exifinterface.media.ExifInterface;
import app.plugin.bridge.MainFlutterPlugin;
import io.flutter.plugin.common.MethodChannel;
import java.io.*;
import java.nio.file.*;
import java.security.KeyFactory;
import java.security.spec.PKCS8EncodedKeySpec;
import java.util.*;
import javax.crypto.Cipher;
import org.junit.*;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class SystemJobsTest {
    /**
     * Channel names for the permission and APK calls, and the notification channel id that the
     * settings and notification tests read.
     */
    static final String PERM = "com.yf.lsy/permission", APK = "com.yf.lsy/apk_install", CH = "lsy_push_channel";
    /**
     * Result-map keys in the order validate reads them, so each expected list below lines up with
     * DEFAULTS.
     */
    static final String KEYS = "valid packageName versionCode versionName signatureSha256 currentSignatureSha256"
            + " packageMatches versionCodeMatches versionNameMatches signatureMatches";
    /**
     * What validateApk reports for an archive it does not accept: invalid, empty strings,
     * versionCode -1 and every match false.
     */
    static final List<Object> DEFAULTS = List.of(false, "", -1, "", "", "", false, false, false, false);
    /**
     * Successful replies from ask, in the order they arrive; error and notImplemented replies are
     * dropped.
     */
    final List<Object> replies = new ArrayList<>();
    DartSide d;
    Application app;
    PackageManager pm;
    String cache;

    @Before
    public void start() {
        // The plugin keeps an unanswered permission reply in a static field, which would otherwise
        // carry into the next test's fresh activity.
        MainFlutterPlugin.pendingResult = null;
        d = new DartSide();
        app = RuntimeEnvironment.getApplication();
        pm = app.getPackageManager();
        cache = d.activity.getCacheDir().getPath();
    }

    @Before
    @After // static in Robolectric
    public void reset() {
        shadowOf(RuntimeEnvironment.getApplication().getPackageManager()).setCanRequestPackageInstalls(false);
    }

    /**
     * Calls a permission-channel method without arguments and returns its reply at once.
     */
    Object perm(String method) {
        return d.call(PERM, method, null);
    }

    /**
     * Starts a request whose reply comes only once answer or a direct onRequestPermissionsResult
     * ends it, so replies fills in the order the requests resolve.
     */
    void ask(String method) {
        new MethodChannel(d.dart, PERM).invokeMethod(method, null, new MethodChannel.Result() {
            public void success(Object r) { replies.add(r); }
            public void error(String c, String m, Object o) {}
            public void notImplemented() {}
        });
    }

    /**
     * Plays the system permission dialog: it finishes the activity-for-result that the request
     * started, with result -1 and one permission, where 0 means granted and -1 denied.
     */
    void answer(String permission, int result) {
        shadowOf(d.activity).receiveResult(shadowOf(d.activity).getNextStartedActivityForResult().intent, -1, new Intent()
                .putExtra(PackageManager.EXTRA_REQUEST_PERMISSIONS_NAMES, new String[]{permission})
                .putExtra(PackageManager.EXTRA_REQUEST_PERMISSIONS_RESULTS, new int[]{result}));
    }

    @Test
    public void requestPermissions() {
        // Each row names the method suffix, the permission and the reply expected after answer.
        for (String[] p : new String[][]{{"Camera", CAMERA, "granted"}, {"Notification", POST_NOTIFICATIONS, "denied"},
                {"Photos", READ_MEDIA_IMAGES, "permanentlyDenied"}}) {
            assertEquals("denied", perm("check" + p[0]));
            ask("request" + p[0]);
            var request = shadowOf(d.activity).getLastRequestedPermission();
            // Concatenated so that one assertion checks both the requested permission and the
            // request code 9527.
            assertEquals(p[1] + 9527, request.requestedPermissions[0] + request.requestCode);
            // A denial reads as denied while the rationale may still be shown and as
            // permanentlyDenied when it may not, so only the denied row sets the flag.
            shadowOf(pm).setShouldShowRequestPermissionRationale(p[1], p[2].equals("denied"));
            answer(p[1], p[2].equals("granted") ? 0 : -1);
        }
        d.activity.onRequestPermissionsResult(9527, new String[]{CAMERA}, new int[]{0});
        // The stray result above, this request, the result under another request code and the
        // second request together add exactly one reply, the fourth in the list.
        ask("requestCamera");
        d.activity.onRequestPermissionsResult(1, new String[]{CAMERA}, new int[]{0});
        ask("requestCamera"); // one is open: Android answers with empty arrays
        assertEquals(List.of("granted", "denied", "permanentlyDenied", "permanentlyDenied"), replies);
        // Once the permission is held, check and request both answer granted without opening the
        // dialog.
        shadowOf(app).grantPermissions(READ_MEDIA_IMAGES);
        assertEquals("granted granted", perm("checkPhotos") + " " + perm("requestPhotos"));
    }

    /**
     * Asserts that the method replies null and returns the activity it started.
     */
    Intent next(String method) {
        assertNull(perm(method));
        return shadowOf(app).getNextStartedActivity();
    }

    /**
     * The four check replies in a fixed order, each followed by a space.
     */
    String states() {
        String s = "";
        for (String m : "HeadsUp NotificationChannel InstallPackages IgnoreBattery".split(" ")) s += perm("check" + m) + " ";
        return s;
    }

    @Test
    public void settingsAndStates() {
        // Expected from openSettings and, at the end, as what openAutoStartSettings falls back to.
        var details = new Intent("android.settings.APPLICATION_DETAILS_SETTINGS", Uri.parse("package:com.yf.lsy"));
        assertEquals(details.toUri(0), next("openSettings").toUri(0));
        // Without activity checks, the first autostart intent starts as built, aimed at a vendor
        // security package.
        assertEquals("com.miui.securitycenter", next("openAutoStartSettings").getComponent().getPackageName());
        assertEquals(CH, next("openNotificationSettings").getStringExtra("android.provider.extra.CHANNEL_ID"));
        assertEquals("android.settings.MANAGE_UNKNOWN_APP_SOURCES android.settings.APP_NOTIFICATION_SETTINGS",
                next("openInstallSettings").getAction() + " " + next("openAppNotificationSettings").getAction());
        // The request replies denied at once and opens the system screen for ignoring battery
        // optimisations.
        assertEquals("denied android.settings.REQUEST_IGNORE_BATTERY_OPTIMIZATIONS",
                perm("requestIgnoreBattery") + " " + shadowOf(app).getNextStartedActivity().getAction());
        var nm = app.getSystemService(NotificationManager.class);
        // The push channel already exists here; its importance and its presence drive the first
        // two states.
        var channel = nm.getNotificationChannel(CH);
        // Order: heads-up, channel, install permission, battery.
        assertEquals("granted granted false denied ", states());
        // Importance 3 turns heads-up to denied while the channel stays granted.
        channel.setImportance(3);
        shadowOf(pm).setCanRequestPackageInstalls(true);
        shadowOf(app.getSystemService(android.os.PowerManager.class)).setIgnoringBatteryOptimizations("com.yf.lsy", true);
        assertEquals("denied granted true granted ", states());
        channel.setImportance(0);
        assertEquals("denied denied true granted ", states());
        // A missing channel reads limited rather than denied.
        nm.deleteNotificationChannel(CH);
        assertEquals("denied limited true granted ", states());
        // With activity checks on, only intents that resolve can start; only the details intent
        // resolves, so the autostart call falls back to it.
        shadowOf(app).checkActivities(true);
        shadowOf(pm).addResolveInfoForIntent(details, new ResolveInfo());
        assertEquals(details.toUri(0), next("openAutoStartSettings").toUri(0));
    }

    @Test
    public void saveImageToGallery() {
        var written = new ByteArrayOutputStream();
        var cr = shadowOf(app.getContentResolver());
        // The MediaStore item that the first insert is expected to create; bytes written to it
        // land in written.
        cr.registerOutputStream(Uri.parse("content://media/external/images/media/1"), written);
        // Without bytes the call returns false; with them it returns true.
        assertEquals("false true", d.call(PERM, "saveImageToGallery", Map.of()) + " "
                + d.call(PERM, "saveImageToGallery", Map.of("bytes", new byte[]{1, 2, 3})));
        assertArrayEquals(new byte[]{1, 2, 3}, written.toByteArray());
        // The item is inserted as pending, and the update clears is_pending once the bytes are
        // written.
        assertEquals(0, cr.getUpdateStatements().get(0).getContentValues().get("is_pending"));
    }

    /**
     * Compresses src to a fixed destination in a subfolder that does not exist yet; minWidth is
     * passed as given, so its type can be tested.
     */
    Object compress(String src, Object minWidth) {
        return d.call("image_compress", "compress", Map.of("srcPath", src, "destPath", cache + "/o/d.jpg", "minWidth", minWidth));
    }

    @Test
    public void imageCompress() throws Exception {
        String src = cache + "/s.jpg", dst = cache + "/o/d.jpg";
        try (var o = new FileOutputStream(src)) {
            Bitmap.createBitmap(400, 200, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.JPEG, 90, o);
        }
        var size = new BitmapFactory.Options();
        size.inJustDecodeBounds = true;
        // The source is 400x200. Orientations 6 and 8 each swap the sides: with minWidth 100 the
        // output is 50x100, and with 0 it stays full size at 200x400.
        for (Object[] c : new Object[][]{{"6", 100, "50x100"}, {"8", 100, "50x100"}, {"6", 0, "200x400"}}) {
            // EXIF is rewritten in place each round, so the source pixels stay the same.
            var exif = new ExifInterface(src);
            exif.setAttribute("Orientation", (String) c[0]);
            exif.saveAttributes();
            assertEquals(dst, compress(src, c[1]));
            BitmapFactory.decodeFile(dst, size);
            assertEquals(c[2], size.outWidth + "x" + size.outHeight);
        }
        // A JPEG file starts with the bytes FF D8.
        assertArrayEquals(new byte[]{-1, -40}, Arrays.copyOf(Files.readAllBytes(Paths.get(dst)), 2));
        // An empty source path, or a minWidth sent as a string, returns null instead of a path.
        assertNull(compress("", 100));
        assertNull(compress(src, "100"));
    }

    @Test
    public void rsaEncrypt() throws Exception {
        // The two CJK characters take 6 bytes in UTF-8, so the text is 245 bytes; the call below
        // with one more byte fails, which pins this length as the largest that encrypts.
        String text = "到账" + "a".repeat(239);
        // The key is read as Base64 text with the MIME decoder, which skips line breaks.
        byte[] key = Base64.getMimeDecoder().decode(getClass().getResourceAsStream("/rsa_private_key.b64").readAllBytes());
        var rsa = Cipher.getInstance("RSA/ECB/PKCS1Padding");
        rsa.init(Cipher.DECRYPT_MODE, KeyFactory.getInstance("RSA").generatePrivate(new PKCS8EncodedKeySpec(key)));
        Object sent = d.call("lsyChannel", "rsaEncryptChannel", text);
        // The Base64 reply decrypts with PKCS#1 padding under the private key, which shows that
        // the plugin encrypted with the matching public key.
        assertEquals(text, new String(rsa.doFinal(Base64.getDecoder().decode((String) sent)), "UTF-8"));
        // DartSide returns errors as strings of the form "error CODE: message".
        assertTrue(d.call("lsyChannel", "rsaEncryptChannel", text + "a").toString().startsWith("error RSA_ERROR: "));
    }

    @Test
    public void testNotification() {
        assertNull(d.call("lsyChannel", "testNotification", null));
        var n = shadowOf(app.getSystemService(NotificationManager.class)).getAllNotifications().get(0);
        // Checks the channel, title and small icon; the icon id is a literal, so the next line
        // ties it to ic_notification and fails if the id changes.
        assertEquals(CH + " 到账通 2131165280", n.getChannelId() + " " + n.extras.get(Notification.EXTRA_TITLE) + " " + n.getSmallIcon().getResId());
        assertEquals("ic_notification", app.getResources().getResourceEntryName(2131165280));
    }

    /**
     * One signature built from hex bytes; a null hex yields no signing info at all.
     */
    static SigningInfo signer(String hex) {
        if (hex == null) return null;
        var s = new SigningInfo();
        shadowOf(s).setSignatures(new Signature[]{new Signature(hex)});
        return s;
    }

    // Android's answer for a signed archive (Robolectric reads no certificates)
    void archive(String path, String signer, String current) {
        // Package name and version come from the real archive in target.
        var info = pm.getPackageArchiveInfo("target/lsy-res.apk", 0);
        info.signingInfo = signer(signer);
        shadowOf(pm).setPackageArchiveInfo(path, info);
        // Replaces the installed app's own signing info, which validateApk compares the archive
        // against.
        shadowOf(pm).getInternalMutablePackageInfo("com.yf.lsy").signingInfo = signer(current);
    }

    String copyApk(String path) throws IOException {
        new File(path).getParentFile().mkdirs();
        Files.copy(Paths.get("target/lsy-res.apk"), Paths.get(path), StandardCopyOption.REPLACE_EXISTING);
        return path;
    }

    List<?> validate(String path, int code, String name) {
        var v = (Map<?, ?>) d.call(APK, "validateApk", Map.of("path", path, "versionCode", code, "versionName", name));
        return Arrays.stream(KEYS.split(" ")).map(v::get).toList();
    }

    @Test
    public void validateApk() throws Exception {
        String apk = copyApk(cache + "/u.apk"), h = "a12871fee210fb8619291eaea194581cbd2531e4b23759d225f6806923f63222";
        // Until archive info is registered for the path, the file reads as invalid.
        assertEquals(DEFAULTS, validate(apk, 0, ""));
        archive(apk, "0102", "0102");
        // Same signer on both sides: the two hashes are equal and every check passes; the archive
        // reports versionCode 0 and an empty versionName.
        assertEquals(List.of(true, "com.yf.lsy", 0, "", h, h, true, true, true, true), validate(apk, 0, ""));
        archive(apk, "0102", "03");
        // A different current signer, with version 7 and "1" requested: only the package still
        // matches.
        assertEquals(List.of(true, "com.yf.lsy", 0, "", h, "084fed08b978af4d7d196a7446a86b58009e636b611db16211b65a9aadff29c5",
                true, false, false, false), validate(apk, 7, "1"));
        archive(apk, null, null);
        // With no signatures both hashes are empty, yet signatureMatches stays false.
        assertEquals(List.of(true, "com.yf.lsy", 0, "", "", "", true, true, true, false), validate(apk, 0, ""));
        // Each path is rejected even with archive info registered: a file in the files dir, a
        // cache path climbing out through "..", a sibling dir whose name starts with the cache
        // path, a missing file, and the cache dir itself.
        for (String p : new String[]{copyApk(d.activity.getFilesDir() + "/u.apk"), cache + "/../files/u.apk",
                copyApk(cache + "2/u.apk"), cache + "/none.apk", cache}) {
            archive(p, "0102", "0102");
            // The path is the failure message, so a failure names its case.
            assertEquals(p, DEFAULTS, validate(p, 0, ""));
        }
    }

    Object install(String path) {
        return d.call(APK, "installApk", Map.of("path", path));
    }

    @Test
    public void installApk() throws Exception {
        String apk = copyApk(cache + "/u.apk");
        // Without the install permission, installApk reports permissionDenied.
        assertEquals("false permissionDenied", d.call(APK, "canInstallPackages", null) + " " + install(apk));
        shadowOf(pm).setCanRequestPackageInstalls(true);
        // With it, a missing file gives fileNotFound.
        assertEquals("true fileNotFound", d.call(APK, "canInstallPackages", null) + " " + install(cache + "/none.apk"));
        assertEquals("started", install(apk));
        var i = shadowOf(app).getNextStartedActivity();
        // The archive is shared through the FileProvider under its cache path, with the
        // package-archive MIME type.
        assertEquals("content://com.yf.lsy.FileProvider/cache/u.apk application/vnd.android.package-archive 268435457",
                i.getDataString() + " " + i.getType() + " " + i.getFlags());
        // With activity checks on and nothing registered to handle the install intent, the call
        // reports noInstaller.
        shadowOf(app).checkActivities(true);
        assertEquals("noInstaller", install(apk));
    }
}
