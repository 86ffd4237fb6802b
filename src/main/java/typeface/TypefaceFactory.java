package typeface;

import android.content.Context;
import android.graphics.Typeface;

import fetch.FetchedFont;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

/**
 * Builds typefaces from fonts that a provider returned.
 */
public class TypefaceFactory {

    /**
     * Trace section names are cut to the 127 characters Trace accepts.
     */
    public static String sectionName(String name) {
        return name.length() <= 127 ? name : name.substring(0, 127);
    }

    /**
     * Builds the typeface from the first font whose result code is 0, in the given style. The font
     * is copied to a file in the cache directory for the time it takes to build it. Returns null
     * when no font is usable or it cannot be read.
     */
    public Typeface createFromFontInfo(Context context, FetchedFont[] fonts, int style) {
        FetchedFont font = null;
        for (FetchedFont candidate : fonts) {
            if (candidate.resultCode == 0) {
                font = candidate;
                break;
            }
        }
        if (font == null) {
            return null;
        }
        File file = null;
        try {
            file = File.createTempFile("font", ".ttf", context.getCacheDir());
            InputStream in = context.getContentResolver().openInputStream(font.uri);
            if (in == null) {
                return null;
            }
            try {
                OutputStream out = new FileOutputStream(file);
                try {
                    byte[] buffer = new byte[8192];
                    int n;
                    while ((n = in.read(buffer)) != -1) {
                        out.write(buffer, 0, n);
                    }
                } finally {
                    out.close();
                }
            } finally {
                in.close();
            }
            Typeface typeface = Typeface.createFromFile(file);
            return style == Typeface.NORMAL ? typeface : Typeface.create(typeface, style);
        } catch (IOException | RuntimeException e) {
            // An unreadable uri or a file that is no font.
            return null;
        } finally {
            if (file != null) {
                file.delete();
            }
        }
    }
}
