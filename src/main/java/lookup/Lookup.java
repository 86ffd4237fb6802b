package lookup;

import java.util.HashMap;

/**
 * A small map from names to what they resolve to, shared by parcel sections and their nested
 * sections.
 */
public final class Lookup extends HashMap<String, Object> {

    public Lookup(int capacity) {
        super(capacity);
    }
}
