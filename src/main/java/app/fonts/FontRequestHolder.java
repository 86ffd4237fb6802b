package app.fonts;

/**
 * Which registered font provider the emoji font is loaded from.
 */
public final class FontRequestHolder {

    public final String providerId;

    public FontRequestHolder(String providerId) {
        this.providerId = providerId;
    }
}
