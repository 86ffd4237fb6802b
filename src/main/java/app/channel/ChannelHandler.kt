/*
 * Serves as several Flutter channel endpoints at once: message handler, reply receiver, method
 * handler, view matcher and payload mapper. Only onMessage and reply depend on kind; focus
 * matching, the identity mapping and the compress method behave the same for every instance.
 * Message handlers wrap their outcome in a list, with one element on success and a code, message
 * and details triple on failure. That is the shape the reply branches test with a size greater
 * than one.
 */
package app.channel

import android.util.Log
import android.view.View
import android.webkit.WebViewClient
import core.Payload
import core.PayloadMapper
import errors.ErrorLogger
import lookup.ValueResolver
import io.flutter.plugin.common.BasicMessageChannel
import io.flutter.plugin.common.MethodCall
import io.flutter.plugin.common.MethodChannel
import app.plugin.bridge.MainFlutterPlugin
import views.ViewMatcher

/**
 * Which member applies depends on kind. For onMessage, 6 is the flag setter and any other
 * value is a single-string lookup. For reply, 0 to 4 and the rest map to the
 * WebViewClient callbacks named in their error texts.
 */
class ChannelHandler(@JvmField val kind: Int) : BasicMessageChannel.Reply<Any?>, BasicMessageChannel.MessageHandler<Any?>, PayloadMapper, ViewMatcher, MethodChannel.MethodCallHandler {

    /**
     * The second argument is discarded, so callers that pass a target still get a handler built
     * from kind alone.
     */
    constructor(kind: Int, ignored: Any?) : this(kind)

    override fun matches(view: View): Boolean {
        // Matches only the view that currently holds focus.
        return view.hasFocus()
    }

    override fun onMessage(message: Any?, reply: BasicMessageChannel.Reply<Any?>) {
        when (kind) {
            6 -> {
                // Expects a list holding the WebViewClient and the boolean to return from
                // shouldOverrideUrlLoading.
                val args = message as List<Any?>
                val client = args[0] as WebViewClient
                val returnBoolArg = args[1] as Boolean
                val result = runCatching {
                    // Only BridgeWebViewClient has the setting; any other client raises an
                    // IllegalStateException, which getOrElse encodes as an error triple.
                    if (client is BridgeWebViewClient) {
                        client.returnValueForShouldOverrideUrlLoading = returnBoolArg
                    } else {
                        val msg = "This WebViewClient doesn't support setting the " +
                            "returnValueForShouldOverrideUrlLoading."
                        throw IllegalStateException(msg)
                    }
                    // A single null element marks success with no value.
                    listOf(null)
                }.getOrElse { ex ->
                    if (ex is ChannelException) {
                        listOf(ex.code, ex.errorMessage, ex.details)
                    } else {
                        listOf(
                            ex::class.java.simpleName,
                            ex.toString(),
                            "Cause: " + ex.cause + ", Stacktrace: " +
                                Log.getStackTraceString(ex)
                        )
                    }
                }
                reply.reply(result)
            }

            else -> {
                val args = message as List<Any?>
                // Expects a list whose first element is the string key. The result of
                // ValueResolver.resolve becomes the single success element, and anything it throws
                // is encoded the same way as the kind 6 errors.
                val strArg = args[0] as String
                val result = runCatching {
                    listOf(ValueResolver.resolve(strArg))
                }.getOrElse { ex ->
                    if (ex is ChannelException) {
                        listOf(ex.code, ex.errorMessage, ex.details)
                    } else {
                        listOf(
                            ex::class.java.simpleName,
                            ex.toString(),
                            "Cause: " + ex.cause + ", Stacktrace: " +
                                Log.getStackTraceString(ex)
                        )
                    }
                }
                reply.reply(result)
            }
        }
    }

    // Replies to WebViewClient callbacks; an error reply is turned into a failure that is not used further.
    override fun reply(message: Any?) {
        // Kinds 0 to 4 and every other value share the same steps, and only the channel named in
        // the error text differs. A list of at most one element is a success that needs no action.
        when (kind) {
            0 -> {
                if (message is List<*>) {
                    if (message.size > 1) {
                        Result.failure<Unit>(ChannelException(message[0] as String, message[1] as String, message[2] as String?))
                    }
                } else {
                    // A reply that is not a list, such as null, means no Dart handler answered on
                    // that channel.
                    ErrorLogger.createError(
                        "channel-error",
                        "Unable to establish connection on channel: 'dev.flutter.pigeon.webview_flutter_android.WebViewClient.onPageFinished'.",
                        ""
                    )
                }
            }

            1 -> {
                if (message is List<*>) {
                    if (message.size > 1) {
                        Result.failure<Unit>(ChannelException(message[0] as String, message[1] as String, message[2] as String?))
                    }
                } else {
                    ErrorLogger.createError(
                        "channel-error",
                        "Unable to establish connection on channel: 'dev.flutter.pigeon.webview_flutter_android.WebViewClient.onReceivedHttpAuthRequest'.",
                        ""
                    )
                }
            }

            2 -> {
                if (message is List<*>) {
                    if (message.size > 1) {
                        Result.failure<Unit>(ChannelException(message[0] as String, message[1] as String, message[2] as String?))
                    }
                } else {
                    ErrorLogger.createError(
                        "channel-error",
                        "Unable to establish connection on channel: 'dev.flutter.pigeon.webview_flutter_android.WebViewClient.onFormResubmission'.",
                        ""
                    )
                }
            }

            3 -> {
                if (message is List<*>) {
                    if (message.size > 1) {
                        Result.failure<Unit>(ChannelException(message[0] as String, message[1] as String, message[2] as String?))
                    }
                } else {
                    ErrorLogger.createError(
                        "channel-error",
                        "Unable to establish connection on channel: 'dev.flutter.pigeon.webview_flutter_android.WebViewClient.onReceivedSslError'.",
                        ""
                    )
                }
            }

            4 -> {
                if (message is List<*>) {
                    if (message.size > 1) {
                        Result.failure<Unit>(ChannelException(message[0] as String, message[1] as String, message[2] as String?))
                    }
                } else {
                    ErrorLogger.createError(
                        "channel-error",
                        "Unable to establish connection on channel: 'dev.flutter.pigeon.webview_flutter_android.WebViewClient.onScaleChanged'.",
                        ""
                    )
                }
            }

            else -> {
                // Every kind other than 0 to 4, including negative values, lands in this branch.
                if (message is List<*>) {
                    if (message.size > 1) {
                        Result.failure<Unit>(ChannelException(message[0] as String, message[1] as String, message[2] as String?))
                    }
                } else {
                    ErrorLogger.createError(
                        "channel-error",
                        "Unable to establish connection on channel: 'dev.flutter.pigeon.webview_flutter_android.WebViewClient.doUpdateVisitedHistory'.",
                        ""
                    )
                }
            }
        }
    }

    override fun identity(value: Payload): Payload {
        // Returns the same Payload instance unchanged.
        return value
    }

    override fun onMethodCall(call: MethodCall, result: MethodChannel.Result) {
        // Only compress is handled; any other method name gets notImplemented.
        if (call.method == "compress") {
            try {
                val srcPath = (call.argument("srcPath") as String?) ?: ""
                val destPath = (call.argument("destPath") as String?) ?: ""
                // When not sent, quality defaults to 80 and minWidth to 0.
                val quality = (call.argument("quality") as Int?) ?: 80
                val minWidth = (call.argument("minWidth") as Int?) ?: 0
                // An empty path, including one that was not sent at all, returns null without
                // compressing.
                if (srcPath.isEmpty() || destPath.isEmpty()) {
                    result.success(null)
                } else {
                    MainFlutterPlugin.compressImage(quality, minWidth, srcPath, destPath)
                    // Returns destPath once compressImage returns normally. Any exception is also
                    // reported as a success with null, so Dart sees the same reply for a failure
                    // as for missing paths.
                    result.success(destPath)
                }
            } catch (e: Exception) {
                result.success(null)
            }
        } else {
            result.notImplemented()
        }
    }
}
