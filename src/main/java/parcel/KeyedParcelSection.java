/*
 * Reads and writes keyed fields in a Parcel. Each field is an int size, an int key, then its
 * payload, and the size counts the whole field from the size int onward. Writing uses beginKey,
 * which leaves a zero placeholder and fills in the previous field's size when the next key begins.
 * Reading uses seekKey, which hops from header to header by size. openNested bounds a child
 * section to the field just found.
 */
package parcel;

import logging.Indentation;

import android.os.Parcel;
import android.util.SparseIntArray;

import lookup.Lookup;

public final class KeyedParcelSection extends ParcelSection {
    /**
     * Key of the header most recently read by seekKey. It is -1 before the first read.
     */
    public int currentKey;
    public final Parcel parcel;
    /**
     * Read cursor at the start of the next unread header. After a header is read, it points just
     * past that field.
     */
    public int position;
    /**
     * Key of the field being written whose size is still a placeholder. The value -1 means none
     * yet.
     */
    public int lastKey = -1;
    /**
     * Write side only: maps each key to the parcel position of its size placeholder.
     */
    public final SparseIntArray offsets = new SparseIntArray();
    public final String indent;
    /**
     * Exclusive read limit for this section.
     */
    public final int end;
    public final int start;

    public KeyedParcelSection(Parcel parcel) {
        // The default section spans from the parcel's current data position to its dataSize, with
        // an empty indent and fresh Lookups.
        this(parcel, parcel.dataPosition(), parcel.dataSize(), "", new Lookup(0), new Lookup(0), new Lookup(0));
    }

    public KeyedParcelSection(Parcel parcel, int start, int end, String indent, Lookup typeMap, Lookup nameMap, Lookup valueMap) {
        super(typeMap, nameMap, valueMap);
        this.currentKey = -1;
        this.parcel = parcel;
        this.start = start;
        this.end = end;
        this.position = start;
        this.indent = indent;
    }

    @Override
    public final KeyedParcelSection openNested() {
        Parcel parcel = this.parcel;
        int dataPosition = parcel.dataPosition();
        int i = this.position;
        // The child ends where the field just found ends. If nothing has been read yet, it ends at
        // this section's end. For example, with start 0 and end 100 the child ends at 100, but
        // once a 40-byte field at 0 is read, it ends at 40.
        if (i == this.start) {
            i = this.end;
        }
        // The child's indent is built from this indent plus two spaces by
        // Indentation.appendWithIndent.
        String str = Indentation.appendWithIndent(new StringBuilder(), this.indent, "  ");
        Lookup typeMap = this.typeMap;
        Lookup nameMap = this.nameMap;
        Lookup valueMap = this.valueMap;
        return new KeyedParcelSection(parcel, dataPosition, i, str, typeMap, nameMap, valueMap);
    }

    // Walks the length-prefixed fields until the requested key is found or passed.
    @Override
    public final boolean seekKey(int key) {
        // Each step seeks to the cursor, reads size and key, and advances the cursor by size,
        // leaving the parcel positioned at that field's payload.
        while (this.position < this.end) {
            int currentKey = this.currentKey;
            if (currentKey == key) {
                return true;
            }
            // Keys are compared as decimal strings, so the order is lexicographic. Seeking key 10
            // while at key 9 stops, because "9" sorts after "10".
            if (String.valueOf(currentKey).compareTo(String.valueOf(key)) > 0) {
                return false;
            }
            int position = this.position;
            Parcel parcel = this.parcel;
            parcel.setDataPosition(position);
            // Sizes come from beginKey as the distance from the size int to the next field, so
            // each covers both header ints and is at least 8.
            int size = parcel.readInt();
            this.currentKey = parcel.readInt();
            this.position += size;
        }
        return this.currentKey == key;
    }

    @Override
    public final void beginKey(int key) {
        int lastKey = this.lastKey;
        SparseIntArray offsets = this.offsets;
        Parcel parcel = this.parcel;
        if (lastKey >= 0) {
            // Back-patch the size of the previous field
            int offset = offsets.get(lastKey);
            int dataPosition = parcel.dataPosition();
            parcel.setDataPosition(offset);
            parcel.writeInt(dataPosition - offset);
            // Restores the write position so the new header follows the previous payload.
            parcel.setDataPosition(dataPosition);
        }
        this.lastKey = key;
        offsets.put(key, parcel.dataPosition());
        // The zero is overwritten with the real size when the next beginKey call runs.
        parcel.writeInt(0);
        parcel.writeInt(key);
    }
}
