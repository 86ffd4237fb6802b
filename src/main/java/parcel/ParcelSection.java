package parcel;

import lookup.Lookup;

/**
 * A section of a parcel whose fields are found by key. The three lookups are shared with every
 * nested section opened from it.
 */
public abstract class ParcelSection {
    public final Lookup typeMap;
    public final Lookup nameMap;
    public final Lookup valueMap;

    public ParcelSection(Lookup typeMap, Lookup nameMap, Lookup valueMap) {
        this.typeMap = typeMap;
        this.nameMap = nameMap;
        this.valueMap = valueMap;
    }

    /**
     * A child section bounded to the field just found.
     */
    public abstract ParcelSection openNested();

    /**
     * Moves to the field with this key; false when there is none.
     */
    public abstract boolean seekKey(int key);

    /**
     * Starts writing the field with this key.
     */
    public abstract void beginKey(int key);
}
