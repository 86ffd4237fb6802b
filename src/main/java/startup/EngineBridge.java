package startup;

import android.graphics.Paint;
import android.graphics.Typeface;

/**
 * Native side of the engine loader.
 */
public final class EngineBridge {

    // The default typeface once prefetched; null before.
    public Typeface defaultTypeface;

    /**
     * Loads the default font now, so the first frame does not wait for it.
     */
    public void prefetchDefaultFontManager() {
        Typeface typeface = Typeface.create(Typeface.DEFAULT, Typeface.NORMAL);
        Paint paint = new Paint();
        paint.setTypeface(typeface);
        // Measuring a character makes the font's data load.
        paint.measureText("0");
        defaultTypeface = typeface;
    }
}
