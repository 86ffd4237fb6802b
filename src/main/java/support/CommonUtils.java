package support;

import android.content.Context;
import android.net.Uri;
import android.os.ParcelFileDescriptor;

import java.io.FileInputStream;
import java.io.IOException;
import java.nio.MappedByteBuffer;
import java.nio.channels.FileChannel;

/**
 * Small helpers shared by the app's tasks.
 */
public final class CommonUtils {

    /**
     * Maps the file behind uri (content or file) read-only. Returns null when it cannot be opened.
     */
    public static MappedByteBuffer mapFile(Context context, Uri uri) {
        try {
            ParcelFileDescriptor pfd = context.getContentResolver().openFileDescriptor(uri, "r");
            if (pfd == null) {
                return null;
            }
            try {
                FileInputStream in = new FileInputStream(pfd.getFileDescriptor());
                try {
                    FileChannel channel = in.getChannel();
                    return channel.map(FileChannel.MapMode.READ_ONLY, 0, channel.size());
                } finally {
                    in.close();
                }
            } finally {
                pfd.close();
            }
        } catch (IOException e) {
            return null;
        }
    }
}
