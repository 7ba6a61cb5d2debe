/*
 * Decodes one stored chunk into a tree of maps, lists, arrays and boxed numbers, and caps the
 * decoded size, array length and nesting depth. read picks the decompressor and wraps it in
 * Limited, so every decoded byte counts against MAX_BYTES. It then hands off to compound and
 * value, which call each other recursively. reason and companionEmpty only inspect the tree that
 * read returns, using map to treat a child value as a compound.
 */
package com.britelor.auronearth;

import java.io.ByteArrayInputStream;
import java.io.DataInputStream;
import java.io.FilterInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.zip.GZIPInputStream;
import java.util.zip.InflaterInputStream;

/** Bounded NBT reader and keep/trim decisions for the offline trim tool; no Bukkit classes. */
final class TrimNbt {
    /**
     * The same 16 MiB cap (16,777,216 bytes) applies to the total decoded bytes in Limited and to
     * each array in length.
     */
    private static final int MAX_BYTES = 16 * 1024 * 1024;
    /**
     * Each entry inside a compound and each element inside a list is one level deeper, so a very
     * deep chain fails with an IOException before it can exhaust the stack.
     */
    private static final int MAX_DEPTH = 512;
    /**
     * Bukkit persistent data is looked up under this key at the root first, then inside a Level
     * compound.
     */
    private static final String DATA = "ChunkBukkitValues";

    /** Decodes one stored chunk payload (1 gzip, 2 zlib, 3 none) into its root compound. */
    static Map<String, Object> read(byte[] data, int compression) throws IOException {
        InputStream raw = new ByteArrayInputStream(data);
        // The codes follow the region file format; any other code, 0 included, fails before
        // anything is read.
        InputStream stream = switch (compression) {
            case 1 -> new GZIPInputStream(raw);
            case 2 -> new InflaterInputStream(raw);
            case 3 -> raw;
            default -> throw new IOException("Unsupported chunk compression " + compression);
        };
        // Closing the DataInputStream closes the whole chain down to the byte array, including the
        // inflater.
        try (DataInputStream input = new DataInputStream(new Limited(stream))) {
            if (input.readByte() != 10) throw new IOException("Chunk root is not a compound");
            // The root's name is read and discarded; only its contents are returned.
            input.readUTF();
            return compound(input, 0);
        }
    }

    @SuppressWarnings("unchecked")
    static Map<String, Object> map(Object value) {
        if (value instanceof Map<?, ?> map) return (Map<String, Object>) map;
        throw new IllegalArgumentException("Not an NBT compound");
    }

    /** Why a chunk must be kept, from its Bukkit persistent data; null when it may be trimmed. */
    static String reason(Map<String, Object> root, long cutoffMillis) {
        // The checks run in order and the first one that matches gives the reason. For example,
        // trim_candidate 1000 with cutoff 2000 and no other keys gives null, but an extra key
        // "other:x" gives "foreign-data".
        Object values = root.get(DATA);
        if (values == null && root.get("Level") instanceof Map<?, ?> level) values = level.get(DATA);
        Map<String, Object> data = values == null ? Map.of() : map(values);
        // The mark must be a long tag; an int tag or a missing data container counts as
        // "not-tracked-new".
        if (!(data.get("auronearth:trim_candidate") instanceof Long created)) return "not-tracked-new";
        if (created > cutoffMillis) return "recent";
        if (data.containsKey("auronearth:trim_protected")) return "protected";
        if (data.containsKey("auronearth:cleanup_explicit")) return "explicit";
        for (String key : data.keySet()) if (!key.startsWith("auronearth:")) return "foreign-data";
        return null;
    }

    /** Whether an entities file chunk (Entities) or poi file chunk (Sections' Records) holds nothing. */
    static boolean companionEmpty(Map<String, Object> root, boolean entities) {
        // An Entities value that is not a list counts as not empty.
        if (entities) return root.get("Entities") == null || root.get("Entities") instanceof List<?> list && list.isEmpty();
        if (root.get("Sections") == null) return true;
        // Every section must itself be a compound, otherwise map throws. A single non-empty
        // Records list is enough to make the chunk non-empty.
        for (Object section : map(root.get("Sections")).values()) {
            Object records = map(section).get("Records");
            if (records != null && !(records instanceof List<?> list && list.isEmpty())) return false;
        }
        return true;
    }

    private static Map<String, Object> compound(DataInputStream input, int depth) throws IOException {
        if (depth > MAX_DEPTH) throw new IOException("NBT nested too deeply");
        Map<String, Object> result = new LinkedHashMap<>();
        // Entries are read until an end tag of type 0. A repeated name overwrites the earlier
        // value but keeps the earlier position in the map.
        for (int type; (type = input.readByte()) != 0; ) {
            String name = input.readUTF();
            result.put(name, value(input, type, depth + 1));
        }
        return result;
    }

    private static Object value(DataInputStream input, int type, int depth) throws IOException {
        return switch (type) {
            case 1 -> input.readByte();
            case 2 -> input.readShort();
            case 3 -> input.readInt();
            case 4 -> input.readLong();
            case 5 -> input.readFloat();
            case 6 -> input.readDouble();
            // readFully throws EOFException if the payload ends before the declared length.
            case 7 -> { byte[] array = new byte[length(input, 1)]; input.readFully(array); yield array; }
            case 8 -> input.readUTF();
            case 9 -> {
                if (depth > MAX_DEPTH) throw new IOException("NBT nested too deeply");
                int elementType = input.readByte(), count = input.readInt();
                // An empty list may name any element type, including 0. A non-empty list must use
                // types 1 to 12, and a negative count is rejected.
                if (count < 0 || count > 0 && (elementType < 1 || elementType > 12)) throw new IOException("Invalid NBT list");
                List<Object> list = new ArrayList<>();
                for (int i = 0; i < count; i++) list.add(value(input, elementType, depth + 1));
                yield list;
            }
            // The depth check for compounds happens in compound itself, so it is passed through
            // without increasing.
            case 10 -> compound(input, depth);
            case 11 -> { int[] array = new int[length(input, 4)]; for (int i = 0; i < array.length; i++) array[i] = input.readInt(); yield array; }
            case 12 -> { long[] array = new long[length(input, 8)]; for (int i = 0; i < array.length; i++) array[i] = input.readLong(); yield array; }
            default -> throw new IOException("Unknown NBT tag " + type);
        };
    }

    private static int length(DataInputStream input, int size) throws IOException {
        int length = input.readInt();
        // The multiplication is done in long so it cannot overflow. A long array of 2,097,152
        // elements is exactly 16,777,216 bytes and passes; one more element is rejected.
        if (length < 0 || (long) length * size > MAX_BYTES) throw new IOException("NBT array too large");
        return length;
    }

    /** Refuses payloads that decode beyond MAX_BYTES. */
    private static final class Limited extends FilterInputStream {
        /**
         * The stream wraps the decompressor, so the budget counts decompressed bytes, not stored
         * ones.
         */
        private long remaining = MAX_BYTES;

        Limited(InputStream input) {
            super(input);
        }

        private int count(int read) throws IOException {
            // Results of -1 (end of stream) and 0 are not counted. The exception comes on the
            // first read that takes the total past the cap.
            if (read > 0 && (remaining -= read) < 0) throw new IOException("Chunk NBT exceeds " + MAX_BYTES + " bytes");
            return read;
        }

        @Override public int read() throws IOException {
            int value = super.read();
            if (value >= 0) count(1);
            return value;
        }

        @Override public int read(byte[] buffer, int offset, int length) throws IOException {
            return count(super.read(buffer, offset, length));
        }
    }
}
