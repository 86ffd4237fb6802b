package barcode;

import com.google.zxing.BarcodeFormat;

import java.util.Map;

/**
 * A decoded barcode: its text, format, raw bytes (may be null) and extra data (may be null).
 */
public final class DecodeResult {

    public final String text;
    public final BarcodeFormat format;
    public final byte[] rawBytes;
    public final Map<MetadataKey, Object> metadata;

    public DecodeResult(String text, BarcodeFormat format, byte[] rawBytes, Map<MetadataKey, Object> metadata) {
        this.text = text;
        this.format = format;
        this.rawBytes = rawBytes;
        this.metadata = metadata;
    }
}
