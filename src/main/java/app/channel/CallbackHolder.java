package app.channel;

import kotlin.Result;
import kotlin.Unit;
import kotlin.jvm.functions.Function1;

/**
 * Holds the result callback of a pigeon call until its reply arrives (ApkInstallHandler kinds 0
 * and 1).
 */
public final class CallbackHolder {
    public final Function1<Result<Unit>, Unit> callback;

    public CallbackHolder(Function1<Result<Unit>, Unit> callback) {
        this.callback = callback;
    }
}
