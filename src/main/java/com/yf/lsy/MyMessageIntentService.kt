/*
 * Receives Aliyun push callbacks and turns each pass-through message or notification into a
 * locally built system notification, optionally reading its text aloud through TtsManager.
 * onMessage and onNotification follow the same path. Each extracts a title and a body, posts them
 * through the shared showNotification, then checks isSpeakAllowed before lazily creating the
 * TtsManager singleton and handing it the text. showNotificationNow decides whether the SDK draws
 * its own notification, and for the lsy package it does not, so showNotification is what the user
 * sees. The companion's notificationCounter is shared by every caller and picks the id of each
 * notification posted.
 */
package com.yf.lsy

import kotlin.jvm.internal.Intrinsics

import android.app.Notification
import android.app.NotificationManager
import android.app.PendingIntent
import android.content.Context
import android.content.Intent
import androidx.core.app.NotificationCompat

import com.alibaba.sdk.android.push.AliyunMessageIntentService
import com.alibaba.sdk.android.push.notification.CPushMessage

import app.tts.TtsManager
import app.tts.TtsSettings

import org.json.JSONObject

class MyMessageIntentService : AliyunMessageIntentService() {

    /**
     * 判定本 App 当前是否允许 TTS 语音播报：仅当包名为 lsy 且 TTS 开关处于开启状态时才允许朗读（弹窗本身不受此控制）。
     */
    fun isSpeakAllowed(): Boolean {
        // packageName comes from the service's Context, so a build with any other application id
        // never speaks, whatever the TTS switch says.
        return when (packageName) {
            "com.yf.lsy" -> TtsSettings.isTtsEnabled
            else -> false
        }
    }

    /**
     * 透传消息到达时触发：弹出系统通知，并在 [isSpeakAllowed] 为 true 时进行 TTS 播报。
     */
    override fun onMessage(context: Context?, message: CPushMessage?) {
        val content = message?.getContent();
        val messageId = message?.getMessageId();
        val title = message?.getTitle();
        val shouldSpeak = isSpeakAllowed()
        Intrinsics.checkNotNullParameter("onMessage 到达: messageId=$messageId, title=$title, shouldSpeak=$shouldSpeak, raw=$content", "msg")

        // A null message or a null body ends the callback with no notification and no speech.
        if (content == null) return

        // 优先按 JSON 解析，以便拿到 content 正文字段做语音播报；解析失败按原文兜底
        var titleOrigin = "收款信息"
        var msg: String = content
        try {
            // Example: a body of {"title":"A","content":"B"} shows title A with text B, while a
            // plain body such as hello makes JSONObject throw, so the title stays 收款信息 and the
            // text is hello.
            val json = JSONObject(content)
            titleOrigin = json.optString("title", "收款信息")
            // optString falls back to the whole raw body when the JSON has no content key, so such
            // an object is shown and spoken as its raw JSON text.
            msg = json.optString("content", content)
            Intrinsics.checkNotNullParameter("onMessage 解析成功: title=${titleOrigin}, content=${msg}", "msg")
        } catch (e: Exception) {
            Intrinsics.checkNotNullParameter("onMessage 非 JSON 结构，按原文展示: $e", "msg")
        }

        // 弹窗：沿用既有展示逻辑
        if (context != null) {
            showNotification(context, titleOrigin, msg)
        }

        if (!isSpeakAllowed()) {
            Intrinsics.checkNotNullParameter("onMessage: 跳过 TTS — ttsEnabled=" + TtsSettings.isTtsEnabled, "msg")
            return
        }

        // 与 onNotification 一致，交给 TtsManager 播报
        try {
            Intrinsics.checkNotNullParameter("onMessage: 交给 TTS 播报 content=$msg", "msg")
            // Locking on the TtsManager class stops two concurrent callbacks from each creating an
            // instance, and onNotification uses the same lock, so both paths share one TtsManager.
            synchronized(TtsManager::class.java) {
                if (TtsManager.instance == null) {
                    TtsManager.instance = TtsManager()
                }
            }
            TtsManager.instance!!.speakText(context, msg)
        } catch (e: Exception) {
            Intrinsics.checkNotNullParameter("onMessage TTS 播报异常: $e", "msg")
        }
    }

    companion object {

        /* 自定义通知 id 计数 */
        @JvmField
        var notificationCounter = 0

        /**
         * 使用 NotificationCompat.Builder 自定义通知栏展示
         */
        @JvmStatic
        fun showNotification(context: Context, title: String, summary: String) {
            val intent = context.packageManager.getLaunchIntentForPackage(context.packageName)
            // Request code 0 with FLAG_UPDATE_CURRENT makes every notification share one
            // PendingIntent to the app's launch activity. FLAG_IMMUTABLE is required for
            // PendingIntents on Android 12 and later.
            val pendingIntent = PendingIntent.getActivity(context, 0, intent,
                PendingIntent.FLAG_IMMUTABLE or PendingIntent.FLAG_UPDATE_CURRENT
            )
            // On Android 8 and later a notification appears only if a channel with this id exists.
            val channelId = "lsy_push_channel"
            val builder = NotificationCompat.Builder(context, channelId)
            builder.setSmallIcon(R.mipmap.ic_launcher)
            builder.setContentTitle(title)
            builder.setContentText(summary)
            val style = NotificationCompat.BigTextStyle()
            style.bigText(summary)
            builder.setStyle(style)
            builder.setContentIntent(pendingIntent)
            builder.setAutoCancel(true)
            // 提升重要度：弹窗与 TTS 解耦，即使不播报也弹出通知
            builder.setPriority(Notification.PRIORITY_HIGH)
            builder.setCategory(Notification.CATEGORY_MESSAGE)
            // 振动与呼吸灯（DEFAULT_LIGHTS 同时置上 FLAG_SHOW_LIGHTS）
            builder.setDefaults(Notification.DEFAULT_VIBRATE or Notification.DEFAULT_LIGHTS)
            val notification = builder.build()
            val notificationManager = context.getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager
            // When the user has turned notifications off for the app, nothing is posted and the
            // counter does not advance.
            if (notificationManager.areNotificationsEnabled()) {
                // Example: counter 0 gives id 1000, counter 137 gives 1037, and counter 100 gives
                // 1000 again, so the 101st notification replaces the first one still showing with
                // that id.
                val id = (notificationCounter++ % 100) + 1000  // 循环使用1000-1099
                notificationManager.notify(id, notification)
                Intrinsics.checkNotNullParameter("自定义通知栏已显示: id=$id, title=$title", "msg")
            }
        }

    }

    /**
     * 推送通知的回调方法：弹出系统通知，并按 [isSpeakAllowed] 决定是否 TTS 播报。
     *
     * @param context 可空
     * @param title   标题
     * @param summary 内容
     * @param extraMap 自定义参数
     */
    override fun onNotification(context: Context?, title: String?, summary: String?, extraMap: Map<String, String>?) {
        val extraKeys = extraMap?.keys;
        val shouldSpeak = isSpeakAllowed()
        val isTTS = TtsSettings.isTts
        val ttsEnabled=TtsSettings.isTtsEnabled
        Intrinsics.checkNotNullParameter("onNotification 到达: title=$title, summary=$summary, extra=$extraKeys, shouldSpeak=$shouldSpeak, ttsEnabled=$ttsEnabled, isTTS=$isTTS", "msg")
        if (context == null) return
        // Falls back to the title when summary is null. For example, summary null and title X
        // shows X as both title and text. With both null the callback returns before any
        // notification or speech.
        val content = summary ?: title ?: return

        // 弹窗：沿用既有展示逻辑
        showNotification(context, title ?: "收款信息", content)

        if (!isSpeakAllowed()) {
            Intrinsics.checkNotNullParameter("onNotification: 跳过 TTS — ttsEnabled=${TtsSettings.isTtsEnabled}", "msg")
            return
        }
        try {
            Intrinsics.checkNotNullParameter("onNotification: 交给 TTS 播报 content=$content", "msg")
            synchronized(TtsManager::class.java) {
                if (TtsManager.instance == null) {
                    TtsManager.instance = TtsManager()
                }
            }
            // Same hand-off as in onMessage, but here context is already known to be non-null.
            TtsManager.instance!!.speakText(context, content)
        } catch (e: Exception) {
            Intrinsics.checkNotNullParameter("onNotification TTS 播报异常: $e", "msg")
        }
    }

    /**
     * 通知栏被点击时会触发的回调方法
     * @param context 可空
     * @param title   标题
     * @param summary 内容
     * @param extraMap 自定义参数
     */
    override fun onNotificationOpened(context: Context?, title: String?, summary: String?, extraMap: Map<String, String>?) {
        Intrinsics.checkNotNullParameter("onNotificationOpened 通知被点击: title=$title, summary=$summary, extra=$extraMap", "msg")
        if (context == null) return
        // 拉起应用主界面
        val intent = context.packageManager.getLaunchIntentForPackage(context.packageName)
        // getLaunchIntentForPackage returns null when the package has no launcher activity, and
        // then nothing is started.
        if (intent == null) {
            Intrinsics.checkNotNullParameter("onNotificationOpened: 未获取到启动 Intent，package=${context.packageName}", "msg")
            return
        }
        // 非 Activity 上下文启动 Activity 必须设置 Intent.FLAG_ACTIVITY_NEW_TASK
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
        context.startActivity(intent)
    }

    /**
     * 通知栏被删除时会触发的回调方法
     */
    override fun onNotificationRemoved(context: Context?, messageId: String?) {
        Intrinsics.checkNotNullParameter("onNotificationRemoved 通知被清除: messageId=$messageId", "msg")
    }

    /**
     * 判定推送的通知是否走 SDK 默认弹窗：包名不是 lsy 时返回 true；
     * lsy 返回 false，改由 [showNotification] 自定义通知栏展示。
     */
    override fun showNotificationNow(context: Context?, extraMap: Map<String, String>?): Boolean {
        // This compares against the same literal package name as isSpeakAllowed, so under another
        // application id the SDK shows its own notification and speech is off as well.
        val shouldDefaultShow = packageName != "com.yf.lsy"
        Intrinsics.checkNotNullParameter("showNotificationNow: 拦截SDK默认通知=$shouldDefaultShow（lsy 走自定义通知栏），extra=${extraMap?.keys}", "msg")
        return shouldDefaultShow
    }

}
