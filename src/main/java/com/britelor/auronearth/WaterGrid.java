/*
 * Loads an optional bitmap of possibly-wet cells from a zipped source index, and answers whether a
 * latitude/longitude box may contain water. `request` starts at most one asynchronous load per
 * index path and source digest, shared through a static map. `load` checks the metadata version,
 * the source digest and the SHA-256 before unpacking a fixed-size grid. When no grid can be
 * loaded, the future completes with null, and callers then do without it.
 */
package com.britelor.auronearth;

import java.io.ByteArrayInputStream;
import java.io.DataInputStream;
import java.io.IOException;
import java.nio.file.Path;
import java.util.Properties;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ConcurrentMap;
import java.util.concurrent.Executor;
import java.util.zip.GZIPInputStream;
import java.util.zip.ZipFile;

final class WaterGrid {
    /**
     * Holds one future per key for the life of the class. A load that failed stays stored as null,
     * so later requests for the same key do not retry.
     */
    private static final ConcurrentMap<String, CompletableFuture<WaterGrid>> SHARED =
            new ConcurrentHashMap<>();
    private final byte[] bits;

    private WaterGrid(byte[] bits) {
        this.bits = bits;
    }

    static CompletableFuture<WaterGrid> request(Path indexPath, ZipFile index,
            String sourceDigest, Executor executor) {
        if (index == null || sourceDigest == null ||
                index.getEntry("optimization/water-grid-v1.properties") == null) {
            return CompletableFuture.completedFuture(null);
        }
        // The normalized absolute path plus the digest makes one index file with one set of source
        // tiles map to one shared load.
        String key = indexPath.toAbsolutePath().normalize() + "|" + sourceDigest;
        return SHARED.computeIfAbsent(key, unused ->
                CompletableFuture.supplyAsync(() -> {
                    try {
                        return load(index, sourceDigest);
                    } catch (Exception e) {
                        System.getLogger("AuronEarth").log(System.Logger.Level.WARNING,
                                "Optional dry-area index unavailable; using exact native water checks: "
                                        + e.getMessage());
                        return null;
                    }
                }, executor));
    }

    static WaterGrid load(ZipFile index, String sourceDigest) throws IOException {
        Properties meta = new Properties();
        meta.load(new ByteArrayInputStream(PreparedSpawn.read(index,
                "optimization/water-grid-v1.properties", 16384)));
        if (!"water-grid-v1".equals(meta.getProperty("version")) ||
                !sourceDigest.equals(meta.getProperty("source-index-sha256"))) {
            throw new IOException("Dry-area index belongs to different source tiles");
        }
        byte[] compressed = PreparedSpawn.read(index, "optimization/water-grid-v1.bin.gz",
                3_000_000);
        if (!PreparedSpawn.sha(compressed).equals(meta.getProperty("sha256"))) {
            throw new IOException("Dry-area checksum mismatch");
        }
        try (DataInputStream input = new DataInputStream(
                new GZIPInputStream(new ByteArrayInputStream(compressed)))) {
            // Magic number and fixed header fields. Then 2592 tiles of 75 rows by 10 bytes follow,
            // 750 bytes each, which is 1,944,000 bytes.
            if (input.readInt() != 0x41574731 || input.readInt() != 2592
                    || input.readInt() != 1200 || input.readInt() != 16
                    || input.readInt() != 75 || input.readInt() != 10) {
                throw new IOException("Invalid dry-area dimensions");
            }
            byte[] loaded = new byte[1_944_000];
            input.readFully(loaded);
            // Rejects any extra bytes, so the payload must be exactly the size the header
            // promises.
            if (input.read() != -1) throw new IOException("Trailing dry-area bytes");
            return new WaterGrid(loaded);
        }
    }

    /**
     * Answers true whenever it cannot rule water out: on non-finite or inverted bounds, on bounds
     * out of range, or on any set bit.
     */
    boolean possibleWater(double south, double north, double west, double east) {
        if (!Double.isFinite(south + north + west + east) || south > north || west > east ||
                south < -90 || north > 90 || west < -180 || east >= 180) return true;
        // The grid is 5400 by 2700 cells at 15 per degree. The range is widened by one cell on
        // each side and clamped. For example, west -180 gives floor(0)-1 = -1, which clamps to 0.
        int minColumn = Math.max(0, (int) Math.floor((west + 180) * 15) - 1);
        int maxColumn = Math.min(5399, (int) Math.floor((east + 180) * 15) + 1);
        int minRow = Math.max(0, (int) Math.floor((90 - north) * 15) - 1);
        int maxRow = Math.min(2699, (int) Math.floor((90 - south) * 15) + 1);
        for (int row = minRow; row <= maxRow; row++) for (int column = minColumn; column <= maxColumn; column++) {
            // Tiles are 75 by 75 cells, laid out 72 per row, with bits packed most-significant
            // first. For row 80 and column 160: tile 1*72+2 = 74, local column 10, offset
            // 74*750+5*10+1 = 55551, mask 128>>>2 = 32.
            int tile = (row / 75) * 72 + (column / 75);
            int localColumn = column % 75;
            int offset = tile * 750 + (row % 75) * 10 + (localColumn / 8);
            if ((bits[offset] & (128 >>> (localColumn & 7))) != 0) return true;
        }
        return false;
    }
}
