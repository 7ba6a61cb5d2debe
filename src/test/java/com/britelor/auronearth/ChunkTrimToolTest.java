package com.britelor.auronearth;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class ChunkTrimToolTest {
    private static final long OLD = 1_000L;

    /** Writes an Anvil region file; a chunk's value is {compression, payload...}; gap leaves a free sector first. */
    static void region(Path file, Map<Integer, byte[]> chunks, boolean gap) throws IOException {
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        byte[] header = new byte[8192];
        int sector = gap ? 3 : 2;
        ByteArrayOutputStream body = new ByteArrayOutputStream();
        if (gap) body.write(new byte[4096]);
        for (var chunk : new TreeMap<>(chunks).entrySet()) {
            int length = chunk.getValue().length, count = (length + 4 + 4095) / 4096;
            int at = chunk.getKey() * 4;
            header[at] = (byte) (sector >> 16); header[at + 1] = (byte) (sector >> 8); header[at + 2] = (byte) sector;
            header[at + 3] = (byte) count;
            new DataOutputStream(body).writeInt(length);
            body.write(chunk.getValue());
            body.write(new byte[count * 4096 - length - 4]);
            sector += count;
        }
        bytes.write(header);
        bytes.write(body.toByteArray());
        Files.createDirectories(file.getParent());
        Files.write(file, bytes.toByteArray());
    }

    static byte[] stored(Map<String, Object> root, int compression) throws IOException {
        byte[] nbt = TrimNbtTest.nbt(root, compression == 4 ? 3 : compression);
        byte[] result = new byte[nbt.length + 1];
        result[0] = (byte) compression;
        System.arraycopy(nbt, 0, result, 1, nbt.length);
        return result;
    }

    static Path world(Path folder) throws IOException {
        Path world = folder.resolve("world");
        Files.createDirectories(world);
        Files.createFile(world.resolve("session.lock"));
        return world;
    }

    @Test
    void scanListsOnlyOldTrackedChunksWithoutProtectionOrCompanionData(@TempDir Path folder) throws Exception {
        Path world = world(folder);
        Map<String, Object> candidate = Map.of("auronearth:trim_candidate", OLD);
        region(world.resolve("region/r.0.0.mca"), Map.of(
                0, stored(TrimNbtTest.chunk(0, 0, candidate), 2),
                1, stored(TrimNbtTest.chunk(1, 0, Map.of("auronearth:trim_candidate", OLD, "auronearth:trim_protected", (byte) 1)), 1),
                2, stored(TrimNbtTest.chunk(2, 0, null), 2),
                3, stored(TrimNbtTest.chunk(3, 0, candidate), 3),
                32, stored(TrimNbtTest.chunk(5, 5, candidate), 2),
                33, stored(TrimNbtTest.chunk(1, 1, candidate), 4),
                34, stored(TrimNbtTest.chunk(2, 1, Map.of("auronearth:trim_candidate", System.currentTimeMillis())), 2)), false);
        region(world.resolve("entities/r.0.0.mca"), Map.of(
                0, stored(Map.of("Entities", List.of()), 2),
                3, stored(Map.of("Entities", List.of(Map.of("id", "minecraft:cow"))), 2)), false);
        ChunkTrimTool.Result result = ChunkTrimTool.process(world, false, null, OLD + 3_600_000L, 128, 2, 0, "");
        assertEquals(7, result.inspected());
        assertEquals(1, result.eligible());
        assertEquals(0, result.removed());
        assertEquals(Map.of("coordinate-mismatch", 1, "entities", 1, "not-tracked-new", 1, "protected", 1,
                "recent", 1, "unreadable-or-unsupported", 1), result.kept());
    }
}
