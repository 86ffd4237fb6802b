/*
 * Holds one FontProvider, fixed at construction, for a registry entry.
 */
package app.emoji;

/**
 * One registered font provider.
 */
public final class FontProviderEntry {

    public final FontProvider provider;

    public FontProviderEntry(FontProvider provider) {
        this.provider = provider;
    }
}
