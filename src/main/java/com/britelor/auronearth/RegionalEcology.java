/*
 * Maps geographic positions to biome names using a gzip-compressed byte grid bundled as a
 * resource, together with per-column terrain data. The private constructor reads and checks the
 * grid once. A second instance shares that grid and differs only in its updated flag, its palette
 * and its signature. forWorld picks one of the two instances from a world signature. correct may
 * rewrite a column's kind and cover from the raw cover value, choose turns a column into a name,
 * and resolve maps names to Bukkit Biome constants. Every read of the grid goes through at, which
 * returns 0 outside the grid.
 */
package com.britelor.auronearth;

import java.io.ByteArrayInputStream;
import java.io.DataInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.List;
import java.util.zip.GZIPInputStream;

import org.bukkit.block.Biome;

final class RegionalEcology {
    static final String MARKER = "|geographic-biomes-v1|";
    static final String UPDATED_MARKER = "|geographic-biomes-v2|";
    static final RegionalEcology INSTANCE = new RegionalEcology();
    /**
     * UPDATED copies INSTANCE, so it must be declared after it: static fields initialise in
     * textual order, and swapping the two would pass null to the copy constructor.
     */
    static final RegionalEcology UPDATED = new RegionalEcology(INSTANCE);
    /**
     * The seven names here are the first seven of UPDATED_PALETTE in the same order, so an index
     * below 7 names the same biome in both lists.
     */
    static final List<String> PALETTE = List.of(
            "TAIGA", "OLD_GROWTH_SPRUCE_TAIGA", "OLD_GROWTH_PINE_TAIGA",
            "BIRCH_FOREST", "FOREST", "SAVANNA", "PLAINS");
    static final List<String> UPDATED_PALETTE = List.of(
            "TAIGA", "OLD_GROWTH_SPRUCE_TAIGA", "OLD_GROWTH_PINE_TAIGA",
            "BIRCH_FOREST", "FOREST", "SAVANNA", "PLAINS", "MEADOW",
            "WINDSWEPT_HILLS", "WINDSWEPT_GRAVELLY_HILLS", "SNOWY_PLAINS",
            "SNOWY_SLOPES", "FROZEN_PEAKS", "JAGGED_PEAKS", "STONY_PEAKS");

    final boolean updated;
    final String signature;
    /**
     * One unsigned byte per cell, stored row-major from the north-west corner and indexed as row *
     * width + col.
     */
    private final byte[] cover;
    private final int width;
    private final int height;
    private final double west;
    private final double north;
    private final double step;

    private RegionalEcology() {
        updated = false;
        byte[] bytes;
        // The whole compressed resource is read into memory first, so the signature can be
        // computed from the raw compressed bytes and the same array can then be decompressed.
        try (InputStream input = getClass().getResourceAsStream("/ecological-cover-v1.acc.gz")) {
            if (input == null) throw new IOException("Missing ecological cover");
            bytes = input.readAllBytes();
        } catch (IOException exception) {
            throw new IllegalStateException("Cannot read ecological biome source", exception);
        }
        // Combines the v1 marker, the value EgyptMountainData.sha returns for the compressed
        // bytes, and a zones tag; the updated instance rewrites the marker and the tag.
        signature = MARKER + EgyptMountainData.sha(bytes) + "|zones-1|";
        try (DataInputStream stream = new DataInputStream(
                new GZIPInputStream(new ByteArrayInputStream(bytes)))) {
            // File magic "AEC1"
            if (stream.readInt() != 0x41454331) throw new IOException("Invalid ecological cover");
            width = stream.readInt();
            height = stream.readInt();
            west = stream.readDouble();
            north = stream.readDouble();
            step = stream.readDouble();
            // Only one exact layout is accepted: 1801 columns by 1241 rows at 0.05 degrees,
            // starting at 25 W, 72 N. The grid therefore spans to -25 + 1800 * 0.05 = 65 E and 72
            // - 1240 * 0.05 = 10 N, and any other header fails loading instead of mis-indexing.
            if (width != 1801 || height != 1241 || west != -25.0
                    || north != 72.0 || step != 0.05) throw new IOException("Wrong ecological cover bounds");
            // 1801 * 1241 = 2,235,041 bytes, one per cell.
            cover = new byte[width * height];
            stream.readFully(cover);
            // Any byte after the grid rejects the resource, so the header and the payload size
            // must match exactly.
            if (stream.read() != -1) throw new IOException("Trailing ecological cover");
        } catch (IOException exception) {
            throw new IllegalStateException("Cannot read ecological biome source", exception);
        }
    }

    private RegionalEcology(RegionalEcology source) {
        updated = true;
        // The cover array reference is shared, not copied, so both instances read the same grid.
        cover = source.cover;
        width = source.width;
        height = source.height;
        west = source.west;
        north = source.north;
        step = source.step;
        signature = source.signature
                .replace(MARKER, UPDATED_MARKER)
                .replace("|zones-1|", "|zones-2|");
    }

    List<String> palette() {
        return updated ? UPDATED_PALETTE : PALETTE;
    }

    /**
     * A null signature, or one without the v1 marker, gets the updated instance; only signatures
     * carrying the v1 marker keep the original behaviour. Example: a signature holding only the v2
     * marker returns UPDATED.
     */
    static RegionalEcology forWorld(String worldSignature) {
        return worldSignature == null || !worldSignature.contains(MARKER) ? UPDATED : INSTANCE;
    }

    /**
     * Requires a non-null signature, unlike forWorld; a signature with neither marker is
     * unsupported.
     */
    static boolean supported(String worldSignature) {
        return worldSignature.contains(MARKER) || worldSignature.contains(UPDATED_MARKER);
    }

    static boolean iceland(double latitude, double longitude) {
        return latitude >= 63.25 && latitude <= 66.65
                && longitude >= -24.8 && longitude <= -13.0;
    }

    /**
     * Packs a family into the bits above the low byte and a cover code into the low byte, giving 0
     * for points outside terrain.data. High-resolution and tile sources supply their own packed
     * value. For other sources, sample kinds 0, 2 and 3 keep their number and every other kind
     * becomes family 1. Example: kind 2 with cover 130 gives (2 << 8) | 130 = 642.
     */
    static int rawCover(Terrain terrain, double latitude, double longitude) {
        if (!terrain.data.contains(latitude, longitude)) return 0;
        if (terrain.data instanceof HighResolutionData high) {
            return high.source.rawCover(latitude, longitude);
        }
        if (terrain.data instanceof TileData tiles) {
            return tiles.rawCover(latitude, longitude);
        }
        GeoData.Sample sample = terrain.data.sample(latitude, longitude);
        int family = sample.kind() == 0 ? 0
                : sample.kind() == 2 ? 2 : sample.kind() == 3 ? 3 : 1;
        return (family << 8) | sample.cover();
    }

    Terrain.Column correct(Terrain terrain, Terrain.Column column,
                           int x, int z, double latitude, double longitude) {
        // Only the updated instance changes anything. It acts only on covered, dry columns inside
        // the active European area whose kind is neither 5 nor 6; every other column is returned
        // unchanged.
        if (!updated || !EuropeBiomes.activeAt(terrain, latitude, longitude)
                || !column.covered() || Terrain.wet(column)
                || column.kind() == 5 || column.kind() == 6) return column;
        int exact = rawCover(terrain, latitude, longitude);
        int cover = exact & 0xFF;
        // Also requires family 1 and a cover above 40 that is neither 190 nor 220.
        if ((exact >>> 8) != 1 || cover == 190 || cover <= 40 || cover == 220) return column;
        // Inside the Iceland box, cover 210 becomes kind 10 with cover 200 directly, skipping the
        // smoothing below.
        if (iceland(latitude, longitude) && cover == 210) {
            return new Terrain.Column(column.ground(), column.water(), 10, true, 200);
        }
        // Degrees are scaled to rough metres so the noise inputs vary over about 12 km and 14.5
        // km. The two noise values use different seeds and are each scaled by 0.0027 degrees, so
        // latitude and longitude shift independently.
        double metreLongitude = longitude * 91_000.0;
        double metreLatitude = latitude * 111_320.0;
        int smooth = rawCover(terrain,
                latitude + 0.0027 * Terrain.noise(metreLongitude / 12_000.0, 0.7,
                        metreLatitude / 12_000.0, 7_181L),
                longitude + 0.0027 * Terrain.noise(metreLongitude / 14_500.0, 1.3,
                        metreLatitude / 14_500.0, 7_211L));
        // The shifted sample replaces the exact cover only when it is also family 1 and is neither
        // 220 nor 210; otherwise the exact cover stays.
        if ((smooth >>> 8) == 1 && (smooth & 0xFF) != 220 && (smooth & 0xFF) != 210) {
            cover = smooth & 0xFF;
        }
        // A classify result of 5 keeps the column, and 8 and 9 fold into 4. A result of 1 becomes
        // 10 inside Iceland or where the column already had kind 10, and 4 otherwise.
        int kind = TileData.classify(1, cover);
        if (kind == 5) return column;
        if (kind == 8 || kind == 9) kind = 4;
        if (kind == 1) {
            kind = iceland(latitude, longitude) || column.kind() == 10 ? 10 : 4;
        }
        return new Terrain.Column(column.ground(), column.water(), kind, true, cover);
    }

    int at(double latitude, double longitude) {
        // The tiny epsilon keeps a coordinate on a cell edge in the higher cell when
        // floating-point division lands just below a whole number, e.g. longitude -24.95 stays in
        // column 1. Example: latitude 10.0 gives row (72 - 10) / 0.05 = 1240, the last row.
        int col = (int) Math.floor((longitude - west) / step + 0.00000001D);
        int row = (int) Math.floor((north - latitude) / step + 0.00000001D);
        if (col < 0 || row < 0 || col >= width || row >= height) return 0;
        return Byte.toUnsignedInt(cover[row * width + col]);
    }

    static boolean boreal(double latitude, double longitude) {
        return latitude >= 58.0 && longitude >= 5.0 && longitude <= 60.0
                || latitude >= 56.0 && longitude >= 28.0 && longitude <= 60.0;
    }

    static boolean warmWoodland(double latitude, double longitude) {
        return latitude >= 12.5 && latitude <= 17.5
                && longitude >= 42.5 && longitude <= 45.5
                || latitude >= 10.0 && latitude <= 15.5
                && longitude >= 22.0 && longitude <= 36.0;
    }

    static boolean savannaCover(int cover) {
        return switch (cover) {
            case 62, 100, 110, 120, 121, 122, 130 -> true;
            default -> false;
        };
    }

    /**
     * Reads the 3x3 block of cells around the point, one grid step apart, and needs at least 8 of
     * the 9 to have cover 70-72 or 80-82. Cells outside the grid read as 0 and never count, so
     * fewer matches are possible near the edge.
     */
    boolean coniferCore(double latitude, double longitude) {
        int count = 0;
        for (int row = -1; row <= 1; row++) {
            for (int col = -1; col <= 1; col++) {
                int cover = at(latitude + row * 0.05, longitude + col * 0.05);
                if (cover == 70 || cover == 71 || cover == 72
                        || cover == 80 || cover == 81 || cover == 82) count++;
            }
        }
        return count >= 8;
    }

    /**
     * Accepts exactly the fifteen UPDATED_PALETTE names; any other string throws
     * IllegalArgumentException.
     */
    static Biome resolve(String value) {
        return switch (value) {
            case "TAIGA" -> Biome.TAIGA;
            case "OLD_GROWTH_SPRUCE_TAIGA" -> Biome.OLD_GROWTH_SPRUCE_TAIGA;
            case "OLD_GROWTH_PINE_TAIGA" -> Biome.OLD_GROWTH_PINE_TAIGA;
            case "BIRCH_FOREST" -> Biome.BIRCH_FOREST;
            case "FOREST" -> Biome.FOREST;
            case "SAVANNA" -> Biome.SAVANNA;
            case "PLAINS" -> Biome.PLAINS;
            case "MEADOW" -> Biome.MEADOW;
            case "WINDSWEPT_HILLS" -> Biome.WINDSWEPT_HILLS;
            case "WINDSWEPT_GRAVELLY_HILLS" -> Biome.WINDSWEPT_GRAVELLY_HILLS;
            case "SNOWY_PLAINS" -> Biome.SNOWY_PLAINS;
            case "SNOWY_SLOPES" -> Biome.SNOWY_SLOPES;
            case "FROZEN_PEAKS" -> Biome.FROZEN_PEAKS;
            case "JAGGED_PEAKS" -> Biome.JAGGED_PEAKS;
            case "STONY_PEAKS" -> Biome.STONY_PEAKS;
            default -> throw new IllegalArgumentException(
                    "Unknown geographic biome " + value);
        };
    }

    /**
     * Tries four regimes in order: global-elevation worlds outside TileData's union area, Russian
     * terrain outside that area, the updated European area, then a grid-based fallback. The first
     * two return for every covered dry column they take, while the European block can fall through
     * to the fallback. A null result means no name was picked here.
     */
    String choose(Terrain terrain, Terrain.Column col,
            double latitude, double longitude) {
        boolean globalElevation = terrain.world()
                && !TileData.inUnion(latitude, longitude)
                && col.covered() && !Terrain.wet(col);
        double absoluteLatitude = Math.abs(latitude);
        if (globalElevation) {
            // Kind 6 steps by height above terrain.sea: more than 80 gives FROZEN_PEAKS, more than
            // 40 gives SNOWY_SLOPES, anything else SNOWY_PLAINS. Example: ground at sea + 60 gives
            // SNOWY_SLOPES.
            if (col.kind() == 6) return col.ground() > terrain.sea + 80
                    ? "FROZEN_PEAKS"
                    : col.ground() > terrain.sea + 40 ? "SNOWY_SLOPES" : "SNOWY_PLAINS";
            if (col.kind() == 10) return col.ground() > terrain.sea + 50
                    ? "STONY_PEAKS" : "WINDSWEPT_GRAVELLY_HILLS";
            if (col.kind() == 1) return "DESERT";
            if (col.kind() == 7) {
                int cover = col.cover();
                if (cover >= 70 && cover <= 82) return "TAIGA";
                if (cover >= 50 && cover <= 59 && absoluteLatitude < 29) return "JUNGLE";
                // Latitude tests here use the absolute value, so both hemispheres are treated
                // alike.
                if (absoluteLatitude >= 55
                        && (cover == 60 || cover == 61 || cover == 62)) return "BIRCH_FOREST";
                return "FOREST";
            }
            if (col.kind() == 5 || col.kind() == 11 || col.cover() == 190) return "PLAINS";
            if (absoluteLatitude >= 66) return "WINDSWEPT_HILLS";
            if (absoluteLatitude < 25
                    && (col.cover() == 130 || col.cover() == 120 || col.cover() == 121
                    || col.cover() == 122)) return "SAVANNA";
            return "PLAINS";
        }
        boolean russia = terrain.russia() && !TileData.inUnion(latitude, longitude)
                && col.covered() && !Terrain.wet(col);
        if (russia) {
            if (col.kind() == 6) return col.ground() > terrain.sea + 50
                    ? "SNOWY_SLOPES" : "SNOWY_PLAINS";
            if (col.kind() == 10 || col.kind() == 1) return col.ground()
                    > terrain.sea + 50 ? "STONY_PEAKS" : "WINDSWEPT_GRAVELLY_HILLS";
            if (col.kind() == 7) {
                int cover = col.cover();
                return cover == 60 || cover == 61 || cover == 62 ? "BIRCH_FOREST"
                        : cover == 50 ? "FOREST" : "TAIGA";
            }
            return latitude >= 66 ? "WINDSWEPT_HILLS" : "PLAINS";
        }
        if (updated && EuropeBiomes.activeAt(terrain, latitude, longitude)) {
            // In the European area, uncovered or wet columns return null at once and never reach
            // the fallback.
            if (!col.covered() || Terrain.wet(col)) return null;
            if (iceland(latitude, longitude)) {
                if (col.kind() == 6) return col.ground() > terrain.sea + 40
                        ? "FROZEN_PEAKS" : "SNOWY_PLAINS";
                if (col.kind() == 10) return "WINDSWEPT_GRAVELLY_HILLS";
                if (col.kind() == 7) return "BIRCH_FOREST";
                return "PLAINS";
            }
            // Kind 7 south of 45.5 degrees and between 11 W and 30 E is FOREST before any height
            // or cover rule is checked.
            if (col.kind() == 7 && latitude < 45.5
                    && longitude >= -11 && longitude <= 30) return "FOREST";
            if (col.kind() == 6) return col.ground() > terrain.sea + 50
                    ? "SNOWY_SLOPES" : "SNOWY_PLAINS";
            if (col.kind() == 10) return "STONY_PEAKS";
            if (col.kind() == 4 && latitude >= 68) return "WINDSWEPT_HILLS";
            if (col.kind() == 4 && (col.cover() == 120 || col.cover() == 121
                    || col.cover() == 122 || col.cover() == 140
                    || col.cover() == 150) && latitude >= 50 && longitude <= 2) {
                return "WINDSWEPT_HILLS";
            }
            if (col.kind() == 4 && col.cover() == 130 && latitude >= 40
                    && latitude < 60 && col.ground() > terrain.sea + 45) return "MEADOW";
        }
        // Everything from here is the fallback shared by all instances.
        if (!col.covered() || Terrain.wet(col) || col.kind() == 1 || col.kind() == 6
                || col.kind() == 8 || col.kind() == 10) return null;
        if (col.kind() == 5 || col.kind() == 11) return "PLAINS";
        // c is the raw grid value at the point, which may differ from col.cover() after correct
        // has run.
        int c = at(latitude, longitude);
        if (warmWoodland(latitude, longitude)
                && (col.kind() == 4 || col.kind() == 7 || col.kind() == 9)
                && savannaCover(c)) return "SAVANNA";
        if (col.kind() == 9 || c == 190) return "PLAINS";
        if (col.kind() != 7) return null;
        // A column cover of 73 wins before the boreal box is checked.
        if (col.cover() == 73) return "OLD_GROWTH_PINE_TAIGA";
        if (!boreal(latitude, longitude)) {
            return c == 70 || c == 71 || c == 72 || c == 80 || c == 81 || c == 82
                    ? "TAIGA" : null;
        }
        if (c == 60 || c == 61 || c == 62) return "BIRCH_FOREST";
        // && binds tighter than ||, so cover 71 always qualifies, while cover 70 qualifies only
        // when coniferCore holds.
        if (c == 71 || c == 70 && coniferCore(latitude, longitude)) return "OLD_GROWTH_SPRUCE_TAIGA";
        if (c == 72) return "OLD_GROWTH_PINE_TAIGA";
        return "TAIGA";
    }
}
