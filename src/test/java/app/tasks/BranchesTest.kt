package app.tasks

import android.graphics.Typeface
import android.hardware.Camera
import android.os.Looper
import android.view.*
import android.widget.TextView
import androidx.appcompat.view.menu.MenuBuilder
import androidx.appcompat.widget.Toolbar
import app.channel.ApkInstallHandler
import app.channel3.ChannelDispatcher
import com.hihonor.push.sdk.*
import engine.EngineMessenger
import focus.FocusController
import io.flutter.plugin.common.BinaryMessenger.*
import io.flutter.plugin.common.MethodChannel
import io.flutter.plugin.platform.q_2
import java.lang.reflect.*
import java.nio.ByteBuffer
import java.util.concurrent.TimeUnit
import kotlinx.coroutines.*
import kotlinx.coroutines.flow.toList
import org.chromium.support_lib_boundary.WebViewProviderFactoryBoundaryInterface
import org.junit.Assert.*
import org.junit.Test
import org.junit.runner.RunWith
import org.objenesis.ObjenesisStd
import org.robolectric.*
import org.robolectric.Shadows.shadowOf
import org.robolectric.util.ReflectionHelpers.setField
import startup.EngineLoader
import startup.InitTask
import widget.TextFontHelper

/** Issue 8: branches FragmentsTest leaves out. */
@RunWith(RobolectricTestRunner::class)
class BranchesTest {
    val log = mutableListOf<Any?>()
    val context = RuntimeEnvironment.getApplication()

    @Test
    fun engineChannelsFlowsAndStartupTasks() {
        val nativeSide = EngineMessenger()
        val keyboardDispatcher = ChannelDispatcher(nativeSide)
        val messenger = ChannelDispatcher(0, nativeSide)
        val echo = BinaryMessageHandler { message, reply -> reply.reply(message) }
        // Both setMessageHandler forms register on the native side.
        messenger.setMessageHandler("a", echo)
        messenger.setMessageHandler("b", echo, messenger.makeBackgroundTaskQueue(TaskQueueOptions()))
        nativeSide.dart().setMessageHandler("c", echo)
        // "c" goes out through the dispatcher; the others come in from the Dart side.
        for (channel in "cabz") {
            val sender = if (channel == 'c') messenger else nativeSide.dart()
            val message = ByteBuffer.wrap(byteArrayOf(channel.code.toByte()))
            sender.send("$channel", message) { reply -> log.add(reply?.get()) }
        }
        // Each reply echoes the channel's character code; "z" has no handler, so it gets null.
        assertEquals("[99, 97, 98, null]", "$log")
        log.clear()

        val recordResult = object : MethodChannel.Result {
            override fun success(result: Any?) { log.add(result) }
            override fun error(errorCode: String, errorMessage: String?, errorDetails: Any?) {}
            override fun notImplemented() { log.add("notImplemented") }
        }
        val keyboard = MethodChannel(nativeSide.dart(), "flutter/keyboard")
        // With no pressed keys the state is an empty map; then it is a copy of the target map.
        keyboard.invokeMethod("getKeyboardState", null, recordResult)
        keyboardDispatcher.target = hashMapOf(4L to 5L)
        keyboard.invokeMethod("getKeyboardState", null, recordResult)
        keyboard.invokeMethod("x", null, recordResult)
        assertEquals("[{}, {4=5}, notImplemented]", "$log")

        runBlocking {
            val twoValues = ChannelDispatcher { collector ->
                collector.emit(1)
                collector.emit(2)
            }
            assertEquals(listOf(1, 2), twoValues.toList())
            // The safe collector refuses an emit from another coroutine context.
            val otherContext = ChannelDispatcher { collector ->
                withContext(CoroutineName("x")) { collector.emit(3) }
            }
            assertThrows(IllegalStateException::class.java) { runBlocking { otherContext.toList() } }
        }

        // Kind 9 hides the platform view.
        val platformView = q_2()
        platformView.visible = true
        WorkerTask(9, platformView).run()
        assertFalse(platformView.visible)
        // The default kind prefetches the engine's default font.
        val initTask = InitTask(EngineLoader())
        WorkerTask(12, initTask).run()
        assertNotNull(initTask.loader.jni.defaultTypeface)
    }

    @Test
    fun widgetTasksAndCameraFocus() {
        val textView = TextView(context)
        DispatchTask(0, TextFontHelper(textView), Typeface.MONOSPACE).run()
        assertEquals(Typeface.MONOSPACE, textView.typeface)

        // Made without constructors: a toolbar whose presenter holds one expanded item.
        val objenesis = ObjenesisStd()
        val item = MenuBuilder(context).add("x")
            .setShowAsActionFlags(MenuItem.SHOW_AS_ACTION_COLLAPSE_ACTION_VIEW)
            .setActionView(View(context))
            .setOnActionExpandListener(object : MenuItem.OnActionExpandListener {
                override fun onMenuItemActionExpand(menuItem: MenuItem) = true
                override fun onMenuItemActionCollapse(menuItem: MenuItem) = log.add(menuItem)
            })
        val presenter = objenesis.newInstance(Class.forName("androidx.appcompat.widget.Toolbar\$ExpandedActionViewMenuPresenter"))
        setField(presenter, "mCurrentExpandedItem", item)
        val toolbar = objenesis.newInstance(Toolbar::class.java)
        setField(toolbar, "mExpandedMenuPresenter", presenter)
        // Kind 10 collapses the item, so its listener hears of it once.
        WorkerTask(10, toolbar).run()
        assertEquals(listOf(item), log)

        val camera = Camera.open()
        val shadowCamera = shadowOf(camera)
        val focusController = FocusController(camera)
        focusController.start()
        shadowCamera.invokeAutoFocusCallback(true, camera)
        // The next pass starts only 2 s after the last one ends.
        assertFalse(shadowCamera.hasRequestedAutoFocus())
        shadowOf(Looper.getMainLooper()).idleFor(2, TimeUnit.SECONDS)
        assertTrue(focusController.focusing)
        assertTrue(shadowCamera.hasRequestedAutoFocus())
    }

    @Test
    fun webkitBoundaryAndPushExtensionService() {
        val features = arrayOf("A")
        // Logs every boundary call. Array methods answer features; the others answer this
        // handler, which the dispatcher wraps in the boundary interface it returns.
        var handler: InvocationHandler? = null
        handler = InvocationHandler { _, method, _ ->
            log.add(method.name)
            if (method.returnType.isArray) features else handler
        }
        val boundary = Proxy.newProxyInstance(javaClass.classLoader, arrayOf(WebViewProviderFactoryBoundaryInterface::class.java), handler)
        val factory = ChannelDispatcher(0, boundary)
        factory.statics!!.initSafeBrowsing(null, null)
        factory.webkitToCompatConverter!!.convertCookieManager(null)
        assertSame(features, factory.supportedFeatures())
        assertEquals(listOf("getStatics", "initSafeBrowsing", "getWebkitToCompatConverter", "convertCookieManager", "getSupportedFeatures"), log)

        val holder = c_2()
        val service = BaseExtensionService()
        val content = RemoteNotificationContent()
        // Kind 2 attaches the service; onFinish keeps the content it finished with.
        DispatchTask(2, holder, service).run()
        ApkInstallHandler(0, holder).onFinish(content)
        assertSame(service, holder.service)
        assertSame(content, holder.content)
    }
}
