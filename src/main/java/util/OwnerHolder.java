package util;

/**
 * Holds the object that owns a callback or view, read back through owner.
 */
public final class OwnerHolder {
    public final Object owner;

    public OwnerHolder(Object owner) {
        this.owner = owner;
    }
}
