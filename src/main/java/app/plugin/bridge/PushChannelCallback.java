/*
 * Callback for a push-channel status query. It builds a status or failure message tagged with its
 * label and passes it to a Kotlin non-null check. toString renders the label in angle brackets
 * when kind is 1.
 */
package app.plugin.bridge;

import kotlin.jvm.internal.Intrinsics;

import com.alibaba.sdk.android.push.CommonCallback;

public final class PushChannelCallback implements CommonCallback {
    public final int kind;
    public final String label;

    public PushChannelCallback(String label, int kind) {
        this.kind = kind;
        this.label = label;
    }

    /**
     * 请求失败回调
     *
     * @param errorCode 错误码
     * @param message   错误描述
     */
    @Override
    public void onFailed(String errorCode, String message) {
        String msg = "[" + this.label + "] 推送通道状态查询失败: " + errorCode + "----" + message;
        Intrinsics.checkNotNullParameter(msg, "msg");
    }

    /**
     * 请求成功回调
     *
     * @param status 状态
     */
    @Override
    public void onSuccess(String status) {
        String msg = "[" + this.label + "] 推送通道状态=" + status + "（on=已开启/off=已关闭）";
        Intrinsics.checkNotNullParameter(msg, "msg");
    }

    /**
     * 获取对象字符串，类型为 1 时转换为`<标签文本>`
     *
     * @return 字符串
     */
    @Override
    public String toString() {
        // Kind 1 gives the "<label>" form. Any other kind falls back to Object's default identity
        // string.
        switch (this.kind) {
            case 1:
                return "<" + this.label + ">";
            default:
                return super.toString();
        }
    }
}
