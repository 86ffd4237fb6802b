package util;

import typeface.TypefaceFactory;

/**
 * The typeface factory in use.
 */
public final class TypefaceSupport {

    public static TypefaceFactory impl = new TypefaceFactory();
}
