package image;

/**
 * Options for a bitmap decode; none are set, so the decoder's defaults apply.
 */
public final class DecodeOptions {
}
