package barcode;

/**
 * Kinds of extra data a decoded barcode may carry.
 */
public enum MetadataKey {
    // The UPC/EAN extension text.
    UPC_EAN_EXTENSION,
    // Rotation of the code in the image, in degrees (a Number).
    ORIENTATION,
    // The error correction level (a String).
    ERROR_CORRECTION_LEVEL,
    // The byte segments of the code (an Iterable of byte[]).
    BYTE_SEGMENTS
}
