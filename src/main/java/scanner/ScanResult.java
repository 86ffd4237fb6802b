package scanner;

import barcode.DecodeResult;

/**
 * A decoded barcode together with the preview frame it was found in.
 */
public final class ScanResult {

    public final DecodeResult result;
    public final PreviewFrame frame;

    public ScanResult(DecodeResult result, PreviewFrame frame) {
        this.result = result;
        this.frame = frame;
    }
}
