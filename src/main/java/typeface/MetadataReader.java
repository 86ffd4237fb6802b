package typeface;

import java.io.IOException;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.MappedByteBuffer;

/**
 * Finds the emoji metadata in a font file: the "Emji" entry of the OpenType "meta" table.
 */
public final class MetadataReader {

    private static final int META_TAG = 0x6D657461;  // "meta"
    private static final int EMJI_TAG = 0x456D6A69;  // "Emji"

    /**
     * Returns the metadata bytes as a read-only buffer. A font without them, or whose tables
     * point outside the file, throws IOException.
     */
    public static ByteBuffer read(MappedByteBuffer font) throws IOException {
        ByteBuffer data = font.duplicate().order(ByteOrder.BIG_ENDIAN);
        int size = data.limit();
        // Font header: sfnt version (4), table count (2), then 6 bytes of search hints; each
        // table record is tag, checksum, offset and length, 4 bytes each.
        check(size >= 12);
        int numTables = data.getShort(4) & 0xffff;
        check(12 + numTables * 16 <= size);
        long metaOffset = -1;
        for (int i = 0; i < numTables; i++) {
            int record = 12 + i * 16;
            if (data.getInt(record) == META_TAG) {
                metaOffset = data.getInt(record + 8) & 0xffffffffL;
                break;
            }
        }
        if (metaOffset < 0) {
            throw new IOException("Cannot read metadata.");
        }
        // meta table: version, flags, reserved, data map count (4 bytes each), then data maps of
        // tag, offset from the table start and length.
        check(metaOffset + 16 <= size);
        int meta = (int) metaOffset;
        long mapCount = data.getInt(meta + 12) & 0xffffffffL;
        check(meta + 16 + mapCount * 12 <= size);
        for (int i = 0; i < mapCount; i++) {
            int map = meta + 16 + i * 12;
            if (data.getInt(map) == EMJI_TAG) {
                long start = meta + (data.getInt(map + 4) & 0xffffffffL);
                long length = data.getInt(map + 8) & 0xffffffffL;
                check(start + length <= size);
                data.limit((int) (start + length));
                data.position((int) start);
                return data.slice().asReadOnlyBuffer();
            }
        }
        throw new IOException("Cannot read metadata.");
    }

    private static void check(boolean inside) throws IOException {
        if (!inside) {
            throw new IOException("Font file is truncated.");
        }
    }
}
