// Part of the stand-in for Paper 26.2 (not Paper): one Anvil region file (r.X.Z.mca) of 32x32 chunks.
package org.bukkit.craftbukkit.chunk;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.Closeable;
import java.io.IOException;
import java.io.RandomAccessFile;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.BitSet;
import java.util.Map;
import java.util.zip.DeflaterOutputStream;

/**
 * Anvil layout: 4 KiB sectors; sector 0 holds 1024 big-endian locations (offset in sectors &lt;&lt; 8 | sector count),
 * sector 1 the 1024 last-write timestamps (epoch seconds); index of a chunk = (x &amp; 31) + (z &amp; 31) * 32.
 * Each chunk: int length (payload + 1), byte compression (1 gzip, 2 zlib, 3 none), payload; padded to whole sectors.
 * Chunks are written with zlib. Chunk coordinates may be local (0..31) or global; only the low five bits count.
 */
public final class RegionFile implements Closeable {
    private static final int SECTOR = 4096;
    private static final int MAX_SECTORS = 255;

    private final RandomAccessFile file;
    private final int[] locations = new int[1024];
    private final int[] timestamps = new int[1024];
    private final BitSet used = new BitSet();

    public RegionFile(Path path) throws IOException {
        Path parent = path.toAbsolutePath().getParent();
        if (parent != null) {
            Files.createDirectories(parent);
        }
        file = new RandomAccessFile(path.toFile(), "rw");
        try {
            if (file.length() < 2L * SECTOR) {
                file.setLength(2L * SECTOR);
                file.seek(0);
                file.write(new byte[2 * SECTOR]);
            }
            file.seek(0);
            for (int i = 0; i < 1024; i++) {
                locations[i] = file.readInt();
            }
            for (int i = 0; i < 1024; i++) {
                timestamps[i] = file.readInt();
            }
            used.set(0, 2);
            long sectors = (file.length() + SECTOR - 1) / SECTOR;
            for (int i = 0; i < 1024; i++) {
                int offset = locations[i] >>> 8;
                int count = locations[i] & 0xFF;
                if (count == 0 || offset < 2 || offset + count > sectors) {
                    locations[i] = 0;
                    continue;
                }
                used.set(offset, offset + count);
            }
        } catch (IOException | RuntimeException e) {
            file.close();
            throw e;
        }
    }

    /** The file name of the region holding chunk (chunkX, chunkZ). */
    public static String fileName(int chunkX, int chunkZ) {
        return "r." + (chunkX >> 5) + "." + (chunkZ >> 5) + ".mca";
    }

    private static int index(int x, int z) {
        return (x & 31) + (z & 31) * 32;
    }

    public synchronized boolean has(int x, int z) {
        return locations[index(x, z)] != 0;
    }

    /** The uncompressed payload (NBT bytes) of a chunk, or null when the region does not hold it. */
    public synchronized byte[] read(int x, int z) throws IOException {
        int location = locations[index(x, z)];
        if (location == 0) {
            return null;
        }
        int offset = location >>> 8;
        int count = location & 0xFF;
        file.seek((long) offset * SECTOR);
        int length = file.readInt();
        if (length <= 0 || length > count * SECTOR - 4) {
            throw new IOException("Chunk " + (x & 31) + "," + (z & 31) + " has a bad length " + length);
        }
        int compression = file.readUnsignedByte();
        if ((compression & 0x80) != 0) {
            throw new IOException("Chunk " + (x & 31) + "," + (z & 31) + " is stored outside the region (.mcc)");
        }
        byte[] compressed = new byte[length - 1];
        file.readFully(compressed);
        try (var in = NbtIo.decompress(new ByteArrayInputStream(compressed), compression)) {
            return in.readAllBytes();
        }
    }

    public Map<String, Object> readNbt(int x, int z) throws IOException {
        byte[] payload = read(x, z);
        return payload == null ? null : NbtIo.fromBytes(payload, NbtIo.NONE);
    }

    /** Stores a chunk's uncompressed payload (NBT bytes), zlib-compressed, in free sectors (first fit). */
    public synchronized void write(int x, int z, byte[] payload) throws IOException {
        ByteArrayOutputStream buffer = new ByteArrayOutputStream(payload.length / 2 + 64);
        try (DeflaterOutputStream deflater = new DeflaterOutputStream(buffer)) {
            deflater.write(payload);
        }
        byte[] compressed = buffer.toByteArray();
        int count = (compressed.length + 5 + SECTOR - 1) / SECTOR;
        if (count > MAX_SECTORS) {
            throw new IOException("Chunk " + (x & 31) + "," + (z & 31) + " is too large for a region sector run");
        }
        int index = index(x, z);
        int old = locations[index];
        int offset = allocate(count);  // as vanilla: new sectors first, the old ones are freed once the header points away
        byte[] block = new byte[count * SECTOR];
        block[0] = (byte) ((compressed.length + 1) >>> 24);
        block[1] = (byte) ((compressed.length + 1) >>> 16);
        block[2] = (byte) ((compressed.length + 1) >>> 8);
        block[3] = (byte) (compressed.length + 1);
        block[4] = (byte) NbtIo.ZLIB;
        System.arraycopy(compressed, 0, block, 5, compressed.length);
        file.seek((long) offset * SECTOR);
        file.write(block);
        used.set(offset, offset + count);
        header(index, offset << 8 | count, (int) (System.currentTimeMillis() / 1000L));
        if (old != 0) {
            used.clear(old >>> 8, (old >>> 8) + (old & 0xFF));
        }
    }

    public void writeNbt(int x, int z, Map<String, Object> root) throws IOException {
        write(x, z, NbtIo.toBytes(root, NbtIo.NONE));
    }

    private int allocate(int count) {
        int start = used.nextClearBit(2);
        while (true) {
            int end = used.nextSetBit(start);
            if (end < 0 || end - start >= count) {
                return start;
            }
            start = used.nextClearBit(end);
        }
    }

    private void header(int index, int location, int timestamp) throws IOException {
        locations[index] = location;
        timestamps[index] = timestamp;
        file.seek(index * 4L);
        file.writeInt(location);
        file.seek(SECTOR + index * 4L);
        file.writeInt(timestamp);
    }

    @Override
    public synchronized void close() throws IOException {
        file.close();
    }
}
