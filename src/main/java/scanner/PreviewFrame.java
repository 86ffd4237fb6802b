package scanner;

import imaging.RawImage;

/**
 * A camera preview frame: its image, its rotation in degrees (0, 90, 180 or 270) and its
 * android.graphics.ImageFormat (NV21 for camera previews).
 */
public final class PreviewFrame {

    public final RawImage image;
    public final int rotation;
    public final int format;

    public PreviewFrame(RawImage image, int rotation, int format) {
        this.image = image;
        this.rotation = rotation;
        this.format = format;
    }
}
