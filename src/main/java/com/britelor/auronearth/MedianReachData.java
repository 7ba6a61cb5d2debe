/*
 * Loads river median elevation ranges for grid nodes from a data directory and answers
 * nearest-node lookups. The constructor checks several things before decoding: the index version,
 * that the bundled tile index hashes to the recorded value, and the payload hash. It then reads a
 * fixed header, one table of lower and upper ranges per scale, and a sorted list of node keys,
 * each with a region id per scale. Any mismatch throws IOException, so a built instance holds
 * checked arrays. at maps a coordinate onto the 0.005-degree grid and binary-searches the keys.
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
 * River median elevation ranges for grid nodes, grouped into regions at
 * three scales (200, 500 and 1000).
 */
public final class MedianReachData {
    /**
     * keys are strictly ascending so at can binary-search them; ids[slot][node] indexes
     * lower[slot] and upper[slot].
     */
    private final int[] keys;
    private final int[][] ids;
    private final double[][] lower, upper;
    public final String signature;
    public final int sectionBlocks;

    public record Reach(int id, double lowerMetres, double upperMetres) {}

    /**
     * Number of ranges for one scale; scales other than 200, 500 and 1000 throw
     * IllegalArgumentException.
     */
    public int regions(int scale) {
        return lower[slot(scale)].length;
    }

    private static int slot(int scale) {
        return switch (scale) {
            case 200 -> 0;
            case 500 -> 1;
            case 1000 -> 2;
            default -> throw new IllegalArgumentException("Unsupported median river scale");
        };
    }

    public MedianReachData(Path directory) throws IOException {
        Properties properties = new Properties();
        try (var input = new ByteArrayInputStream(DataFiles.read(directory, "index.properties"))) {
            properties.load(input);
        }
        if (!"middle-east-river-medians-v1".equals(properties.getProperty("version")))
            throw new IOException("Wrong river-median data version");
        // A missing tile-index resource, or one whose hash differs from source-index-sha256, is
        // rejected.
        try (InputStream input = getClass().getResourceAsStream("/tile-index.properties")) {
            if (input == null || !EgyptMountainData.sha(input.readAllBytes())
                    .equals(properties.getProperty("source-index-sha256")))
                throw new IOException("River medians use a different geographic source");
        }
        byte[] payload = DataFiles.read(directory, "middle-east-river-medians-v1.arm.gz");
        // The payload hash becomes signature only after it matches the recorded sha256.
        signature = EgyptMountainData.sha(payload);
        if (!signature.equals(properties.getProperty("sha256")))
            throw new IOException("River median checksum mismatch");
        try (DataInputStream input = new DataInputStream(new GZIPInputStream(
                new ByteArrayInputStream(payload)))) {
            // The header must hold the expected magic value and an 8600 by 7600 grid.
            if (input.readInt() != 0x41524D31 || input.readInt() != 8600 || input.readInt() != 7600)
                throw new IOException("Wrong river median header");
            int nodeCount = input.readInt();
            sectionBlocks = input.readInt();
            // Node count must be 1 to 500000, section size 256 and grid step 0.005.
            if (nodeCount < 1 || nodeCount > 500000 || sectionBlocks != 256 || input.readDouble() != 0.005)
                throw new IOException("Invalid river median dimensions");
            keys = new int[nodeCount];
            ids = new int[3][nodeCount];
            lower = new double[3][];
            upper = new double[3][];
            for (int slot = 0; slot < 3; slot++) {
                int regionCount = input.readInt();
                // Each scale has between 1 and nodeCount ranges; each range must be finite,
                // ordered and within -12000 to 9000.
                if (regionCount < 1 || regionCount > nodeCount)
                    throw new IOException("Invalid median region count");
                lower[slot] = new double[regionCount];
                upper[slot] = new double[regionCount];
                for (int id = 0; id < regionCount; id++) {
                    double low = input.readDouble(), high = input.readDouble();
                    if (!Double.isFinite(low) || !Double.isFinite(high) || low > high
                            || low < -12000 || high > 9000)
                        throw new IOException("Invalid river median samples");
                    lower[slot][id] = low;
                    upper[slot][id] = high;
                }
            }
            for (int node = 0; node < nodeCount; node++) {
                keys[node] = input.readInt();
                // Keys must lie inside the grid and rise strictly, so duplicates fail here.
                if (keys[node] < 0 || keys[node] >= 8600 * 7600 || node > 0 && keys[node] <= keys[node - 1])
                    throw new IOException("Invalid median node order");
                for (int slot = 0; slot < 3; slot++) {
                    ids[slot][node] = input.readInt();
                    if (ids[slot][node] < 0 || ids[slot][node] >= lower[slot].length)
                        throw new IOException("Invalid median region ID");
                }
            }
            // Any byte after the last node is an error.
            if (input.read() != -1) throw new IOException("Trailing river median data");
        }
    }

    /** Nearest node within a small window, widened once if nothing is found; null if none. */
    public Reach at(double lat, double lon, int scale) {
        int slot = slot(scale);
        // The grid starts at longitude 22 and latitude 48, with columns running east and rows
        // south at 0.005 degrees. Example: lat 30.0012, lon 31.0012 gives x about 1800.24 and z
        // about 3599.76, so cx 1800 and cz 3599.
        double x = (lon - 22.0) / 0.005, z = (48.0 - lat) / 0.005;
        int cx = (int) Math.floor(x), cz = (int) Math.floor(z);
        int best = -1;
        double bestDistance = Double.POSITIVE_INFINITY;
        // The first pass scans a 5x5 window. Only if it finds no node does the second pass scan
        // 13x13, rechecking the inner cells.
        for (int search : new int[] {2, 6}) {
            for (int dz = -search; dz <= search; dz++) {
                for (int dx = -search; dx <= search; dx++) {
                    int nx = cx + dx, nz = cz + dz;
                    if (nx < 0 || nz < 0 || nx >= 8600 || nz >= 7600) continue;
                    int index = Arrays.binarySearch(keys, nz * 8600 + nx);
                    if (index >= 0) {
                        // Squared distance in grid cells from the query to the node's cell centre;
                        // on a tie the first node found is kept.
                        double distance = (nx + 0.5 - x) * (nx + 0.5 - x)
                                + (nz + 0.5 - z) * (nz + 0.5 - z);
                        if (distance < bestDistance) {
                            bestDistance = distance;
                            best = index;
                        }
                    }
                }
            }
            if (best >= 0) {
                int id = ids[slot][best];
                return new Reach(id, lower[slot][id], upper[slot][id]);
            }
        }
        // No node within six cells in either direction.
        return null;
    }
}
