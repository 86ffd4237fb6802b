package util;

/**
 * Holds the object that owns a callback or view, read back through owner.
 */
public final class TokenSupplier {
    public final Object owner;

    public TokenSupplier(Object owner) {
        this.owner = owner;
    }
}
