/*
 * Bridges Flutter method calls to native Android push, text-to-speech, encryption, notification
 * and permission features. One handler class serves two channels, and its `kind` value picks which
 * set of method names it answers. Both sets share the "lsy" SharedPreferences file, the
 * `PushManager.accountUnbound` flag and a lazily created `TtsManager.instance` singleton, which is
 * built under a lock on the `TtsManager` class. "registerPush" starts the push SDK, applies
 * settings and registers vendor pieces before the cloud register call, and "releasePush" and
 * "releaseChannel" undo that state. Most calls reply at once, but permission requests hand the
 * result to the host, which replies later.
 */
package app.plugin.bridge

import android.Manifest
import android.app.NotificationManager
import android.content.ComponentName
import android.content.ContentValues
import android.content.Context
import android.content.Intent
import android.content.pm.PackageManager
import android.net.Uri
import android.os.Build
import android.os.Environment
import android.os.PowerManager
import android.provider.MediaStore
import androidx.core.app.NotificationCompat
import androidx.core.content.ContextCompat
import app.tts.PlaybackState
import app.tts.TtsManager
import app.tts.TtsSettings
import crypto.RsaEncryption
import unbind.UnbindAccountCallback
import registration.PushRegisterCallback
import support.Singletons
import com.alibaba.sdk.android.push.noonesdk.PushServiceFactory
import com.xiaomi.push.service.PushChannel
import com.yf.lsy.MyMessageIntentService
import io.flutter.plugin.common.MethodCall
import io.flutter.plugin.common.MethodChannel
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale

/**
 * Wraps a host plugin that supplies the activity, a package check and permission requests; `kind`
 * 0 selects the push and speech methods, and any other value selects the permission and settings
 * methods.
 */
internal class PushMethodHandler(private val host: MainFlutterPlugin, private val kind: Int) : MethodChannel.MethodCallHandler {

    /**
     * Dispatches on `kind` and then on the method name; each branch replies once through `result`,
     * except the package-guarded branches that return early and send no reply.
     */
    override fun onMethodCall(call: MethodCall, result: MethodChannel.Result) {
        // In this branch a null or unknown method gets `result.error` with generic codes, while
        // the other branch answers the same cases with `notImplemented`.
        if (kind == 0) {
            // 推送与语音播报相关方法
            val method = call.method ?: run {
                result.error("error_code", "error_message", null)
                return
            }
            when (method) {
                "registerPush" -> {
                    // The push, speech and release methods below only run when the host reports
                    // its own package; otherwise they return before any reply.
                    if (!host.isOwnPackage()) {
                        return
                    }
                    // A null argument becomes an empty id, which skips the whole registration but
                    // still replies success.
                    val deviceId = call.arguments?.toString() ?: ""
                    val hasId = deviceId.isNotEmpty()
                    if (hasId) {
                        val push = Singletons.pushManager()
                        val ctx = host.activity

                        // Cleared before registering, so a `true` left by an earlier "releasePush"
                        // with no device id does not persist into the new session.
                        PushManager.accountUnbound = false

                        // 标记曾经开启过推送
                        try {
                            // Records that push was enabled at least once; a failure to write is
                            // ignored and registration goes on.
                            ctx.getSharedPreferences("lsy", 0).edit().putBoolean("push_ever_enabled", true).apply()
                        } catch (e: Exception) {
                        }

                        // Order matters here: the SDK is initialised before settings and vendor
                        // registration, and the cloud service gets its intent service and log
                        // level before `register`. Any exception skips the remaining steps, yet
                        // the call still replies success.
                        try {
                            PushManager.initPushSdk(ctx)
                            push.applyPushSettings(ctx)
                            PushManager.registerVendorPush(ctx)
                            PushManager.registerVendorChannel(ctx)
                            PushManager.registerVendorReceiver(ctx)

                            val cloudPushService = PushServiceFactory.getCloudPushService()
                            cloudPushService.setPushIntentService(MyMessageIntentService::class.java)
                            cloudPushService.setLogLevel(-1)

                            // The callback receives the service, the push manager, the context and
                            // the device id, so work after registration is done there, not in this
                            // method.
                            cloudPushService.register(ctx, PushRegisterCallback(cloudPushService, push, ctx, deviceId))
                        } catch (e: Exception) {
                            // 吞掉 SDK 初始化异常,注册流程跳过即可。
                        }
                    }
                    result.success(null)
                }
                "needsRestart" -> result.success(false)
                "speakChannel" -> {
                    if (!host.isOwnPackage()) {
                        return
                    }
                    // The lock makes the null check and the creation one step, so two callers
                    // cannot each build a `TtsManager`.
                    synchronized(TtsManager::class.java) {
                        if (TtsManager.instance == null) {
                            TtsManager.instance = TtsManager()
                        }
                    }
                    val manager = TtsManager.instance!!
                    val currentActivity = host.activity
                    // Uses `Any?.toString()`, so a null argument is spoken as the text "null".
                    val text = call.arguments.toString()
                    manager.speakText(currentActivity, text)
                    result.success(null)
                }
                "speedLevelChannel" -> {
                    if (!host.isOwnPackage()) {
                        return
                    }
                    // The level is stored as a string, and `commit` writes synchronously before
                    // the reply, unlike the `apply` used in "registerPush".
                    val level = call.arguments.toString()
                    val editor = host.activity.getSharedPreferences("lsy", 0).edit()
                        .putString("speedLevel", level)
                    editor.commit()
                    result.success(null)
                }
                "speakTokenChannel" -> {
                    if (!host.isOwnPackage()) {
                        return
                    }
                    val data = call.arguments.toString()
                    // Expects "id&&token"; for example "abc&&xyz" stores deviceId "abc" and
                    // speakToken "xyz". Text without "&&" saves nothing but still replies success,
                    // and any parts after the second are ignored.
                    if (data.contains("&&")) {
                        val parts = data.split("&&")
                        host.pendingPermission = parts[0]
                        val token = parts[1]
                        val prefs = host.activity.getSharedPreferences("lsy", 0)
                        val editor = prefs.edit()
                        editor.putString("deviceId", host.pendingPermission)
                        editor.putString("speakToken", token)
                        // Stamps the day the token was saved in yyyy-MM-dd form, using the
                        // device's default locale.
                        val sdf = SimpleDateFormat("yyyy-MM-dd", Locale.getDefault())
                        editor.putString("ali_token_date", sdf.format(Date()))
                        editor.commit()
                        synchronized(TtsManager::class.java) {
                            if (TtsManager.instance == null) {
                                TtsManager.instance = TtsManager()
                            }
                        }
                        val initial = TtsManager.instance!!
                        // Runs after `commit`, so the id, token and date are already written when
                        // initialisation starts.
                        initial.initialize(host.activity, ResultCallback())
                    }
                    result.success(null)
                }
                "rsaEncryptChannel" -> {
                    // Unlike its neighbours, this method has no package guard; an encryption
                    // exception is reported as "RSA_ERROR" with the exception's message.
                    try {
                        val arg = call.arguments.toString()
                        val encrypted = RsaEncryption.rsaEncrypt(arg)
                        result.success(encrypted)
                    } catch (e: Exception) {
                        result.error("RSA_ERROR", e.message, null)
                    }
                }
                "releasePush" -> {
                    if (!host.isOwnPackage()) {
                        return
                    }
                    val push = Singletons.pushManager()
                    val stateAction = PushStateAction(host)
                    // If the lookup throws, the id becomes an empty string, so the
                    // immediate-unbound path below is taken.
                    val deviceId = try {
                        PushServiceFactory.getCloudPushService().deviceId
                    } catch (e: Exception) {
                        ""
                    }

                    // With no device id (lookup failed or empty), the account is marked unbound
                    // and the state action runs at once. Otherwise the unbind is asynchronous and
                    // the action is passed to UnbindAccountCallback instead.
                    if (deviceId.isNullOrEmpty()) {
                        PushManager.accountUnbound = true
                        stateAction.invoke()
                    } else {
                        PushManager.accountUnbound = false
                        try {
                            PushServiceFactory.getCloudPushService().unbindAccount(UnbindAccountCallback(push, stateAction))
                        } catch (e: Exception) {
                        }
                    }
                    // Replies at once, without waiting for the unbind callback to finish.
                    result.success(null)
                }
                "releaseChannel" -> {
                    if (!host.isOwnPackage()) {
                        return
                    }
                    // The singleton is created if missing, so the reset below always has an
                    // instance to work on.
                    synchronized(TtsManager::class.java) {
                        if (TtsManager.instance == null) {
                            TtsManager.instance = TtsManager()
                        }
                    }
                    val manager = TtsManager.instance!!
                    // Drops queued and in-flight text and any retry, then removes the pending
                    // `refreshTimeout` so it cannot fire against the reset state.
                    manager.textQueue.clear()
                    manager.busy = false
                    manager.currentText = null
                    manager.retryText = null
                    manager.refreshPending = false
                    manager.mainHandler.removeCallbacks(manager.refreshTimeout)
                    // Engine teardown only happens when the engine was marked ready, and both
                    // flags are cleared first, so a second release skips this block.
                    if (TtsSettings.engineReady) {
                        TtsSettings.engineReady = false
                        TtsSettings.engineStarted = false

                        manager.ttsState.state = PlaybackState.idle
                        val audioPlayer = manager.ttsState
                        // Marks the player stopped and released and empties its pending buffers
                        // before the audio track is touched; a null track skips the flush, pause
                        // and stop calls.
                        audioPlayer.stopRequested = true
                        audioPlayer.pending.clear()
                        audioPlayer.released = true
                        audioPlayer.track?.apply {
                            flush()
                            pause()
                            stop()
                        }
                        manager.nuiEngine.tts_release()
                    }
                    // The wake lock is released whether or not the engine was running.
                    manager.releaseWakeLock()
                    result.success(null)
                }
                "testNotification" -> {
                    // 测试通知栏推送
                    val channelId = "lsy_push_channel"
                    // Uses the same channel id that "openNotificationSettings" opens, so a missing
                    // or blocked channel affects both.
                    val builder = NotificationCompat.Builder(host.activity, channelId)
                    builder.setSmallIcon(2131165280)
                    builder.setContentTitle("到账通")
                    builder.setContentText("通知检测：收款到账提醒功能正常")
                    builder.setPriority(NotificationCompat.PRIORITY_HIGH)
                    builder.setAutoCancel(true)
                    val notification = builder.build()
                    val notificationManager = host.activity.getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager
                    // The millisecond time cut to an `Int` gives each test its own id, so a second
                    // test adds a new notification instead of replacing the first.
                    val notificationId = System.currentTimeMillis().toInt()
                    notificationManager.notify(notificationId, notification)
                    result.success(null)
                }
                else -> {
                    result.error("error_code", "error_message", null)
                }
            }
        }
        else {
            // 权限与系统设置相关方法
            val method = call.method ?: run {
                // Null or unknown methods on this channel reply `notImplemented`.
                result.notImplemented()
                return
            }
            when (method) {
                "checkCamera" -> {
                    val permission = Manifest.permission.CAMERA
                    val grantResult = ContextCompat.checkSelfPermission(host.activity, permission)
                    // A permission check maps to "granted" or "denied"; the request methods below
                    // leave the reply to `host.requestPermission`.
                    result.success(if (grantResult == PackageManager.PERMISSION_GRANTED) "granted" else "denied")
                }
                "requestCamera" -> {
                    val permission = Manifest.permission.CAMERA
                    host.requestPermission(permission, result)
                }
                "checkNotification" -> {
                    val sdkInt = Build.VERSION.SDK_INT
                    // Before API 33 there is no runtime notification permission, so "granted" is
                    // returned without a check, and the same holds for "requestNotification".
                    if (sdkInt >= Build.VERSION_CODES.TIRAMISU) {
                        val permission = Manifest.permission.POST_NOTIFICATIONS
                        val grantResult = ContextCompat.checkSelfPermission(host.activity, permission)
                        result.success(if (grantResult == PackageManager.PERMISSION_GRANTED) "granted" else "denied")
                    } else {
                        result.success("granted")
                    }
                }
                "requestNotification" -> {
                    val sdkInt = Build.VERSION.SDK_INT
                    if (sdkInt >= Build.VERSION_CODES.TIRAMISU) {
                        val permission = Manifest.permission.POST_NOTIFICATIONS
                        host.requestPermission(permission, result)
                    } else {
                        result.success("granted")
                    }
                }
                "openSettings" -> {
                    // Opens this app's system details page; the reply is sent as soon as the
                    // activity is started.
                    val intent = Intent("android.settings.APPLICATION_DETAILS_SETTINGS")
                    val currentActivity = host.activity
                    val packageName = currentActivity.packageName
                    val uri = Uri.parse("package:$packageName")
                    intent.data = uri
                    currentActivity.startActivity(intent)
                    result.success(null)
                }
                "checkPhotos" -> {
                    val sdkInt = Build.VERSION.SDK_INT
                    // API 33 and later use the image-only media permission, and older versions use
                    // broad external storage read.
                    val permission = if (sdkInt >= Build.VERSION_CODES.TIRAMISU) "android.permission.READ_MEDIA_IMAGES" else "android.permission.READ_EXTERNAL_STORAGE"
                    val grantResult = ContextCompat.checkSelfPermission(host.activity, permission)
                    result.success(if (grantResult == PackageManager.PERMISSION_GRANTED) "granted" else "denied")
                }
                "requestPhotos" -> {
                    val sdkInt = Build.VERSION.SDK_INT
                    val permission = if (sdkInt >= Build.VERSION_CODES.TIRAMISU) "android.permission.READ_MEDIA_IMAGES" else "android.permission.READ_EXTERNAL_STORAGE"
                    host.requestPermission(permission, result)
                }
                "saveImageToGallery" -> {
                    val bytes: ByteArray? = call.argument<ByteArray>("bytes")
                    // A missing "bytes" argument replies `false` without touching the media store.
                    if (bytes == null) { result.success(false); return }
                    val ctx = host.activity
                    var ok = false
                    try {
                        val sdk = Build.VERSION.SDK_INT
                        // On Android 10 and later the row goes to Pictures and is flagged pending,
                        // so other apps do not see the file while it is written; older versions
                        // get only a name and MIME type.
                        val values = ContentValues().apply {
                            put(MediaStore.Images.Media.DISPLAY_NAME, "IMG_${System.currentTimeMillis()}.jpg")
                            put(MediaStore.Images.Media.MIME_TYPE, "image/jpeg")
                            if (sdk >= Build.VERSION_CODES.Q) {
                                put(MediaStore.Images.Media.RELATIVE_PATH, Environment.DIRECTORY_PICTURES)
                                put(MediaStore.Images.Media.IS_PENDING, 1)
                            }
                        }
                        val uri: Uri? = ctx.contentResolver.insert(
                            MediaStore.Images.Media.EXTERNAL_CONTENT_URI, values
                        )
                        if (uri != null) {
                            ctx.contentResolver.openOutputStream(uri)?.use { it.write(bytes) }
                            // Clearing `IS_PENDING` after the write publishes the finished image.
                            if (sdk >= Build.VERSION_CODES.Q) {
                                values.clear()
                                values.put(MediaStore.Images.Media.IS_PENDING, 0)
                                ctx.contentResolver.update(uri, values, null, null)
                            }
                            ok = true
                        }
                    } catch (e: Exception) {
                    }
                    // Any exception during insert, write or update leaves `ok` false.
                    result.success(ok)
                }
                "checkHeadsUp" -> {
                    val sdkInt = Build.VERSION.SDK_INT
                    // Below API 26 there are no notification channels, so heads-up is reported as
                    // "granted".
                    if (sdkInt >= Build.VERSION_CODES.O) {
                        val notificationManager = host.activity.getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager
                        var channel = PushChannel.find(notificationManager)
                        // Heads-up counts as on only when the channel exists and its importance is
                        // at least high; a missing channel gives "denied".
                        if (channel != null &&
                            channel.importance >= NotificationManager.IMPORTANCE_HIGH) {
                            result.success("granted")
                        } else {
                            result.success("denied")
                        }
                    } else {
                        result.success("granted")
                    }
                }
                "checkInstallPackages" -> {
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                        // From API 26 on, the per-app unknown-sources setting decides; earlier
                        // versions report `true`.
                        result.success(host.activity.packageManager.canRequestPackageInstalls())
                    } else {
                        result.success(true)
                    }
                }
                "openInstallSettings" -> {
                    val intent = Intent("android.settings.MANAGE_UNKNOWN_APP_SOURCES")
                    val currentActivity = host.activity
                    val packageName = currentActivity.packageName
                    val uri = Uri.parse("package:$packageName")
                    intent.data = uri
                    currentActivity.startActivity(intent)
                    result.success(null)
                }
                "checkIgnoreBattery" -> {
                    val ctx = host.activity
                    val pm = ctx.getSystemService(Context.POWER_SERVICE) as? PowerManager
                    // A null PowerManager counts as not ignoring, so the reply is "denied".
                    val ignoring = pm?.isIgnoringBatteryOptimizations(ctx.packageName) == true
                    result.success(if (ignoring) "granted" else "denied")
                }
                "requestIgnoreBattery" -> {
                    val ctx = host.activity
                    try {
                        val intent = Intent("android.settings.REQUEST_IGNORE_BATTERY_OPTIMIZATIONS")
                        intent.data = Uri.parse("package:" + ctx.packageName)
                        ctx.startActivity(intent)
                        // Replies "denied" right after starting the system prompt, since the
                        // user's choice is not observed here; if starting the activity throws, the
                        // reply is "permanentlyDenied".
                        result.success("denied")
                    } catch (e: Exception) {
                        result.success("permanentlyDenied")
                    }
                }
                "openAutoStartSettings" -> {
                    // Tries a vendor-specific auto-start management screen first; if that activity
                    // cannot be started, it falls back to this app's details page.
                    try {
                        val intent = Intent()
                        intent.component = ComponentName(
                            "com.miui.securitycenter",
                            "com.miui.permcenter.autostart.AutoStartManagementActivity"
                        )
                        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
                        host.activity.startActivity(intent)
                    } catch (e: Exception) {
                        val intent = Intent("android.settings.APPLICATION_DETAILS_SETTINGS")
                        intent.data = Uri.parse("package:" + host.activity.packageName)
                        host.activity.startActivity(intent)
                    }
                    result.success(null)
                }
                "checkNotificationChannel" -> {
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                        val notificationManager = host.activity.getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager
                        var channel = PushChannel.find(notificationManager)
                        // Three states: no channel gives "limited", a channel the user set to no
                        // importance gives "denied", and any other importance gives "granted".
                        if (channel == null) {
                            result.success("limited")
                        } else if (channel.importance == NotificationManager.IMPORTANCE_NONE) {
                            result.success("denied")
                        } else {
                            result.success("granted")
                        }
                    } else {
                        result.success("granted")
                    }
                }
                "openNotificationSettings" -> {
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                        // Opens the settings page for the "lsy_push_channel" channel; before API
                        // 26 it falls back to the app details page.
                        val intent = Intent("android.settings.CHANNEL_NOTIFICATION_SETTINGS")
                        intent.putExtra("android.provider.extra.APP_PACKAGE", host.activity.packageName)
                        intent.putExtra("android.provider.extra.CHANNEL_ID", "lsy_push_channel")
                        host.activity.startActivity(intent)
                    } else {
                        val intent = Intent("android.settings.APPLICATION_DETAILS_SETTINGS")
                        intent.data = Uri.parse("package:" + host.activity.packageName)
                        host.activity.startActivity(intent)
                    }
                    result.success(null)
                }
                "openAppNotificationSettings" -> {
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                        // Opens the app-wide notification settings instead of one channel; older
                        // versions again fall back to the app details page.
                        val intent = Intent("android.settings.APP_NOTIFICATION_SETTINGS")
                        intent.putExtra("android.provider.extra.APP_PACKAGE", host.activity.packageName)
                        host.activity.startActivity(intent)
                    } else {
                        val intent = Intent("android.settings.APPLICATION_DETAILS_SETTINGS")
                        intent.data = Uri.parse("package:" + host.activity.packageName)
                        host.activity.startActivity(intent)
                    }
                    result.success(null)
                }
                else -> {
                    result.notImplemented()
                }
            }
        }
    }
}
