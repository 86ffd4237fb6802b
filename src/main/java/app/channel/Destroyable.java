package app.channel;

/**
 * An instance that frees its own resources when Dart releases it.
 */
public interface Destroyable {
    void destroy();
}
