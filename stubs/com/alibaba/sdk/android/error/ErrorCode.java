// Stand-in for the Alibaba Cloud SDK error code (com.alibaba.sdk.android.error.ErrorCode).
package com.alibaba.sdk.android.error;

public class ErrorCode {
    public final String code;
    public final String msg;

    public ErrorCode(String code, String msg) {
        this.code = code;
        this.msg = msg;
    }

    /** "code:msg", the form used as an exception message. */
    public String toShortString() {
        return code + ":" + msg;
    }
}
