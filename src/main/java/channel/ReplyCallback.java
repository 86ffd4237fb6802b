package channel;

import kotlin.Unit;
import kotlin.jvm.functions.Function1;

/**
 * One function type for several small callbacks, chosen by kind. Kinds 0 and 1 are the result
 * callbacks of pigeon messages whose outcome is not used, so they drop it. Kind 6 formats one
 * byte as two lowercase hex digits.
 */
public final class ReplyCallback implements Function1<Object, Object> {
    public final int kind;

    public ReplyCallback(int kind) {
        this.kind = kind;
    }

    @Override
    public Object invoke(Object value) {
        switch (kind) {
            case 6:
                // A negative byte prints as its unsigned value, so -1 gives "ff".
                return String.format("%02x", (Byte) value);
            default:
                return Unit.INSTANCE;
        }
    }
}
