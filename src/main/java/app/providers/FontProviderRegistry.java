package app.providers;

import app.emoji.FontProviderEntry;

import java.util.HashMap;

/**
 * Font providers available on this device, by id.
 */
public final class FontProviderRegistry {

    public static final HashMap<String, FontProviderEntry> providers = new HashMap<>();

    /**
     * Returns null when no provider has that id.
     */
    public static FontProviderEntry find(String providerId) {
        synchronized (providers) {
            return providers.get(providerId);
        }
    }
}
