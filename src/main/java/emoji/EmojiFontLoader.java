package emoji;

import android.content.Context;
import android.content.pm.PackageManager;

import androidx.core.provider.FontRequest;
import androidx.core.provider.FontsContractCompat;

import fetch.FetchedFont;
import loading.LoaderCallback;

/**
 * Loads the emoji font from a font provider. WorkerTask kind 2 does the load and reports to
 * callback; a null callback means nobody waits for the font.
 */
public class EmojiFontLoader {

    public final Object lock = new Object();
    public final Context context;
    public final FontRequest request;
    public LoaderCallback callback;

    public EmojiFontLoader(Context context, FontRequest request) {
        this.context = context;
        this.request = request;
    }

    /**
     * Asks the provider for the requested font. A provider that is missing, answers with an error
     * status or with no font throws; otherwise the first font is returned with its own result code.
     */
    public FetchedFont fetchFonts() {
        FontsContractCompat.FontFamilyResult result;
        try {
            result = FontsContractCompat.fetchFonts(context, null, request);
        } catch (PackageManager.NameNotFoundException e) {
            throw new RuntimeException("provider not found", e);
        }
        if (result.getStatusCode() != FontsContractCompat.FontFamilyResult.STATUS_OK) {
            throw new RuntimeException("fetchFonts failed (" + result.getStatusCode() + ")");
        }
        FontsContractCompat.FontInfo[] fonts = result.getFonts();
        if (fonts == null || fonts.length == 0) {
            throw new RuntimeException("fetchFonts failed (empty result)");
        }
        return new FetchedFont(fonts[0].getResultCode(), fonts[0].getUri());
    }

    /**
     * Drops the callback once the load has been reported, so it is told only once.
     */
    public void cleanUp() {
        synchronized (lock) {
            callback = null;
        }
    }
}
