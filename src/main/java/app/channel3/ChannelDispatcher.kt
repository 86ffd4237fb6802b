/*
 * Routes many unrelated callback interfaces through one class whose integer kind and untyped
 * target decide what each call does. Nearly every override casts target to the one type that
 * interface needs and forwards to it, so an instance only works for the interfaces that match how
 * it was built. These cover push switching, Flutter accessibility, cursor and localization
 * channels, cascading menu hover, emoji editing, binary messaging, flows and WebView boundary
 * objects. The push path chains instances: a kind 6 or 8 success posts to /push-switch through a
 * kind 23 or 24 wrapper. That wrapper forwards its result to a kind 5 or 7 instance, which reaches
 * the PushRequest callback.
 */
@file:Suppress("INVISIBLE_MEMBER", "INVISIBLE_REFERENCE", "UNCHECKED_CAST")

package app.channel3

import io.flutter.plugin.common.BasicMessageChannel
import io.flutter.plugin.common.BinaryMessenger
import io.flutter.plugin.common.BinaryMessenger.BinaryMessageHandler
import io.flutter.plugin.common.BinaryMessenger.BinaryReply
import io.flutter.plugin.common.BinaryMessenger.TaskQueue
import io.flutter.plugin.common.BinaryMessenger.TaskQueueOptions
import io.flutter.plugin.common.MethodCall
import io.flutter.plugin.common.MethodChannel
import io.flutter.plugin.common.StandardMethodCodec
import android.graphics.Bitmap
import android.graphics.ImageDecoder
import android.os.Build
import android.os.SystemClock
import android.text.method.KeyListener
import android.text.method.NumberKeyListener
import android.view.MenuItem
import android.view.accessibility.AccessibilityEvent

import callbacks.CallbackHolder
import com.alibaba.sdk.android.push.CommonCallback
import com.alibaba.sdk.android.push.agoo.AgooChannel
import decoder.HeaderListener
import delegates.DelegateHolder
import emoji.EmojiEditHelper
import emojicore.EmojiRegistry
import emojitext.EmojiAwareKeyListener
import emojitext.EmojiWatcher
import engine.EngineMessenger
import image.DecodeOptions

import java.io.IOException
import java.nio.ByteBuffer
import java.util.HashMap
import java.util.LinkedHashMap
import java.util.concurrent.ConcurrentHashMap

import kotlin.coroutines.coroutineContext
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.FlowCollector
import kotlinx.coroutines.flow.internal.SafeCollector

import menu.CascadingPopup
import menu.MenuCallback
import menu.MenuEntry
import menu.MenuTree
import menu.ShowingMenuInfo
import menu.SubMenuTree
import methodcall.SystemChannel

import org.chromium.support_lib_boundary.StaticsBoundaryInterface
import org.chromium.support_lib_boundary.WebViewProviderFactoryBoundaryInterface
import org.chromium.support_lib_boundary.WebkitToCompatConverterBoundaryInterface
import org.chromium.support_lib_boundary.util.BoundaryInterfaceReflectionUtil
import org.json.JSONException
import org.json.JSONObject

import push.task.PushException
import push.task.PushRequest
import request.HttpPostTask
import request.RequestHelper
import server.ServerHost
import tasks.TaskRunnable
import androidx.core.util.Preconditions
import widget.ActionPresenter
import widget.CompatEditText
import widget.ItemHoverListener
import widget.PositionListener

/**
 * kind is read only by onFailed, onSuccess and onMethodCall; every other method assumes target
 * already holds the type it casts to. A mismatched target fails with ClassCastException at the
 * first call.
 */
class ChannelDispatcher(
    @JvmField val kind: Int,
    @JvmField var target: kotlin.Any?
) : WebkitProviderFactory, Flow<Any?>, CommonCallback, ItemHoverListener, MenuCallback, PositionListener,
    BinaryMessenger, BasicMessageChannel.MessageHandler<Any?>, MethodChannel.MethodCallHandler {

    companion object {
        /**
         * Returns true for 48 through 57 and for 35 and 42, so 50 gives true and 43 gives false.
         */
        fun isDialKey(keyCode: Int): Boolean = ((keyCode in 48..57) || (keyCode == 35) || (keyCode == 42))
    }

    /**
     * client and startTime are not stored; only callback becomes target, so a kind 23 or 24
     * wrapper simply forwards results to that callback.
     */
    constructor(client: RequestHelper, startTime: Long, callback: CommonCallback, kind: Int) : this(kind, callback)

    constructor(kind: Int) : this(kind, null) {
        // Only kinds 22 and 25 get a map as target; any other kind keeps target null.
        when (kind) {
            22 -> target = ConcurrentHashMap<Any, Any>()
            // The true flag makes the map access-ordered, so iteration runs from least to most
            // recently accessed entry; capacity 0 with load factor 0.75 lets it grow on first
            // insert.
            25 -> target = LinkedHashMap<Any?, Any?>(0, 0.75f, true)
            else -> {}
        }
    }

    constructor(editText: CompatEditText) : this(12, EmojiEditHelper(editText))

    /**
     * target stays null for kind 27; the keyboard channel handler wraps this instance in a
     * DelegateHolder rather than using it directly.
     */
    constructor(messenger: BinaryMessenger) : this(27, null) {
        val handler = DelegateHolder(this)
        MethodChannel(messenger, "flutter/keyboard", StandardMethodCodec.INSTANCE, null).setMethodCallHandler(handler)
    }

    /**
     * The suspend block is kept as target and run by collect each time the flow is collected.
     */
    constructor(block: suspend (FlowCollector<Any?>) -> Unit) : this(2, block)

    override fun onCloseMenu(menu: MenuTree, allMenusAreClosing: Boolean) {
        // When a submenu closes, its whole parent tree is closed first with false, and only then
        // is the presenter's callback told about the submenu.
        if (menu is SubMenuTree) {
            menu.parentMenu.getRootMenu().close(false)
        }
        val callback = (target as ActionPresenter).callback
        if (callback != null) {
            callback.onCloseMenu(menu, allMenusAreClosing)
        }
    }

    // Accessibility messages sent from the Flutter side.
    override fun onMessage(message: Any?, reply: BasicMessageChannel.Reply<Any?>) {
        // The early return and the final reply mean each message gets exactly one null reply,
        // whether or not its type is handled.
        val holder = target as CallbackHolder
        if (holder.handler == null) {
            reply.reply(null)
            return
        }
        // tooltip and announce read their text from the nested data map, while tap, focus and
        // longPress read nodeId from the top-level map.
        val map = message as HashMap<*, *>
        val type = map["type"] as String
        val data = map["data"] as HashMap<*, *>?
        when (type) {
            "tooltip" -> {
                val text = data!!["message"] as String?
                if (text != null) {
                    val bridge = (holder.handler as io.flutter.view.c_2).a as io.flutter.view.i
                    // Tooltips are sent as a window-state-changed event only below API 28; from
                    // API 28 on, a tooltip message does nothing here except the reply.
                    if (Build.VERSION.SDK_INT < Build.VERSION_CODES.P) {
                        val event = bridge.e(0, AccessibilityEvent.TYPE_WINDOW_STATE_CHANGED)
                        event.text.add(text)
                        bridge.i(event)
                    }
                }
            }
            "announce" -> {
                val text = data!!["message"] as String?
                if (text != null) {
                    ((holder.handler as io.flutter.view.c_2).a as io.flutter.view.i).a.announceForAccessibility(text)
                }
            }
            "tap" -> {
                // A missing nodeId skips the event but still reaches the final reply.
                val nodeId = map["nodeId"] as Int?
                if (nodeId != null) {
                    val handler = holder.handler as io.flutter.view.c_2
                    (handler.a as io.flutter.view.i).h(nodeId, AccessibilityEvent.TYPE_VIEW_CLICKED)
                }
            }
            "focus" -> {
                val nodeId = map["nodeId"] as Int?
                if (nodeId != null) {
                    val handler = holder.handler as io.flutter.view.c_2
                    (handler.a as io.flutter.view.i).h(nodeId, AccessibilityEvent.TYPE_VIEW_FOCUSED)
                }
            }
            "longPress" -> {
                val nodeId = map["nodeId"] as Int?
                if (nodeId != null) {
                    val handler = holder.handler as io.flutter.view.c_2
                    (handler.a as io.flutter.view.i)
                        .h(nodeId, AccessibilityEvent.TYPE_VIEW_LONG_CLICKED)
                }
            }
            else -> {}
        }
        reply.reply(null)
    }

    // Runs the flow block against a safe collector and always releases it afterwards.
    override suspend fun collect(collector: FlowCollector<Any?>) {
        // The collector is bound to the caller's coroutine context, so the block emits through
        // that context's checks rather than straight into collector.
        val safeCollector = SafeCollector(collector, coroutineContext)
        try {
            (target as suspend (FlowCollector<Any?>) -> Unit).invoke(safeCollector)
        } finally {
            // Runs even when the block throws or is cancelled.
            safeCollector.releaseIntercepted()
        }
    }

    /**
     * All BinaryMessenger calls pass straight to the EngineMessenger target.
     */
    override fun send(channel: String, message: ByteBuffer?, callback: BinaryReply?) {
        (target as EngineMessenger).send(channel, message, callback)
    }

    override fun makeBackgroundTaskQueue(options: TaskQueueOptions): TaskQueue {
        return (target as EngineMessenger).makeBackgroundTaskQueue(options)
    }

    override fun onPositionSelected(position: Int) {}

    override fun onPositionUnselected(position: Int) {}

    override fun onItemHoverEnter(menu: MenuTree, item: MenuEntry) {
        // Pending hover runnables are cleared first, so only the newest hovered item can fire.
        val popup = target as CascadingPopup
        val handler = popup.subMenuHoverHandler
        handler.removeCallbacksAndMessages(null)
        val showing = popup.showingMenus
        val size = showing.size
        var index = 0
        // Finds menu by identity in showingMenus and sets index to -1 when it is absent.
        while (true) {
            if (index >= size) {
                index = -1
                break
            }
            if (menu === (showing[index] as ShowingMenuInfo).menu) {
                break
            }
            index++
        }
        if (index == -1) {
            return
        }
        // Picks the entry after the hovered menu. With three showing menus and a match at index 1,
        // next is entry 2; a match at index 2 gives null.
        index++
        val next = if (index < showing.size) showing[index] as ShowingMenuInfo else null
        // menu is the token, so onItemHoverExit for the same menu can cancel this runnable within
        // its 200 ms delay.
        handler.postAtTime(TaskRunnable(this, next, item, menu, 1), menu, SystemClock.uptimeMillis() + 200L)
    }

    override fun onOpenSubMenu(menu: MenuTree): Boolean {
        val presenter = target as ActionPresenter
        // The presenter's own root menu is never reported as a submenu opening.
        if (menu === presenter.menu) {
            return false
        }
        val callback = presenter.callback
        if (callback != null) {
            return callback.onOpenSubMenu(menu)
        }
        return false
    }

    /**
     * Removes only runnables posted with this menu as token, leaving other menus' delayed work in
     * place.
     */
    override fun onItemHoverExit(menu: MenuTree, item: MenuItem) {
        (target as CascadingPopup).subMenuHoverHandler.removeCallbacksAndMessages(menu)
    }

    override fun setMessageHandler(channel: String, handler: BinaryMessageHandler?, taskQueue: TaskQueue?) {
        (target as EngineMessenger).setMessageHandler(channel, handler, taskQueue)
    }

    /**
     * The two-argument form passes a null task queue.
     */
    override fun setMessageHandler(channel: String, handler: BinaryMessageHandler?) {
        (target as EngineMessenger).setMessageHandler(channel, handler, null)
    }

    fun decodeBitmap(buffer: ByteBuffer, options: DecodeOptions): Bitmap? {
        // ImageDecoder needs API 28; the HeaderListener built from this is applied when the header
        // is decoded.
        val source = ImageDecoder.createSource(buffer)
        return try {
            ImageDecoder.decodeBitmap(source, HeaderListener(this))
        } catch (e: IOException) {
            // A decode IOException is turned into a null result rather than thrown.
            null
        }
    }

    override fun onFailed(s1: String?, s2: String?) {
        // Kinds 23 and 24 (via else) relay failures to their target dispatcher; kinds 5 and 7
        // react to a failed /push-switch call by calling Agoo enablePush or disablePush on the
        // PushRequest context.
        when(kind) {
            4 -> run {
                val callback = (target) as CommonCallback
                callback.onFailed(s1, s2)
            }
            6 -> run {
                // A null request callback means the failure is dropped.
                val request = target as PushRequest
                run {
                    val callback = request.callback
                    if (callback != null) {
                        callback.onFailed(s1, s2)
                        return@run
                    }
                }
            }
            5 -> run {
                // The CallbackHolder gets this instance, both failure strings and the value 10, so
                // the enable call's outcome can still refer to the original failure.
                AgooChannel.getInstance().enablePush(
                    ((target as ChannelDispatcher).target as PushRequest).config.context,
                    CallbackHolder(this, s1, s2, 10, false)
                )
            }
            8 -> run {
                val request = target as PushRequest
                run {
                    val callback = request.callback
                    if (callback != null) {
                        callback.onFailed(s1, s2)
                        return@run
                    }
                }
            }
            7 -> run {
                // Same pattern as kind 5 with disablePush and the value 11.
                AgooChannel.getInstance().disablePush(
                    ((target as ChannelDispatcher).target as PushRequest).config.context,
                    CallbackHolder(this, s1, s2, 11, false)
                )
            }
            23 -> run {
                (target as ChannelDispatcher).onFailed(s1, s2)
            }
            else -> run {
                (target as ChannelDispatcher).onFailed(s1, s2)
            }
        }
    }

    override fun onSuccess(s1: String?) {
        // Kinds 6 and 8 start the server call; kinds 5 and 7 deliver its success to the
        // PushRequest callback two targets away; wrapper kinds forward to their target.
        when(kind) {
            4 -> run {
                val callback = (target) as CommonCallback
                callback.onSuccess(s1)
            }
            6 -> run {
                val client = RequestHelper.getInstance()
                // The kind 5 callback holds this kind 6 instance, so it can reach the PushRequest
                // later through target.target.
                val callback = ChannelDispatcher(5, this)
                val currentTimeMillis = System.currentTimeMillis()
                RequestHelper.logger.d("unbinding vip")
                try {
                    val url = "https://" + ServerHost.getHost() + "/push-switch"
                    // The kind 23 wrapper is what HttpPostTask reports to; it forwards to the kind
                    // 5 callback.
                    val task = HttpPostTask(RequestHelper.client, url, ChannelDispatcher(client, currentTimeMillis, callback, 23))
                    val params = RequestHelper.createParams()
                    RequestHelper.addParam("deviceId", null, null, params)
                    // VipRequestType 1203 is sent with enable false; the kind 8 branch sends 1204
                    // with enable true.
                    params.put("VipRequestType", 1203.toString())
                    params.put("enable", "false")
                    task.execute(params)
                } catch (e: PushException) {
                    // A PushException while building or starting the request is passed to the same
                    // kind 5 callback instead of the wrapper.
                    RequestHelper.handleError(e, "/push-switch false", callback)
                }
            }
            5 -> run {
                val request = (target as ChannelDispatcher).target as PushRequest
                run {
                    val callback = request.callback
                    if (callback != null) {
                        callback.onSuccess(s1)
                        return@run
                    }
                }
            }
            8 -> run {
                val client = RequestHelper.getInstance()
                // Mirrors kind 6 with a kind 7 callback and a kind 24 wrapper, which reaches
                // onSuccess through the else branch.
                val callback = ChannelDispatcher(7, this)
                val currentTimeMillis = System.currentTimeMillis()
                RequestHelper.logger.d("binding vip push")
                try {
                    val url = "https://" + ServerHost.getHost() + "/push-switch"
                    val task = HttpPostTask(RequestHelper.client, url, ChannelDispatcher(client, currentTimeMillis, callback, 24))
                    val params = RequestHelper.createParams()
                    RequestHelper.addParam("deviceId", null, null, params)
                    params.put("VipRequestType", 1204.toString())
                    params.put("enable", "true")
                    task.execute(params)
                } catch (e: PushException) {
                    RequestHelper.handleError(e, "/push-switch true", callback)
                }
            }
            7 -> run {
                val request = (target as ChannelDispatcher).target as PushRequest
                run {
                    val callback = request.callback
                    if (callback != null) {
                        callback.onSuccess(s1)
                        return@run
                    }
                }
            }
            23 -> run {
                (target as ChannelDispatcher).onSuccess(s1)
            }
            else -> run {
                (target as ChannelDispatcher).onSuccess(s1)
            }
        }
    }

    fun setActive(enabled: Boolean) {
        // The watcher is reached through target.helper.delegate, so target must be an
        // EmojiEditHelper whose helper is a DelegateHolder.
        val watcher = ((target as EmojiEditHelper).helper as DelegateHolder).delegate as EmojiWatcher
        // Calling with the current state does nothing.
        if (watcher.enabled != enabled) {
            if (watcher.initCallback != null) {
                val initCallback = watcher.initCallback
                val registry = EmojiRegistry.get()
                Preconditions.checkNotNull(initCallback, "initCallback cannot be null")
                // The callback is removed under the registry's write lock, and unlock runs in
                // finally, so a failed removal cannot leave the lock held.
                val lock = registry.initLock
                (lock.writeLock()).lock()
                try {
                    registry.initCallbacks.remove(initCallback)
                } finally {
                    (lock.writeLock()).unlock()
                }
            }
            watcher.enabled = enabled
            if (enabled) {
                // Only enabling refreshes the selection from the current load state; disabling
                // just clears the flag.
                EmojiWatcher.updateSelection(watcher.editText, EmojiRegistry.get().getLoadState())
            }
        }
    }

    fun wrapKeyListener(listener: KeyListener?): KeyListener? {
        // Number listeners and listeners that are already wrapped are returned unchanged, so
        // wrapping never nests and a null listener stays null.
        if (listener is NumberKeyListener) {
            return listener
        } else if (listener is EmojiAwareKeyListener) {
            return listener
        } else if (listener == null) {
            return null
        } else {
            return (EmojiAwareKeyListener(listener))
        }
    }

    override fun onMethodCall(call: MethodCall, result: MethodChannel.Result) {
        when (kind) {
            // Kind 28 serves only Localization.getStringResource; when delegate is null, result is
            // never called.
            28 -> run {
                val holder = target as DelegateHolder
                if (holder.delegate != null) {
                    val method = call.method as String
                    if (method != "Localization.getStringResource") {
                        result.notImplemented()
                    } else {
                        val arguments = call.arguments as JSONObject
                        try {
                            val key = arguments.getString("key")
                            // key is required and a missing one reaches result.error through
                            // JSONException, while locale is optional and becomes null.
                            val locale = if (arguments.has("locale")) arguments.getString("locale") else null
                            result.success((holder.delegate as SystemChannel).getStringResource(key, locale))
                        } catch (e: JSONException) {
                            result.error("error", e.message, null)
                        }
                    }
                }
            }
            else -> run {
                val channel = target as SystemChannel
                // With a null handler, or any method other than activateSystemCursor, this branch
                // returns without calling result.
                if (channel.handler != null) {
                    val method = call.method
                    try {
                        if (method!! == "activateSystemCursor") {
                            val cursorKind = (call.arguments as HashMap<*, *>)["kind"] as String?
                            try {
                                (channel.handler as SystemChannel).activateSystemCursor(cursorKind)
                            } catch (e: Exception) {
                                // Cursor errors are reported here and the return skips success;
                                // the outer catch handles earlier failures such as arguments not
                                // being a HashMap.
                                result.error("error", "Error when setting cursors: " + e.message, null)
                                return
                            }
                            result.success(true)
                        }
                    } catch (e: Exception) {
                        result.error("error", "Unhandled error: " + e.message, null)
                    }
                }
            }
        }
    }

    override fun getStatics(): StaticsBoundaryInterface? {
        // The boundary object is cast through BoundaryInterfaceReflectionUtil to the statics interface.
        return BoundaryInterfaceReflectionUtil.castToSuppLibClass(StaticsBoundaryInterface::class.java, (target as WebViewProviderFactoryBoundaryInterface).statics)
    }

    /**
     * Wraps the converter from the target factory in the support-library interface the same way
     * getStatics does.
     */
    override fun getWebkitToCompatConverter(): WebkitToCompatConverterBoundaryInterface? {
        return BoundaryInterfaceReflectionUtil.castToSuppLibClass(WebkitToCompatConverterBoundaryInterface::class.java, (target as WebViewProviderFactoryBoundaryInterface).webkitToCompatConverter)
    }

    /**
     * The feature list is returned as the target provides it, without wrapping or copying.
     */
    override fun supportedFeatures(): Array<String?>? {
        return ((target as WebViewProviderFactoryBoundaryInterface).supportedFeatures)
    }
}
