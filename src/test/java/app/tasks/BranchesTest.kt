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
import io.flutter.plugin.common.BinaryMessenger.*
import io.flutter.plugin.common.MethodChannel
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

/** Issue 8: branches FragmentsTest leaves out. */
@RunWith(RobolectricTestRunner::class)
class BranchesTest {
    val log = mutableListOf<Any?>()
    val ctx = RuntimeEnvironment.getApplication()

    @Test
    fun engine() {
        val nat = EngineMessenger()
        val d = ChannelDispatcher(nat)
        val m = ChannelDispatcher(0, nat)
        val h = BinaryMessageHandler { b, r -> r.reply(b) }
        m.setMessageHandler("a", h); m.setMessageHandler("b", h, m.makeBackgroundTaskQueue(TaskQueueOptions()))
        nat.dart().setMessageHandler("c", h)
        for (c in "cabz") (if (c == 'c') m else nat.dart()).send("$c", ByteBuffer.wrap(byteArrayOf(c.code.toByte()))) { log.add(it?.get()) }
        val r = object : MethodChannel.Result {
            override fun success(o: Any?) { log.add(o) }
            override fun error(c: String, s: String?, o: Any?) {}
            override fun notImplemented() { log.add("ni") }
        }
        val k = MethodChannel(nat.dart(), "flutter/keyboard")
        k.invokeMethod("getKeyboardState", null, r); d.target = hashMapOf(4L to 5L)
        k.invokeMethod("getKeyboardState", null, r); k.invokeMethod("x", null, r)
        assertEquals("[99, 97, 98, null, {}, {4=5}, ni]", "$log")
        runBlocking {
            assertEquals(listOf(1, 2), ChannelDispatcher { it.emit(1); it.emit(2) }.toList())
            assertThrows(IllegalStateException::class.java) { runBlocking { ChannelDispatcher { withContext(CoroutineName("x")) { it.emit(3) } }.toList() } }
        }
        val q = io.flutter.plugin.platform.q_2()
        q.visible = true; WorkerTask(9, q).run()
        val l = startup.InitTask(startup.EngineLoader())
        WorkerTask(12, l).run()
        assertTrue(!q.visible && l.loader.jni.defaultTypeface != null)
    }

    @Test
    fun widgets() {
        val tv = TextView(ctx)
        DispatchTask(0, widget.TextFontHelper(tv), Typeface.MONOSPACE).run()
        val o = ObjenesisStd()
        val item = MenuBuilder(ctx).add("x").setShowAsActionFlags(8).setActionView(View(ctx)).setOnActionExpandListener(object : MenuItem.OnActionExpandListener {
            override fun onMenuItemActionExpand(i: MenuItem) = true
            override fun onMenuItemActionCollapse(i: MenuItem) = log.add(i)
        })
        val p = o.newInstance(Class.forName("androidx.appcompat.widget.Toolbar\$ExpandedActionViewMenuPresenter"))
        setField(p, "mCurrentExpandedItem", item)
        val tb = o.newInstance(Toolbar::class.java)
        setField(tb, "mExpandedMenuPresenter", p)
        WorkerTask(10, tb).run()
        assertTrue(tv.typeface == Typeface.MONOSPACE && log == listOf(item))
        val cam = Camera.open()
        val fc = focus.FocusController(cam)
        fc.start(); shadowOf(cam).invokeAutoFocusCallback(true, cam)
        assertFalse(shadowOf(cam).hasRequestedAutoFocus())
        shadowOf(Looper.getMainLooper()).idleFor(2, TimeUnit.SECONDS)
        assertTrue(fc.focusing && shadowOf(cam).hasRequestedAutoFocus())
    }

    @Test
    fun boundaries() {
        val f = arrayOf("A")
        var h: InvocationHandler? = null
        h = InvocationHandler { _, m, _ -> log.add(m.name); if (m.returnType.isArray) f else h }
        val d = ChannelDispatcher(0, Proxy.newProxyInstance(javaClass.classLoader, arrayOf(WebViewProviderFactoryBoundaryInterface::class.java), h))
        d.statics!!.initSafeBrowsing(null, null)
        d.webkitToCompatConverter!!.convertCookieManager(null)
        assertSame(f, d.supportedFeatures())
        assertEquals(listOf("getStatics", "initSafeBrowsing", "getWebkitToCompatConverter", "convertCookieManager", "getSupportedFeatures"), log)
        val c = c_2()
        val s = BaseExtensionService()
        val n = RemoteNotificationContent()
        DispatchTask(2, c, s).run(); ApkInstallHandler(0, c).onFinish(n)
        assertTrue(c.service === s && c.content === n)
    }
}
