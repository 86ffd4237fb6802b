package scanner;

import com.journeyapps.barcodescanner.CaptureActivity;

/**
 * Drives the capture activity; returnImagePath asks for the scanned frame to be saved and its
 * path returned with the result.
 */
public final class CaptureController {

    public final CaptureActivity activity;
    public boolean returnImagePath;

    public CaptureController(CaptureActivity activity) {
        this.activity = activity;
    }

    /**
     * Closes the activity, which delivers the result set on it.
     */
    public void finish() {
        activity.finish();
    }
}
