// Plain stand-in for the Alibaba NUI speech engine (com.alibaba.idst.nui.CommonUtils): the engine's
// workspace folder and the copy of the app's engine assets into it.
package com.alibaba.idst.nui;

import android.content.Context;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

public class CommonUtils {

    /**
     * The workspace handed to tts_initialize: files/nui of the app. A null context has none.
     */
    public static String getModelPath(Context context) {
        if (context == null) {
            return null;
        }
        return new File(context.getFilesDir(), "nui").getAbsolutePath();
    }

    /**
     * Creates the workspace and copies the files under the app's assets folder "nui" into it.
     * Files already there are kept; a failed copy leaves the workspace as it is.
     */
    public static void copyAssetsData(Context context) {
        if (context == null) {
            return;
        }
        File dir = new File(getModelPath(context));
        dir.mkdirs();
        try {
            String[] names = context.getAssets().list("nui");
            if (names == null) {
                return;
            }
            for (String name : names) {
                File target = new File(dir, name);
                if (target.exists()) {
                    continue;
                }
                InputStream in = context.getAssets().open("nui/" + name);
                OutputStream out = new FileOutputStream(target);
                byte[] buffer = new byte[8192];
                int n;
                while ((n = in.read(buffer)) > 0) {
                    out.write(buffer, 0, n);
                }
                out.close();
                in.close();
            }
        } catch (IOException e) {
            // The engine checks the workspace itself when it is initialized.
        }
    }
}
