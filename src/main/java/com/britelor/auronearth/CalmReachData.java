/*
 * Loads a gzipped binary table of grid cells, each holding a reach id and a metres value for three
 * scales, after checking the index file's version, a SHA digest of the bundled tile index and a
 * SHA digest of the data file itself. The constructor fills parallel arrays ordered by cell key.
 * at() maps a latitude and longitude onto the same grid and binary-searches nearby keys for the
 * closest stored cell.
 */
package com.britelor.auronearth;

import java.io.ByteArrayInputStream;
import java.io.DataInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.nio.file.Path;
import java.util.Arrays;
import java.util.Properties;
import java.util.zip.GZIPInputStream;

/**
 * Calm-reach planes at three scales, looked up by grid cell.
 */
public final class CalmReachData {
    /**
     * Cell keys are row * 8600 + column and strictly increasing, so at() can binary-search them;
     * entry i here matches entry i of every plane in metres and ids.
     */
    private final int[] keys;
    private final short[][] metres;
    private final int[][] ids;
    public final String signature;
    public final int sectionBlocks;

    public record Reach(int id, int metres) {}

    public CalmReachData(Path directory) throws IOException {
        Properties index = new Properties();
        try (var in = new ByteArrayInputStream(DataFiles.read(directory, "index.properties"))) {
            index.load(in);
        }
        if (!"middle-east-calm-reaches-v1".equals(index.getProperty("version")))
            throw new IOException("Wrong calm-reach data version");
        try (InputStream source = getClass().getResourceAsStream("/tile-index.properties")) {
            if (source == null || !EgyptMountainData.sha(source.readAllBytes())
                    .equals(index.getProperty("source-index-sha256")))
                throw new IOException("Calm reaches use a different geographic source");
        }
        byte[] waterway = DataFiles.read(directory, "middle-east-calm-reaches-v1.aer.gz");
        signature = EgyptMountainData.sha(waterway);
        // Anything over ten million bytes is rejected before decompression, even if the digest
        // matches.
        if (waterway.length > 10_000_000 || !signature.equals(index.getProperty("sha256")))
            throw new IOException("Calm-reach checksum mismatch");
        try (DataInputStream in = new DataInputStream(new GZIPInputStream(new ByteArrayInputStream(waterway)))) {
            if (in.readInt() != 0x41455231 || in.readInt() != 8600 || in.readInt() != 7600)
                throw new IOException("Wrong calm-reach header");
            int count = in.readInt();
            sectionBlocks = in.readInt();
            // The grid spacing must be exactly 0.005, the same step at() divides by, and the count
            // is capped at 500,000.
            if (count < 1 || count > 500_000 || sectionBlocks != 256 || in.readDouble() != 0.005)
                throw new IOException("Invalid calm-reach dimensions");
            keys = new int[count];
            metres = new short[3][count];
            ids = new int[3][count];
            for (int i = 0; i < count; i++) {
                keys[i] = in.readInt();
                // Each key must fall inside the 8600 by 7600 grid and exceed the previous key,
                // which rules out duplicates and keeps the array sorted.
                if (keys[i] < 0 || keys[i] >= 8600 * 7600 || i > 0 && keys[i] <= keys[i - 1])
                    throw new IOException("Invalid calm-reach node order");
                for (int plane = 0; plane < 3; plane++) {
                    metres[plane][i] = in.readShort();
                    ids[plane][i] = in.readInt();
                    if (metres[plane][i] < 0 || metres[plane][i] > 9000 || ids[plane][i] < 0 || ids[plane][i] >= count)
                        throw new IOException("Invalid calm-reach plane");
                }
            }
            // Any byte left after the last node fails the load.
            if (in.read() != -1) throw new IOException("Trailing calm-reach data");
        }
    }

    public Reach at(double latitude, double longitude, int scale) {
        // Only scales 200, 500 and 1000 pick a plane; any other value throws.
        int plane = switch (scale) {
            case 200 -> 0;
            case 500 -> 1;
            case 1000 -> 2;
            default -> throw new IllegalArgumentException("Unsupported calm-reach scale");
        };
        // Longitude 31.2023 gives gridX ≈ 1840.46 and latitude 29.9977 gives gridZ ≈ 3600.46, so
        // the cell is (1840, 3600) with key 3600 * 8600 + 1840 = 30,961,840.
        double gridX = (longitude - 22.0) / 0.005;
        double gridZ = (48.0 - latitude) / 0.005;
        int cellX = (int) Math.floor(gridX), cellZ = (int) Math.floor(gridZ);
        int best = -1;
        double bestDistance = Double.POSITIVE_INFINITY;
        // Search a small neighbourhood first and only widen it when no cell was found.
        for (int radius : new int[] {2, 6}) {
            for (int z = -radius; z <= radius; z++) for (int x = -radius; x <= radius; x++) {
                int mx = cellX + x, mz = cellZ + z;
                if (mx < 0 || mz < 0 || mx >= 8600 || mz >= 7600) continue;
                int index = Arrays.binarySearch(keys, mz * 8600 + mx);
                if (index < 0) continue;
                // Squared distance from the query point to each stored cell's centre picks the
                // nearest one. The strict comparison keeps the first cell found in row order when
                // distances tie. The second pass rescans the inner 5 by 5 block inside its 13 by
                // 13 block.
                double distance = (mx + 0.5 - gridX) * (mx + 0.5 - gridX)
                        + (mz + 0.5 - gridZ) * (mz + 0.5 - gridZ);
                if (distance < bestDistance) {
                    bestDistance = distance;
                    best = index;
                }
            }
            if (best >= 0) return new Reach(ids[plane][best], metres[plane][best]);
        }
        // Null means no stored cell lies within six cells on either axis.
        return null;
    }
}
