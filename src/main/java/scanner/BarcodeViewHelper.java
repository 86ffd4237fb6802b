package scanner;

import com.journeyapps.barcodescanner.BarcodeView;

/**
 * Helpers for the scanner's barcode view.
 */
public final class BarcodeViewHelper {

    /**
     * Restarts the camera preview: the camera is closed and opened again, and decoding carries on
     * in the mode it was in. Runs on the main thread.
     */
    public static void refresh(BarcodeView view) {
        view.pause();
        view.resume();
    }
}
