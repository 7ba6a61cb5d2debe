/*
 * Loads an embedded gzip grid of region and label bytes over a fixed latitude/longitude window and
 * uses it to rewrite column kind and cover. forWorld picks the older dataset only for worlds whose
 * signature contains MARKER; otherwise it picks the clean one, which also has a per-cell preserved
 * flag. apply looks up the region, takes a label (optionally noise-blended among neighbouring
 * cells of the same region), adjusts it by region, elevation and slope, and maps it to a kind and
 * cover.
 */
package com.britelor.auronearth;

import java.io.BufferedInputStream;
import java.io.ByteArrayInputStream;
import java.io.DataInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.BitSet;
import java.util.zip.GZIPInputStream;

/** Embedded biome corrections for the Egypt-to-Turkey region. */
final class BiomeCorrections {

    static final String MARKER = "|regional-corrections-v1|";
    static final String CLEAN_MARKER = "|regional-corrections-v2|";
    static final BiomeCorrections INSTANCE = new BiomeCorrections(true);
    /**
     * Holder class, so the older dataset is only read and decoded the first time forWorld asks for
     * it.
     */
    private static final class Previous {
        static final BiomeCorrections VALUE = new BiomeCorrections(false);
    }
    static BiomeCorrections forWorld(String worldSignature) {
        return worldSignature != null && worldSignature.contains(MARKER)
                ? Previous.VALUE : INSTANCE;
    }
    private final boolean clean;
    private final BitSet preserved;

    final String signature;
    private final byte[] regions;
    private final byte[] cells;
    private final int width;
    private final int height;
    private final double step;

    private BiomeCorrections(boolean clean) {
        this.clean = clean;
        try {
            byte[] compressed;
            try (InputStream input = getClass().getResourceAsStream(
                    clean ? "/egypt-turkey-biomes-v2.abc.gz"
                            : "/egypt-turkey-biomes-v1.abc.gz")) {
                if (input == null) throw new IOException("Missing embedded regional corrections");
                compressed = input.readAllBytes();
            }
            // The signature combines the dataset marker with EgyptMountainData.sha of the
            // compressed resource bytes.
            signature = (clean ? CLEAN_MARKER : MARKER)
                    + EgyptMountainData.sha(compressed) + "|";
            try (DataInputStream data = new DataInputStream(
                    new BufferedInputStream(new GZIPInputStream(
                            new ByteArrayInputStream(compressed)), 65536))) {
                if (data.readInt() != (clean ? 0x41424332 : 0x41424331))
                    throw new IOException("Wrong corrected-biome format");
                width = data.readInt();
                height = data.readInt();
                step = data.readDouble();
                // The grid is fixed at 2151 × 1901 cells of 0.02°, which with index() spans
                // longitude 22° to 65° and latitude 48° down to 10°.
                if (width != 2_151 || height != 1_901 || step != 0.02)
                    throw new IOException("Wrong corrected-biome dimensions");
                regions = new byte[width * height];
                cells = new byte[width * height];
                data.readFully(regions);
                data.readFully(cells);
                // Labels index the nine-slot score array in classification, so out-of-range bytes
                // are rejected up front.
                for (int i = 0; i < cells.length; i++) {
                    if (regions[i] < 0 || regions[i] > 2 || cells[i] < 0 || cells[i] > 8)
                        throw new IOException("Invalid corrected-biome cell");
                }
                preserved = new BitSet(cells.length);
                // Only the clean format carries a third plane, one 0/1 byte per cell; the older
                // dataset leaves preserved empty.
                if (clean) {
                    for (int i = 0; i < cells.length; i++) {
                        int value = data.readUnsignedByte();
                        if (value > 1) throw new IOException("Invalid protected biome flag");
                        if (value == 1) preserved.set(i);
                    }
                }
                if (data.read() != -1) throw new IOException("Trailing corrected-biome data");
            }
        } catch (IOException fault) {
            throw new IllegalStateException("Invalid embedded regional biome corrections", fault);
        }
    }

    /**
     * Picks the nearest cell by rounding, with rows counting southward from 48°; e.g. lat 30, lon
     * 31 gives x 450, z 900 and index 1 936 350, while points off the grid give −1.
     */
    private int index(double lat, double lon) {
        int x = (int) Math.round((lon - 22) / step);
        int z = (int) Math.round((48 - lat) / step);
        return x < 0 || z < 0 || x >= width || z >= height ? -1
                : z * width + x;
    }

    int region(double lat, double lon) {
        int i = index(lat, lon);
        return i < 0 ? 0 : regions[i];
    }

    /** Returns the label (1-8) at the position, optionally blended over neighbouring cells of the same region. */
    int classification(double lat, double lon, boolean blendNoise) {
        int i = index(lat, lon);
        if (i < 0 || regions[i] == 0) return 0;
        if (!blendNoise) return cells[i];
        // Degrees become rough metres, so the noise varies over about 12.5 km east and 15 km
        // north, and the lookup point is shifted by 0.009° times each noise value.
        double blendEast = lon * 91_000.0;
        double blendNorth = lat * 111_320.0;
        double x = (lon - 22 + 0.009 * Terrain.noise(
                blendEast / 12_500, 0, blendNorth / 12_500, 7_181)) / step;
        double z = (48 - lat + 0.009 * Terrain.noise(
                blendEast / 15_000, 1, blendNorth / 15_000, 7_211)) / step;
        x = Math.clamp(x, 0, width - 1);
        z = Math.clamp(z, 0, height - 1);
        int x0 = (int) Math.floor(x);
        int z0 = (int) Math.floor(z);
        double fx = x - x0;
        double fz = z - z0;
        // Bilinear weights of the four surrounding cells add up per label, counting only cells in
        // the same region as the unshifted cell. The highest total wins, and a tie keeps the
        // cell's own label; e.g. fx 0.3, fz 0 with labels 2 then 5 scores 0.7 against 0.3 and
        // returns 2.
        double[] score = new double[9];
        for (int zz = 0; zz <= 1; zz++) {
            for (int xx = 0; xx <= 1; xx++) {
                int n = Math.min(height - 1, z0 + zz) * width
                        + Math.min(width - 1, x0 + xx);
                if (regions[n] == regions[i]) score[cells[n]] +=
                        (xx == 0 ? 1 - fx : fx) * (zz == 0 ? 1 - fz : fz);
            }
        }
        int winner = cells[i];
        for (int c = 1; c < score.length; c++) {
            if (score[c] > score[winner]) winner = c;
        }
        return winner;
    }

    Terrain.Column apply(Terrain terrain, Terrain.Column column, int x, int z,
            double lat, double lon) {
        int region = region(lat, lon);
        if (region == 0 || !column.covered() || Terrain.wet(column)) return column;
        int classification = classification(lat, lon, terrain.organicBiomes != null);
        double elevation = terrain.data.sample(lat, lon).elevation();

        if (region == 1) {
            // Preserved floodplain columns and the green delta become label 4;
            // high or steep eastern sand becomes label 5.
            if ((column.kind() == 5 && (!clean || preserved.get(index(lat, lon))))
                    || terrain.isGreenDelta(x, z)) {
                classification = 4;
            } else if (classification == 1 && lon > 31.5 && elevation > 250
                    && (elevation > 900 || terrain.slope(lat, lon) > 0.10)) {
                classification = 5;
            }
            // After these folds, region 1 never yields labels 3, 6 or 8.
            if (classification == 3 || classification == 8) classification = 2;
            if (classification == 6) classification = 5;
        } else {
            // Outside region 1, labels 3 and 8 become 7 above 2300 m north of 40° (2500 m
            // otherwise), and label 1 above 1900 m becomes 5.
            if ((classification == 3 || classification == 8) && elevation > (lat > 40 ? 2_300 : 2_500)) {
                classification = 7;
            }
            if (classification == 1 && elevation > 1_900) classification = 5;
        }

        // Label 0 keeps the column's kind and cover; labels 3 and 8 share kind 7 but differ in
        // cover, while 2 and 7 share cover 130 with different kinds.
        int regionalKind = column.kind();
        if (classification == 1) regionalKind = 1;
        else if (classification == 2) regionalKind = 4;
        else if (classification == 3 || classification == 8) regionalKind = 7;
        else if (classification == 4) regionalKind = 5;
        else if (classification == 5) regionalKind = 10;
        else if (classification == 6) regionalKind = 6;
        else if (classification == 7) regionalKind = 11;

        int regionalCover = column.cover();
        if (classification == 1) regionalCover = 202;
        else if (classification == 2 || classification == 7) regionalCover = 130;
        else if (classification == 3) regionalCover = 60;
        else if (classification == 4) regionalCover = 10;
        else if (classification == 5) regionalCover = 201;
        else if (classification == 6) regionalCover = 220;
        else if (classification == 8) regionalCover = 73;

        return new Terrain.Column(column.ground(), column.water(), regionalKind, column.covered(), regionalCover);
    }
}
