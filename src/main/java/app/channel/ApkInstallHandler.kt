/*
 * Bridges Flutter channels to Android install checks and to a few callback adapters, with kind
 * choosing the reply branch. Every member casts target to the type its role needs, so one instance
 * serves only the role it was built for. Method calls expect target to be the MainActivity. They
 * validate a downloaded APK against the running app, report whether installs may be requested, and
 * launch the system installer. Each call is answered with result.success, carrying a map, a
 * boolean or a status string rather than an error.
 */
package app.channel

import android.content.ActivityNotFoundException
import android.content.Intent
import android.content.pm.PackageManager
import android.os.Build
import android.view.View
import androidx.core.content.FileProvider
import com.hihonor.push.sdk.BaseExtensionService
import com.hihonor.push.sdk.RemoteNotificationContent
import com.yf.lsy.MainActivity
import errors.ErrorLogger
import input.HandledCallback
import io.flutter.plugin.common.BasicMessageChannel
import io.flutter.plugin.common.MethodCall
import io.flutter.plugin.common.MethodChannel
import views.ViewMatcher
import java.io.File
import org.json.JSONException
import org.json.JSONObject

/**
 * kind picks the reply branch: 0 and 1 complete a callback held in a CallbackHolder, and any other
 * value reads a handled flag. target must fit the cast made by whichever method is called.
 */
class ApkInstallHandler(@JvmField val kind: Int, @JvmField val target: Any?) : BasicMessageChannel.Reply<Any?>, ViewMatcher, BaseExtensionService.IExtensionCallback, MethodChannel.MethodCallHandler {

    override fun onFinish(content: RemoteNotificationContent) {
        // Passes content on together with target cast to c_2; a target of any other type throws
        // ClassCastException.
        com.hihonor.push.sdk.c_2.a(target as com.hihonor.push.sdk.c_2, content)
    }

    override fun matches(view: View): Boolean {
        // target must be an array of classes; a view matches when it is an instance of any of
        // them, so an empty array matches nothing.
        val classes = target as Array<Class<*>>
        for (clazz in classes) {
            if (clazz.isInstance(view)) return true
        }
        return false
    }

    override fun reply(message: Any?) {
        when (kind) {
            0 -> {
                val callback = (target as CallbackHolder).callback
                // A list reply carries the outcome: more than one element is an error triple of
                // code, message and details. A shorter list, including an empty one, completes the
                // callback with success.
                if (message is List<*>) {
                    if (message.size > 1) {
                        ErrorLogger.deliverFailure(ChannelException(message[0] as String, message[1] as String, message[2] as String?), callback)
                    } else {
                        callback(Result.success(Unit))
                    }
                } else {
                    // A reply that is not a list, such as null, means no Dart handler answered, so
                    // the callback receives a channel-error instead.
                    ErrorLogger.deliverError(
                        "channel-error",
                        "Unable to establish connection on channel: 'dev.flutter.pigeon.webview_flutter_android.WebViewPoint.pigeon_newInstance'.",
                        "",
                        callback
                    )
                }
            }

            // Same steps as kind 0; only the channel named in the error text differs.
            1 -> {
                val callback = (target as CallbackHolder).callback
                if (message is List<*>) {
                    if (message.size > 1) {
                        ErrorLogger.deliverFailure(ChannelException(message[0] as String, message[1] as String, message[2] as String?), callback)
                    } else {
                        callback(Result.success(Unit))
                    }
                } else {
                    ErrorLogger.deliverError(
                        "channel-error",
                        "Unable to establish connection on channel: 'dev.flutter.pigeon.webview_flutter_android.X509Certificate.pigeon_newInstance'.",
                        "",
                        callback
                    )
                }
            }

            else -> {
                // Here target is another ApkInstallHandler whose own target holds the
                // HandledCallback to notify.
                val handler = target as ApkInstallHandler
                var handled = false
                // handled stays false for a null message, and also when getBoolean throws
                // JSONException, for instance because the key is missing or its value is not a
                // boolean.
                if (message != null) {
                    try {
                        handled = (message as JSONObject).getBoolean("handled")
                    } catch (e: JSONException) {
                    }
                }
                (handler.target as HandledCallback).onHandled(handled)
            }
        }
    }

    override fun onMethodCall(call: MethodCall, result: MethodChannel.Result) {
        // Every method branch needs target to be MainActivity; the cast runs before the method
        // name is checked, so a wrong target fails even for unknown methods.
        val mainActivity = target as MainActivity
        when (call.method) {
            "validateApk" -> {
                val path = (call.argument("path") as String?) ?: ""
                // Accepting any Number lets the version code arrive as either Integer or Long; a
                // missing value becomes -1, and a missing path or name becomes "".
                val expectedVersionCode = ((call.argument("versionCode") as Number?) ?: -1).toInt()
                val expectedVersionName = (call.argument("versionName") as String?) ?: ""
                // These defaults are what the caller receives whenever the file is rejected,
                // cannot be parsed or any step throws, so the reply always has these ten keys.
                val validation = mutableMapOf<String, Any?>(
                    "valid" to false,
                    "packageName" to "",
                    "versionCode" to -1,
                    "versionName" to "",
                    "signatureSha256" to "",
                    "currentSignatureSha256" to "",
                    "packageMatches" to false,
                    "versionCodeMatches" to false,
                    "versionNameMatches" to false,
                    "signatureMatches" to false
                )
                // Only paths for which isInsideCacheDir is true and that name a regular file are
                // read.
                if (mainActivity.isInsideCacheDir(path) && File(path).isFile) {
                    try {
                        // Signing certificates are requested from API 28 on and legacy signatures
                        // before that. The same flags serve the archive and the installed app, so
                        // both hashes come from the same kind of data.
                        val flags = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
                            PackageManager.GET_SIGNING_CERTIFICATES
                        } else {
                            @Suppress("DEPRECATION")
                            PackageManager.GET_SIGNATURES
                        }
                        // getPackageArchiveInfo returns null for a file it cannot parse, which
                        // leaves valid false.
                        val info = mainActivity.packageManager.getPackageArchiveInfo(path, flags)
                        if (info != null) {
                            val versionCode = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
                                // toInt keeps only the low 32 bits of the long code, so a
                                // longVersionCode of (1 shl 32) + 5 reports 5.
                                info.longVersionCode.toInt()
                            } else {
                                @Suppress("DEPRECATION")
                                info.versionCode
                            }
                            val signatureSha256 = MainActivity.signatureHash(info)
                            // Reads the running app's own package info so its signer can be
                            // compared with the archive's.
                            val currentInfo = mainActivity.packageManager.getPackageInfo(
                                mainActivity.packageName,
                                flags
                            )
                            val currentSignatureSha256 = MainActivity.signatureHash(currentInfo)
                            // valid only says the archive was parsed; whether it belongs to this
                            // app is shown by the four match flags.
                            validation["valid"] = true
                            validation["packageName"] = info.packageName
                            validation["versionCode"] = versionCode
                            validation["versionName"] = info.versionName ?: ""
                            validation["signatureSha256"] = signatureSha256
                            validation["currentSignatureSha256"] = currentSignatureSha256
                            validation["packageMatches"] = info.packageName == mainActivity.packageName
                            validation["versionCodeMatches"] = versionCode == expectedVersionCode
                            validation["versionNameMatches"] = (info.versionName ?: "") == expectedVersionName
                            // An empty hash never matches, so two missing signatures do not count
                            // as the same signer.
                            validation["signatureMatches"] = signatureSha256.isNotEmpty() &&
                                signatureSha256 == currentSignatureSha256
                        }
                    } catch (_: Exception) {
                    }
                }
                result.success(validation)
            }

            "canInstallPackages" -> {
                // Before API 26 there is no per-app install permission to query, so true is
                // reported.
                val allowed = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                    mainActivity.packageManager.canRequestPackageInstalls()
                } else {
                    true
                }
                result.success(allowed)
            }

            "installApk" -> {
                val path = (call.argument("path") as String?) ?: ""
                // The checks run in order: permission comes first, so it is reported even when the
                // file is also absent; then the path is checked, then the launch is tried.
                val status = when {
                    Build.VERSION.SDK_INT >= Build.VERSION_CODES.O &&
                        !mainActivity.packageManager.canRequestPackageInstalls() -> "permissionDenied"
                    !mainActivity.isInsideCacheDir(path) ||
                        !File(path).isFile -> "fileNotFound"
                    else -> try {
                        val apkFile = File(path)
                        // The authority is the package name plus .FileProvider and must match the
                        // declared provider. A file outside the provider's configured paths makes
                        // getUriForFile throw, and that ends as "error".
                        val uri = FileProvider.getUriForFile(
                            mainActivity,
                            "${mainActivity.packageName}.FileProvider",
                            apkFile
                        )
                        Intent(Intent.ACTION_VIEW).apply {
                            setDataAndType(uri, "application/vnd.android.package-archive")
                            // The installer reads the APK through the content URI and so needs
                            // this read grant; NEW_TASK allows the launch from a non-activity
                            // context flag set.
                            addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION)
                            addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
                            mainActivity.startActivity(this)
                        }
                        "started"
                    } catch (_: ActivityNotFoundException) {
                        "noInstaller"
                    } catch (_: Exception) {
                        "error"
                    }
                }
                // status is sent as a success in every case; "started" only means the installer
                // screen was opened, not that installation finished.
                result.success(status)
            }

            else -> result.notImplemented()
        }
    }
}
