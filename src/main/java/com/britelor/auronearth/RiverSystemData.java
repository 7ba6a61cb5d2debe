/*
 * Loads a gzip-compressed list of river nodes, each holding a grid cell, a system id and an
 * elevation. Before use it checks the index version, the tile index the data was built from and
 * the file checksum. Nodes stay sorted by cell key, so at() can binary-search a small window
 * around a coordinate for the nearest node's system. levels() turns each system's node elevations
 * into one water height.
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

/** Major river systems as nodes on a 0.005-degree grid.

 Handles both the plain version and the sea-contact version. In the latter, every system
 carries a flag telling whether it reaches the sea.
 */
public final class RiverSystemData {
    private final int[] keys;
    private final int[] ids;
    private final double[] elevations;
    private final boolean[] seaConnected;
    /**
     * Number of systems; ids run from 0 to systems-1.
     */
    public final int systems;
    /**
     * Hash of the compressed file from EgyptMountainData.sha, which must equal the index's sha256
     * entry.
     */
    public final String signature;
    public boolean seaConnected(int system) { return seaConnected[system]; }

    public RiverSystemData(Path directory) throws IOException {
        Properties index = new Properties();
        try (java.io.ByteArrayInputStream input = new java.io.ByteArrayInputStream(
                DataFiles.read(directory, "index.properties"))) { index.load(input); }
        // The version string chooses the file name, the header magic and whether per-system sea
        // flags follow; any other version is rejected.
        boolean seaContact = "middle-east-river-systems-sea-v1".equals(index.getProperty("version"));
        if (!seaContact && !"middle-east-river-systems-v1".equals(index.getProperty("version")))
            throw new IOException("Wrong river system data version");
        try (InputStream source = getClass().getResourceAsStream("/tile-index.properties")) {
            // The bundled /tile-index.properties must hash to the value stored in the index, which
            // ties the river data to the same tile source.
            if (source == null || !EgyptMountainData.sha(source.readAllBytes())
                    .equals(index.getProperty("source-index-sha256")))
                throw new IOException("River systems use a different geographic source");
        }
        byte[] compressed = DataFiles.read(directory, seaContact
                ? "middle-east-river-systems-sea-v1.ars.gz" : "middle-east-river-systems-v1.ars.gz");
        signature = EgyptMountainData.sha(compressed);
        if (!signature.equals(index.getProperty("sha256")))
            throw new IOException("River system checksum mismatch");
        try (DataInputStream input = new DataInputStream(new GZIPInputStream(
                new ByteArrayInputStream(compressed)))) {
            // Grid width and height must be 8600 and 7600, the same grid that at() uses for keys.
            if (input.readInt() != (seaContact ? 0x41525332 : 0x41525331)
                    || input.readInt() != 8600 || input.readInt() != 7600)
                throw new IOException("Wrong river system header");
            int nodes = input.readInt(); systems = input.readInt();
            if (nodes < 1 || nodes > 500_000 || systems < 1 || systems > nodes)
                throw new IOException("Invalid river system dimensions");
            seaConnected = new boolean[systems];
            // Sea flags take one byte per system, either 0 or 1; in the plain version every flag
            // stays false.
            if (seaContact) for (int i = 0; i < systems; i++) {
                int flag = input.readUnsignedByte();
                if (flag > 1) throw new IOException("Invalid sea-contact flag");
                seaConnected[i] = flag == 1;
            }
            keys = new int[nodes]; ids = new int[nodes]; elevations = new double[nodes];
            int[] counts = new int[systems];
            for (int i = 0; i < nodes; i++) {
                keys[i] = input.readInt(); ids[i] = input.readInt(); elevations[i] = input.readDouble();
                // Keys must strictly increase, which the Arrays.binarySearch in at() relies on.
                if (keys[i] < 0 || keys[i] >= 8600 * 7600 || i > 0 && keys[i] <= keys[i - 1]
                        || ids[i] < 0 || ids[i] >= systems || !Double.isFinite(elevations[i])
                        || elevations[i] < -12_000.0 || elevations[i] > 9000.0)
                    throw new IOException("Invalid river system node");
                counts[ids[i]]++;
            }
            // Every system needs at least one node, and the stream must end right after the last
            // node.
            for (int c : counts) if (c == 0) throw new IOException("Empty river system");
            if (input.read() != -1) throw new IOException("Trailing river system data");
        }
    }

    /** Most common block height for each system, or sea level for sea-connected systems. */
    public int[] levels(Terrain terrain) {
        int[][] histogram = new int[systems][301];
        for (int i = 0; i < keys.length; i++)
            histogram[ids[i]][Math.max(terrain.sea, Math.min(300, terrain.height(elevations[i])))]++;
        int[] result = new int[systems];
        for (int system = 0; system < systems; system++) {
            int level = terrain.sea;
            for (int value = terrain.sea + 1; value <= 300; value++)
                if (histogram[system][value] > histogram[system][level]) level = value;
            result[system] = seaConnected[system] ? terrain.sea : level;
        }
        return result;
    }

    public int at(double lat, double lon) {
        // Converts degrees to grid cells: columns of 0.005 degrees east of longitude 22 and rows
        // south of latitude 48. For example, lon 22.0125 gives x 2.5, which is cell 2.
        double x = (lon - 22.0) / 0.005, y = (48.0 - lat) / 0.005;
        int px = (int) Math.floor(x), pz = (int) Math.floor(y);
        int best = -1;
        double bestDistance = Double.POSITIVE_INFINITY;
        // A 5x5 window is searched first, and a 13x13 window only if the first finds no node; -1
        // means neither found one.
        for (int radius : new int[] {2, 6}) {
            for (int z = -radius; z <= radius; z++) for (int w = -radius; w <= radius; w++) {
                int cx = px + w, cz = pz + z;
                if (cx < 0 || cz < 0 || cx >= 8600 || cz >= 7600) continue;
                int index = Arrays.binarySearch(keys, cz * 8600 + cx);
                if (index < 0) continue;
                // Squared distance from the query point to each cell centre picks the closest
                // node.
                double distance = (cx + 0.5 - x) * (cx + 0.5 - x)
                        + (cz + 0.5 - y) * (cz + 0.5 - y);
                if (distance < bestDistance) { bestDistance = distance; best = index; }
            }
            if (best >= 0) return ids[best];
        }
        return -1;
    }
}
