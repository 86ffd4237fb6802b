package decoder;

import android.graphics.ColorSpace;
import android.graphics.ImageDecoder;

import app.channel3.ChannelDispatcher;

/**
 * Configures an image decode once its header is read: the bitmap is decoded into ordinary
 * memory (not a hardware bitmap) in the sRGB color space, so its pixels can be read back.
 */
public final class HeaderListener implements ImageDecoder.OnHeaderDecodedListener {
    public final ChannelDispatcher dispatcher;

    public HeaderListener(ChannelDispatcher dispatcher) {
        this.dispatcher = dispatcher;
    }

    @Override
    public void onHeaderDecoded(ImageDecoder decoder, ImageDecoder.ImageInfo info, ImageDecoder.Source source) {
        decoder.setAllocator(ImageDecoder.ALLOCATOR_SOFTWARE);
        decoder.setTargetColorSpace(ColorSpace.get(ColorSpace.Named.SRGB));
    }
}
