/*
 * Checks an Anvil region file's two-sector header when it is opened, serves single chunk payloads
 * and their decoded NBT, and writes a compacted copy that leaves out a chosen set of chunk slots.
 * The constructor proves that every used location entry lies inside the file and that no two
 * entries share a sector, so later reads and stage can seek by table values without checking
 * again. estimated and stage take the same drop set, indexed by slot 0 to 1023. Guard locks the
 * session.lock files on the world path and its ancestors, and releases them on close.
 */
package com.britelor.auronearth;

import java.io.IOException;
import java.io.RandomAccessFile;
import java.nio.channels.FileChannel;
import java.nio.channels.FileLock;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardOpenOption;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.BitSet;
import java.util.List;
import java.util.Map;

/** Anvil region editor.  Kept chunks are copied with their stored bytes unchanged. */
final class TrimRegion implements AutoCloseable {
    static final int SECTOR = 4096;
    /**
     * The header is two sectors: 1024 four-byte location entries, then 1024 four-byte entries that
     * stage clears together with the location of each dropped slot.
     */
    static final int HEADER = SECTOR * 2;
    final Path file; final byte[] header = new byte[HEADER]; final long bytes;
    private final RandomAccessFile input;

    TrimRegion(Path file) throws IOException {
        this.file = file; input = new RandomAccessFile(file.toFile(), "r"); bytes = input.length();
        // If validation fails, the file is closed before the error is rethrown, because no caller
        // receives an object it could close.
        try {
            if (bytes < HEADER || bytes % SECTOR != 0) throw new IOException("Invalid Anvil size: " + file);
            // Sectors 0 and 1 hold the header itself, so marking them used makes any entry that
            // points into them fail the overlap test.
            input.readFully(header); BitSet used = new BitSet(); used.set(0, 2);
            for (int i = 0; i < 1024; i++) {
                // An all-zero entry is an empty slot; an entry with offset 0 and a nonzero count
                // is rejected below by off < 2.
                int off = offset(i), count = count(i); if (off == 0 && count == 0) continue;
                // Example: offset 2 with count 3 covers sectors 2 to 4 and needs at least 5 × 4096
                // = 20480 bytes; a later entry that starts at sector 4 finds a set bit and is
                // refused.
                if (off < 2 || count == 0 || (long) (off + count) * SECTOR > bytes || used.get(off, off + count).cardinality() != 0)
                    throw new IOException("Invalid/overlapping Anvil sectors: " + file);
                used.set(off, off + count);
            }
        } catch (Throwable error) { input.close(); throw error; }
    }
    /**
     * A location entry is a 3-byte big-endian sector index: bytes 00 00 02 give sector 2, which
     * starts at byte 8192.
     */
    int offset(int i) { int p = i * 4; return ((header[p] & 255) << 16) | ((header[p + 1] & 255) << 8) | (header[p + 2] & 255); }
    int count(int i) { return header[i * 4 + 3] & 255; }
    boolean present(int i) { return offset(i) != 0; }

    byte[] payload(int i) throws IOException {
        // The first four bytes at the chunk's sector are a big-endian length that covers the
        // compression byte and the data, so it may not exceed the allocated sectors minus that
        // length field; a one-sector chunk allows at most 4092.
        input.seek((long) offset(i) * SECTOR); int length = input.readInt();
        if (length < 1 || length > count(i) * SECTOR - 4) throw new IOException("Invalid chunk size");
        byte[] result = new byte[length]; input.readFully(result); return result;
    }
    Map<String,Object> nbt(int i) throws IOException {
        // The first payload byte is the compression type; when its high bit is set the data is
        // kept in an external file, and this method refuses it.
        byte[] stored = payload(i); int compression = stored[0] & 255;
        if ((compression & 128) != 0) throw new IOException("External .mcc chunk kept");
        return TrimNbt.read(Arrays.copyOfRange(stored, 1, stored.length), compression);
    }
    long estimated(BitSet drop) {
        // Counts the two header sectors plus the sectors of every kept chunk, which matches the
        // length stage produces.
        long sectors = 2; for (int i = 0; i < 1024; i++) if (present(i) && !drop.get(i)) sectors += count(i);
        return sectors * SECTOR;
    }

    void stage(Path target, BitSet drop) throws IOException {
        try (RandomAccessFile output = new RandomAccessFile(target.toFile(), "rw")) {
            // Starting from a copy of the header keeps the second-sector values of kept chunks;
            // the zeroed header written first is overwritten by the finished table at the end.
            byte[] table = header.clone(); output.setLength(0); output.write(new byte[HEADER]); int cursor = 2; byte[] buffer = new byte[SECTOR];
            for (int i = 0; i < 1024; i++) {
                if (!present(i) || drop.get(i)) { Arrays.fill(table, i * 4, i * 4 + 4, (byte) 0); Arrays.fill(table, SECTOR + i * 4, SECTOR + i * 4 + 4, (byte) 0); continue; }
                // Kept chunks are packed in slot order from sector 2; only the offset bytes change
                // and the count byte stays. Example: a 3-sector chunk placed at cursor 2 fills
                // sectors 2 to 4 and moves the cursor to 5.
                int count = count(i); table[i * 4] = (byte) (cursor >>> 16); table[i * 4 + 1] = (byte) (cursor >>> 8); table[i * 4 + 2] = (byte) cursor;
                input.seek((long) offset(i) * SECTOR); output.seek((long) cursor * SECTOR);
                for (int s = 0; s < count; s++) { input.readFully(buffer); output.write(buffer); }
                cursor += count;
            }
            // The table is written only after all chunk data, the file is cut to the last used
            // sector, and force flushes both data and metadata to disk.
            output.seek(0); output.write(table); output.setLength((long) cursor * SECTOR); output.getChannel().force(true);
        }
    }
    @Override public void close() throws IOException { input.close(); }

    /** Owns every FileLock/channel created for one world and releases them on close. */
    static final class Guard implements AutoCloseable {
        private final List<FileChannel> channels = new ArrayList<>();
        private final List<FileLock> locks = new ArrayList<>();
        Guard(Path world) throws IOException {
            Path current = world;
            try {
                // Walks from the world folder up to the filesystem root, so a lock file in any
                // ancestor folder also counts; a symbolic link at any level aborts.
                for (; current != null; current = current.getParent()) {
                    if (Files.isSymbolicLink(current)) throw new IOException("Symbolic world paths are not supported");
                    Path lock = current.resolve("session.lock");
                    if (Files.exists(lock)) {
                        FileChannel channel = FileChannel.open(lock, StandardOpenOption.WRITE);
                        channels.add(channel);
                        // tryLock returns null while another process holds the lock, which is
                        // reported as the world being in use; it never waits.
                        FileLock fileLock = channel.tryLock();
                        if (fileLock == null) throw new IOException("World is in use; fully stop Paper first");
                        locks.add(fileLock);
                    }
                }
                if (locks.isEmpty()) throw new IOException("No Minecraft session.lock found; refusing unknown storage");
            } catch (Exception error) {
                // Releases the locks and channels already taken before the error is wrapped.
                close();
                throw new IOException("Cannot exclusively lock stopped world: " + error.getMessage(), error);
            }
        }
        @Override public void close() throws IOException {
            IOException first = null;
            // Each lock and channel is attempted even after a failure, and one IOException from
            // these steps is rethrown at the end.
            for (FileLock lock : locks) try { lock.release(); } catch (IOException error) { first = error; }
            for (FileChannel channel : channels) try { channel.close(); } catch (IOException error) { first = error; }
            if (first != null) throw first;
        }
    }
}
