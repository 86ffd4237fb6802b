package app.channel;

import kotlin.Result;
import kotlin.Unit;
import kotlin.jvm.functions.Function1;

/**
 * Result callback of a pigeon call. Kind 3 is used for the WebViewClient callbacks, whose
 * outcome is not used further, so the result is dropped.
 */
public final class ResultHandler implements Function1<Result<Unit>, Unit> {
    public final int kind;

    public ResultHandler(int kind) {
        this.kind = kind;
    }

    @Override
    public Unit invoke(Result<Unit> result) {
        return Unit.INSTANCE;
    }
}
