/*
 * Exercises TrimNbt, the NBT reader and keep-or-trim classifier for chunk data, using payloads
 * that this class writes itself. nbt() serialises a map tree into NBT, optionally wrapped in gzip
 * or zlib. It does this by recursing through payload(), which asks type() for each child's tag id.
 * chunk() builds a minimal chunk root, which the tests extend or pass to TrimNbt.reason and
 * TrimNbt.companionEmpty. The checks cover round trips of every tag kind, refusal of bad codes and
 * malformed data, the reasons a chunk is kept, and when entity and POI records count as empty.
 */
package com.britelor.auronearth;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.util.Arrays;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.zip.DeflaterOutputStream;
import java.util.zip.GZIPOutputStream;

import org.junit.jupiter.api.Test;

class TrimNbtTest {
    /** A minimal NBT writer for test payloads: root compound with an empty name. */
    static byte[] nbt(Map<String, Object> root, int compression) throws IOException {
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        // Code 1 wraps the bytes in gzip, 2 in zlib through DeflaterOutputStream, and any other
        // code writes them raw. The tests pass 3 for uncompressed and hand TrimNbt.read the same
        // code.
        try (OutputStream stream = compression == 1 ? new GZIPOutputStream(bytes)
                : compression == 2 ? new DeflaterOutputStream(bytes) : bytes;
             DataOutputStream out = new DataOutputStream(stream)) {
            // Tag id 10 (compound) with an empty name heads the root, as in a chunk file. payload
            // then writes only the entries, with no second header.
            out.writeByte(10);
            out.writeUTF("");
            payload(out, root);
        }
        // The bytes are taken only after the try block has closed the streams, so the gzip or
        // deflate trailer has been flushed. Reading them earlier would give a truncated stream.
        return bytes.toByteArray();
    }

    /**
     * A boxed Byte or Short is needed to get ids 1 and 2, since a plain int literal boxes to
     * Integer and maps to 3. Unsupported types throw IllegalArgumentException.
     */
    private static int type(Object value) {
        return switch (value) {
            case Byte b -> 1; case Short s -> 2; case Integer i -> 3; case Long l -> 4; case Float f -> 5;
            case Double d -> 6; case byte[] a -> 7; case String s -> 8; case List<?> l -> 9; case Map<?, ?> m -> 10;
            case int[] a -> 11; case long[] a -> 12; default -> throw new IllegalArgumentException();
        };
    }

    /**
     * Writes only the value body. The Map branch writes each entry's type byte and name before it
     * recurses.
     */
    private static void payload(DataOutputStream out, Object value) throws IOException {
        switch (value) {
            case Byte b -> out.writeByte(b);
            case Short s -> out.writeShort(s);
            case Integer i -> out.writeInt(i);
            case Long l -> out.writeLong(l);
            case Float f -> out.writeFloat(f);
            case Double d -> out.writeDouble(d);
            case byte[] a -> { out.writeInt(a.length); out.write(a); }
            case String s -> out.writeUTF(s);
            case List<?> list -> {
                // An empty list is written with element type 0. Otherwise the first element's id
                // stands for the whole list, because an NBT list holds a single element type.
                out.writeByte(list.isEmpty() ? 0 : type(list.getFirst()));
                out.writeInt(list.size());
                for (Object element : list) payload(out, element);
            }
            case Map<?, ?> map -> {
                for (var entry : map.entrySet()) {
                    out.writeByte(type(entry.getValue()));
                    // Compound keys must be Strings; any other key type fails this cast with
                    // ClassCastException.
                    out.writeUTF((String) entry.getKey());
                    payload(out, entry.getValue());
                }
                // The end tag closes the compound; without it, a reader would run on into the
                // following bytes.
                out.writeByte(0);
            }
            case int[] a -> { out.writeInt(a.length); for (int v : a) out.writeInt(v); }
            case long[] a -> { out.writeInt(a.length); for (long v : a) out.writeLong(v); }
            default -> throw new IllegalArgumentException();
        }
    }

    /** A 1.18+ chunk root at x,z with the given Bukkit persistent data (none when null). */
    static Map<String, Object> chunk(int x, int z, Map<String, Object> values) {
        // LinkedHashMap keeps the insertion order, so the written bytes are repeatable and callers
        // can add further keys.
        Map<String, Object> root = new LinkedHashMap<>();
        root.put("DataVersion", 4000);
        root.put("xPos", x);
        root.put("zPos", z);
        root.put("Status", "minecraft:full");
        // One section with a single-stone palette gives the root the list-of-compounds shape that
        // real chunk sections have.
        root.put("sections", List.of(Map.of("Y", (byte) 0, "block_states",
                Map.of("palette", List.of(Map.of("Name", "minecraft:stone"))))));
        // When values is null, ChunkBukkitValues is left out entirely. reason() reports that
        // untracked case as not-tracked-new.
        if (values != null) root.put("ChunkBukkitValues", values);
        return root;
    }

    @Test
    void readsEveryTagInGzipZlibAndUncompressedPayloadsAndRefusesOthers() throws IOException {
        // The chunk is copied into a mutable map so that one tag of each remaining kind can be
        // added: a short list, long, int and byte arrays, a float and a double.
        Map<String, Object> root = new LinkedHashMap<>(chunk(-3, 7, Map.of("auronearth:trim_candidate", 5L)));
        root.put("values", List.of((short) 2, (short) -1));
        root.put("heights", new long[] {1L, -2L});
        root.put("ids", new int[] {4});
        root.put("raw", new byte[] {9});
        root.put("scale", 0.5f);
        root.put("time", 2.25);
        // Codes 1, 2 and 3 cover gzip, zlib and uncompressed; each pass writes and reads with the
        // same code.
        for (int compression = 1; compression <= 3; compression++) {
            Map<String, Object> read = TrimNbt.read(nbt(root, compression), compression);
            assertEquals(-3, read.get("xPos"));
            assertEquals("minecraft:full", read.get("Status"));
            assertEquals(List.of((short) 2, (short) -1), read.get("values"));
            assertArrayEquals(new long[] {1L, -2L}, (long[]) read.get("heights"));
            assertArrayEquals(new int[] {4}, (int[]) read.get("ids"));
            assertArrayEquals(new byte[] {9}, (byte[]) read.get("raw"));
            assertEquals(0.5f, read.get("scale"));
            assertEquals(2.25, read.get("time"));
            // TrimNbt.map unwraps nested compounds, including a compound taken from a list
            // element.
            assertEquals(5L, TrimNbt.map(read.get("ChunkBukkitValues")).get("auronearth:trim_candidate"));
            assertEquals((byte) 0, TrimNbt.map(((List<?>) read.get("sections")).getFirst()).get("Y"));
        }
        byte[] plain = nbt(root, 3);
        // Code 4 is refused, half of a valid payload ends mid-tag, and a root starting with tag 9
        // instead of 10 is refused.
        assertThrows(IOException.class, () -> TrimNbt.read(plain, 4));
        assertThrows(IOException.class, () -> TrimNbt.read(Arrays.copyOf(plain, plain.length / 2), 3));
        assertThrows(IOException.class, () -> TrimNbt.read(new byte[] {9, 0, 0}, 3));
        assertThrows(IllegalArgumentException.class, () -> TrimNbt.map(List.of()));
    }

    @Test
    void reasonKeepsUntrackedRecentProtectedExplicitAndForeignChunks() {
        // A candidate stamp above the cutoff is recent. A stamp equal to it, as tested below, is
        // not recent.
        long cutoff = 10_000;
        assertEquals("not-tracked-new", TrimNbt.reason(chunk(0, 0, null), cutoff));
        // A candidate stamp stored as a byte instead of a long still counts as not tracked.
        assertEquals("not-tracked-new", TrimNbt.reason(chunk(0, 0, Map.of("auronearth:trim_candidate", (byte) 1)), cutoff));
        assertEquals("recent", TrimNbt.reason(chunk(0, 0, Map.of("auronearth:trim_candidate", cutoff + 1)), cutoff));
        assertEquals("protected", TrimNbt.reason(chunk(0, 0, Map.of("auronearth:trim_candidate", 1L,
                "auronearth:trim_protected", (byte) 1)), cutoff));
        assertEquals("explicit", TrimNbt.reason(chunk(0, 0, Map.of("auronearth:trim_candidate", 1L,
                "auronearth:cleanup_explicit", (byte) 1)), cutoff));
        // A key from another namespace keeps the chunk as foreign-data, even though its stamp is
        // old.
        assertEquals("foreign-data", TrimNbt.reason(chunk(0, 0, Map.of("auronearth:trim_candidate", 1L,
                "otherplugin:home", "x")), cutoff));
        // A null reason means nothing keeps the chunk. Here the stamp equals the cutoff and the
        // only other key is the plugin's own travel_audit.
        assertNull(TrimNbt.reason(chunk(0, 0, Map.of("auronearth:trim_candidate", cutoff,
                "auronearth:travel_audit", (byte) 1)), cutoff));
        // Pre-1.18 chunks keep their data inside Level.
        assertNull(TrimNbt.reason(Map.of("Level", Map.of("ChunkBukkitValues", Map.of("auronearth:trim_candidate", 1L))), cutoff));
    }

    @Test
    void companionEmptyLooksAtEntitiesAndPoiRecords() {
        // With the second argument true, the entity file is judged: it is empty when Entities is
        // an empty list or absent.
        assertTrue(TrimNbt.companionEmpty(Map.of("Entities", List.of()), true));
        assertTrue(TrimNbt.companionEmpty(Map.of(), true));
        assertFalse(TrimNbt.companionEmpty(Map.of("Entities", List.of(Map.of("id", "minecraft:cow"))), true));
        // With false, the POI sections' Records lists decide; a Valid flag alongside an empty list
        // does not make it non-empty.
        assertTrue(TrimNbt.companionEmpty(Map.of("Sections", Map.of("0", Map.of("Records", List.of(), "Valid", (byte) 1))), false));
        // A single record in any one section makes the whole file non-empty.
        assertFalse(TrimNbt.companionEmpty(Map.of("Sections", Map.of("0", Map.of("Records", List.of()),
                "4", Map.of("Records", List.of(Map.of("type", "minecraft:home"))))), false));
        // Sections must be a compound keyed by section; a list is refused.
        assertThrows(IllegalArgumentException.class, () -> TrimNbt.companionEmpty(Map.of("Sections", List.of()), false));
    }
}
