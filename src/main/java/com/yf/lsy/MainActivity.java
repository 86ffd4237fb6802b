/*
 * Hosts the Flutter-facing activity and adds three helpers. One hashes the app's signing
 * certificate. One tests whether a path lies within the cache directory. One completes a pending
 * MainFlutterPlugin permission request from the system's permission callback, clearing the shared
 * pendingResult so it is answered at most once.
 */
package com.yf.lsy;

import channel.ReplyCallback;

import app.channel.ApkInstallHandler;
import app.plugin.bridge.MainFlutterPlugin;
import app.plugin.bridge.WeChatPlugin;

import collections.Joiner;

import kotlin.jvm.internal.Intrinsics;

import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.pm.Signature;
import android.content.pm.SigningInfo;
import android.os.Build;

import androidx.core.app.ActivityCompat;

import io.flutter.embedding.android.FlutterActivity;
import io.flutter.embedding.engine.FlutterEngine;
import io.flutter.plugin.common.MethodChannel;

import java.io.File;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;

public final class MainActivity extends FlutterActivity {
    public static final int defaultFlag = 0;

    /**
     * Registers the app's plugins on the engine, MainFlutterPlugin with this activity as its host,
     * and answers com.yf.lsy/apk_install through ApkInstallHandler.
     */
    @Override
    public void configureFlutterEngine(FlutterEngine flutterEngine) {
        MainFlutterPlugin plugin = new MainFlutterPlugin();
        plugin.activity = this;
        flutterEngine.getPlugins().add(plugin);
        flutterEngine.getPlugins().add(new WeChatPlugin());
        new MethodChannel(flutterEngine.getDartExecutor(), "com.yf.lsy/apk_install").setMethodCallHandler(new ApkInstallHandler(0, this));
    }

    /**
     * Returns the SHA-256 digest of the first signer's certificate bytes, joined with an empty
     * separator by Joiner using a ReplyCallback(6). It returns an empty string when packageInfo is
     * null or no signature is present.
     */
    public static String signatureHash(PackageInfo packageInfo) throws NoSuchAlgorithmException {
        Signature signature = null;
        if (packageInfo != null) {
            // API 28 and later read signers from signingInfo, while older releases read the
            // signatures array. Only the first entry is hashed in either case.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
                SigningInfo signingInfo = packageInfo.signingInfo;
                if (signingInfo != null) {
                    Signature[] signers = signingInfo.getApkContentsSigners();
                    if (signers != null && signers.length != 0) {
                        signature = signers[0];
                    }
                }
            } else {
                Signature[] signatures = packageInfo.signatures;
                if (signatures != null && signatures.length != 0) {
                    signature = signatures[0];
                }
            }
            if (signature != null) {
                MessageDigest digest = MessageDigest.getInstance("SHA-256");
                byte[] digested = digest.digest(signature.toByteArray());
                Intrinsics.checkNotNull(digested);
                return Joiner.join(digested, "", new ReplyCallback(6), 30);
            }
        }
        return "";
    }

    /**
     * Both paths are made canonical first, so ".." segments and symbolic links are resolved before
     * comparing, and "cache/../files/a" counts as outside. An exact match with the cache directory
     * itself returns true.
     */
    public final boolean isInsideCacheDir(String target) {
        boolean inside = false;
        try {
            File canonicalFile = new File(target).getCanonicalFile();
            File cacheDir = getCacheDir().getCanonicalFile();
            if (Intrinsics.areEqual(canonicalFile.getPath(), cacheDir.getPath())) {
                return true;
            }
            String targetPath = canonicalFile.getPath();
            Intrinsics.checkNotNullExpressionValue(targetPath, "getPath(...)");
            // The trailing separator keeps a sibling directory from matching. With a cache at
            // /x/cache, the path /x/cache/a passes, but /x/cache2/a fails the prefix test.
            String cacheDirPath = cacheDir.getPath() + File.separator;
            return targetPath.startsWith(cacheDirPath);
        } catch (Exception ignored) {
            // 任何异常都视为不在缓存目录内
        }
        // Reached only when an exception was thrown, and it returns false.
        return inside;
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        Intrinsics.checkNotNullParameter(permissions, "permissions");
        Intrinsics.checkNotNullParameter(grantResults, "grantResults");
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        // Only request code 9527 is handled. Other codes leave pendingResult untouched.
        if (requestCode == MainFlutterPlugin.PERMISSION_REQUEST_CODE) {
            MethodChannel.Result result = MainFlutterPlugin.pendingResult;
            if (result != null) {
                // The shared result is cleared before replying, so a repeated callback cannot
                // answer the same request twice.
                MainFlutterPlugin.pendingResult = null;
                String firstPermission = permissions.length == 0 ? null : permissions[0];
                if (firstPermission == null) {
                    firstPermission = "";
                }
                // Only the first permission is considered; an empty results array counts as not
                // granted.
                boolean granted = grantResults.length != 0
                        && grantResults[0] == PackageManager.PERMISSION_GRANTED;
                if (granted) {
                    result.success("granted");
                } else {
                    // Reports "denied" when shouldShowRequestPermissionRationale returns true
                    // for the first permission, otherwise "permanentlyDenied". An empty string is
                    // passed when no permission name was given.
                    result.success(ActivityCompat.shouldShowRequestPermissionRationale(this, firstPermission) ? "denied" : "permanentlyDenied");
                }
            }
        }
    }
}
