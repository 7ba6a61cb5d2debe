/*
 * Loads a fixed-size grid of biome classes from a gzip data file, accepting it only when the index
 * version, the hash of the bundled tile index and the data checksum all match. It then answers
 * lookups by latitude and longitude. Grid x runs east from longitude 22 and y runs south from
 * latitude 48, in 0.02-degree steps. at returns the nearest cell, continuous blends the four
 * neighbouring cells with climate signals, and apply and classify turn a class into a terrain
 * column.
 */
package com.britelor.auronearth;

import java.io.ByteArrayInputStream;
import java.io.DataInputStream;
import java.io.IOException;
import java.nio.file.Path;
import java.util.Properties;
import java.util.zip.GZIPInputStream;

/** Bounded, checksum-verified regional biome grid. */
public final class RegionalBiomes {
    /**
     * These class codes are the only byte values the loader accepts in cells.
     */
    public static final int SAND = 0, GRASS = 1, FOREST = 2, CROPS = 3, ROCK = 4, SNOW = 5;
    private final byte[] cells;
    private final int width, height;
    private final double step;
    /**
     * Hash of the compressed data bytes, as returned by EgyptMountainData.sha.
     */
    public final String signature;

    public RegionalBiomes(Path data) throws IOException { this(data, false); }

    public RegionalBiomes(Path data, boolean organic) throws IOException {
        Properties index = new Properties();
        try (var in = new ByteArrayInputStream(DataFiles.read(data, "index.properties"))) { index.load(in); }
        // The organic flag selects both the expected version label and the data file name.
        String version = organic ? "middle-east-organic-biomes-v1" : "middle-east-biomes-v1";
        if (!version.equals(index.getProperty("version"))) throw new IOException("Wrong regional biome data version");
        // Hashing the bundled tile index ties the grid to the same geographic source.
        try (var source = getClass().getResourceAsStream("/tile-index.properties")) {
            if (source == null || !EgyptMountainData.sha(source.readAllBytes()).equals(index.getProperty("source-index-sha256")))
                throw new IOException("Regional biomes use a different geographic source");
        }
        byte[] packed = DataFiles.read(data, organic ? "middle-east-organic-biomes-v1.aeb.gz" : "middle-east-biomes-v1.aeb.gz");
        signature = EgyptMountainData.sha(packed);
        // Compressed data over 10,000,000 bytes is rejected along with any checksum mismatch.
        if (packed.length > 10_000_000 || !signature.equals(index.getProperty("sha256")))
            throw new IOException("Regional biome checksum mismatch");
        try (var in = new DataInputStream(new GZIPInputStream(new ByteArrayInputStream(packed)))) {
            if (in.readInt() != 1_095_057_969) throw new IOException("Wrong regional biome header");
            width = in.readInt(); height = in.readInt(); step = in.readDouble();
            // 2151 columns span longitude 22 to 22 + 2150 * 0.02 = 65; 1901 rows span latitude 48
            // down to 48 - 1900 * 0.02 = 10.
            if (width != 2151 || height != 1901 || step != 0.02) throw new IOException("Unexpected regional biome dimensions");
            // Cells are row-major, indexed y * width + x.
            cells = new byte[width * height]; in.readFully(cells);
            for (byte c : cells) if (c < SAND || c > SNOW) throw new IOException("Invalid regional biome class");
            // The stream must end exactly after the cells.
            if (in.read() != -1) throw new IOException("Trailing regional biome data");
        }
    }

    public int at(double latitude, double longitude) {
        // Rounding picks the nearest cell: latitude 30, longitude 31 give x = round(9 / 0.02) =
        // 450 and y = round(18 / 0.02) = 900.
        int x = (int) Math.round((longitude - 22) / step), y = (int) Math.round((48 - latitude) / step);
        if (x < 0 || y < 0 || x >= width || y >= height) throw new IllegalArgumentException("Outside regional biome coverage");
        return cells[y * width + x];
    }

    /** Interpolates the cell-area weights of the four surrounding cells before scoring each class. */
    int continuous(double lat, double lon, double dryness, double warmness, double altitude) {
        // Clamping makes points outside the grid use edge cells rather than throw as at does.
        double fx = Math.clamp((lon - 22) / step, 0, width - 1), fy = Math.clamp((48 - lat) / step, 0, height - 1);
        int x0 = (int) Math.floor(fx), y0 = (int) Math.floor(fy), x1 = Math.min(x0 + 1, width - 1), y1 = Math.min(y0 + 1, height - 1);
        double tx = fx - x0, ty = fy - y0;
        byte c00 = cells[y0 * width + x0], c10 = cells[y0 * width + x1], c01 = cells[y1 * width + x0], c11 = cells[y1 * width + x1];
        double best = -1; int winner = c00;
        for (int cls = SAND; cls <= SNOW; cls++) {
            // Bilinear area weights summed per class total 1; with tx = 0.25, ty = 0, a sand c00
            // and a grass c10 give sand 0.75 and grass 0.25.
            double weight = (c00 == cls ? (1 - tx) * (1 - ty) : 0) + (c10 == cls ? tx * (1 - ty) : 0)
                + (c01 == cls ? (1 - tx) * ty : 0) + (c11 == cls ? tx * ty : 0);
            if (weight <= 0) continue;
            double signal = switch (cls) {
                case GRASS, CROPS -> warmness;
                case FOREST -> warmness - 0.30 * dryness;
                case SAND -> dryness - warmness;
                case ROCK -> altitude;
                default -> -dryness;
            };
            // The signal is scaled by 0.065 so it only flips close calls; in the example, grass
            // wins only if 0.065 times its signal advantage over sand exceeds 0.5.
            double score = weight + 0.065 * signal;
            // Strict comparison keeps the lower class code on ties.
            if (score > best) { best = score; winner = cls; }
        }
        return winner;
    }

    /** Reclassifies covered columns whose kind is not 0, 2 or 3 by the nearest grid cell. */
    public Terrain.Column apply(Terrain.Column c, double lat, double lon) {
        // Uncovered columns and kinds 0, 2 and 3 are returned unchanged.
        if (!c.covered() || c.kind() == 0 || c.kind() == 2 || c.kind() == 3) return c;
        return classify(c, at(lat, lon));
    }

    static Terrain.Column classify(Terrain.Column c, int cls) {
        int kind = switch (cls) {
            case SAND -> 1; case GRASS -> 4; case FOREST -> 7;
            case CROPS -> 5; case ROCK -> 10; case SNOW -> 6;
            default -> throw new AssertionError();
        };
        // Sand and rock share the default cover of 200.
        int cover = switch (cls) {
            case SNOW -> 220; case FOREST -> 60; case CROPS -> 10; case GRASS -> 130; default -> 200;
        };
        // Ground and water carry over, and the result is always marked covered.
        return new Terrain.Column(c.ground(), c.water(), kind, true, cover);
    }
}
