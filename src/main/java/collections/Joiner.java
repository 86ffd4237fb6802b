package collections;

import kotlin.collections.ArraysKt;
import kotlin.jvm.functions.Function1;

/**
 * Joins the elements of an array into one string.
 */
public final class Joiner {

    /**
     * Joins bytes with separator, each byte written by transform (or as a number when transform
     * is null). mask marks the arguments left at their defaults, as a Kotlin default-argument call
     * does: bit 0 the separator (", "), bit 5 the transform. Prefix, postfix, limit and the
     * truncation text always keep their defaults.
     */
    public static String join(byte[] bytes, String separator, Function1 transform, int mask) {
        if ((mask & 1) != 0) {
            separator = ", ";
        }
        if ((mask & 32) != 0) {
            transform = null;
        }
        return ArraysKt.joinToString(bytes, separator, "", "", -1, "...", transform);
    }
}
