/*
 * Deferred action, run through invoke, whose behaviour depends on which constructor built it. Kind
 * 0 holds a MainFlutterPlugin: it makes sure the PushManager singleton exists, then shows the
 * "push closed" message on the plugin's activity. Kind 1 holds a Context and shows the "push
 * opened" message on it. Both return Unit.INSTANCE, as a Kotlin Function0 expects.
 */
package app.plugin.bridge;

import kotlin.Unit;
import kotlin.jvm.functions.Function0;

import android.content.Context;

public final class PushStateAction implements Function0<Object> {
    public final int kind;
    public final Object payload;

    /**
     * 关闭推送完成后的提示
     *
     * @param plugin 插件实例
     */
    public PushStateAction(MainFlutterPlugin plugin) {
        this.kind = 0;
        this.payload = plugin;
    }

    /**
     * 开启推送完成后的提示
     *
     * @param pushManager 推送管理器（未使用）
     * @param context     上下文
     */
    public PushStateAction(PushManager pushManager, Context context) {
        this.kind = 1;
        this.payload = context;
    }

    @Override
    public Object invoke() {
        switch (this.kind) {
            case 0: {
                MainFlutterPlugin plugin = (MainFlutterPlugin) this.payload;
                // 确保推送管理器单例已创建
                synchronized (PushManager.class) {
                    if (PushManager.instance == null) {
                        PushManager.instance = new PushManager(0);
                    }
                }
                PushManager.showMessage(plugin.activity, "关闭推送完成");
                return Unit.INSTANCE;
            }
            // Reached only for kind 1, whose payload was stored as a Context.
            default: {
                Context context = (Context) this.payload;
                PushManager.showMessage(context, "开启推送完成");
                return Unit.INSTANCE;
            }
        }
    }
}
