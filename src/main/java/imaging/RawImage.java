package imaging;

/**
 * Pixel data of one camera frame, in the frame's image format.
 */
public final class RawImage {

    public final byte[] pixels;
    public final int width;
    public final int height;

    public RawImage(byte[] pixels, int width, int height) {
        this.pixels = pixels;
        this.width = width;
        this.height = height;
    }
}
