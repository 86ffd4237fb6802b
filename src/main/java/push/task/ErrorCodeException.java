/*
 * Checked exception that holds an ErrorCode and uses the code's short string as its message.
 */
package push.task;

import com.alibaba.sdk.android.error.ErrorCode;

public final class ErrorCodeException extends Exception {

    public final ErrorCode errorCode;

    public ErrorCodeException(ErrorCode errorCode) {
        super(errorCode.toShortString());
        this.errorCode = errorCode;
    }
}
