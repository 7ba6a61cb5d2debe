/*
 * Loads square relief tiles from a directory and returns a detail offset for each block. The
 * constructor checks the index version, and checks that the bundled tile-index resource hashes to
 * the recorded source. It also checks each tile's SHA-256, header and value bounds, and that no
 * two tiles overlap, throwing IOException on any mismatch. detail searches the loaded tiles in
 * order, and signature is the hash of the index file.
 */
package com.britelor.auronearth;

import java.io.ByteArrayInputStream;
import java.io.DataInputStream;
import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.ArrayList;
import java.util.HexFormat;
import java.util.List;
import java.util.Properties;
import java.util.zip.GZIPInputStream;

/** Reads the optional Egypt preview relief detail tiles. */
public final class EgyptMountainData {
    private record Tile(int x0, int z0, int size, short[] detail) {}
    private final List<Tile> tiles = new ArrayList<>();
    public final String signature;

    public EgyptMountainData(Path directory) throws IOException {
        // The raw bytes are kept so the signature is computed over exactly the index that was
        // parsed.
        byte[] indexBytes = Files.readAllBytes(directory.resolve("index.properties"));
        Properties index = new Properties();
        index.load(new ByteArrayInputStream(indexBytes));
        if (!"egypt200-preview-v1".equals(index.getProperty("version"))) {
            throw new IOException("Wrong Egypt preview data version");
        }
        try (var source = getClass().getResourceAsStream("/tile-index.properties")) {
            if (source == null || !sha(source.readAllBytes()).equals(index.getProperty("source-index-sha256"))) {
                throw new IOException("Egypt detail uses a different geographic source");
            }
        }
        // A missing count parses as 0 and is rejected; from 1 to 8 tiles are allowed.
        int count = Integer.parseInt(index.getProperty("tiles", "0"));
        if (count < 1 || count > 8) throw new IOException("Invalid Egypt preview tile count");
        for (int i = 0; i < count; i++) {
            String name = "tile-" + i + ".aem.gz";
            byte[] tile = Files.readAllBytes(directory.resolve(name));
            // The size cap and checksum are checked before decompressing. A tile with no recorded
            // checksum also fails, because equals(null) is false.
            if (tile.length > 3_000_000 || !sha(tile).equals(index.getProperty(name))) {
                throw new IOException("Egypt detail checksum mismatch: " + name);
            }
            try (var in = new DataInputStream(new GZIPInputStream(new ByteArrayInputStream(tile)))) {
                if (in.readInt() != 0x41454d31 || in.readInt() != 200) {
                    throw new IOException("Wrong Egypt detail header");
                }
                int x0 = in.readInt(), z0 = in.readInt(), size = in.readInt();
                // Bounding size to 16 through 1024 limits the array to at most 1024*1024 shorts.
                if (size < 16 || size > 1024) throw new IOException("Invalid Egypt tile dimensions");
                short[] detail = new short[size * size];
                for (int j = 0; j < detail.length; j++) {
                    detail[j] = in.readShort();
                    // Values beyond plus or minus 8192 are rejected, which limits detail to plus
                    // or minus 32 after dividing by 256.
                    if (Math.abs(detail[j]) > 8192) throw new IOException("Unbounded Egypt detail");
                }
                if (in.read() != -1) throw new IOException("Trailing Egypt tile data");
                // Half-open rectangle test against every earlier tile: a tile is rejected only
                // when both its x and z ranges intersect; tiles that merely touch are accepted.
                for (Tile other : tiles) if (x0 < other.x0 + other.size && x0 + size > other.x0
                    && z0 < other.z0 + other.size && z0 + size > other.z0) {
                    throw new IOException("Overlapping Egypt detail tiles");
                }
                tiles.add(new Tile(x0, z0, size, detail));
            }
        }
        signature = sha(indexBytes);
    }

    /**
     * Stored values are 1/256 fixed point, so 640 gives 2.5. Since tiles never overlap, the first
     * match is the only one.
     */
    public double detail(int x, int z) {
        for (Tile tile : tiles) {
            int dx = x - tile.x0, dz = z - tile.z0;
            if (dx >= 0 && dz >= 0 && dx < tile.size && dz < tile.size) {
                return tile.detail[dz * tile.size + dx] / 256.0;
            }
        }
        // Blocks outside every tile get zero detail.
        return 0;
    }

    /**
     * Returns lowercase hex SHA-256; Ecology500 uses the same helper to hash its atlas.
     */
    public static String sha(byte[] value) {
        try { return HexFormat.of().formatHex(MessageDigest.getInstance("SHA-256").digest(value)); }
        catch (NoSuchAlgorithmException e) { throw new IllegalStateException(e); }
    }
}
