/*
 * Uses a bundled global land-cover atlas to refine cover and choose vanilla biomes in worlds at
 * 500 metres per block with earthmofte heights. bind decides from configuration, or from a saved
 * signature string, whether the profile applies. When it applies, bind stores an instance on the
 * terrain and installs a Mountain500 landscape, which baseBiome later casts to. apply rewrites dry
 * covered columns with atlas cover, and biome maps a column to a biome, optionally refined by
 * FullBiomes500. Every instance and the static filteredCover share one lazily loaded atlas, whose
 * small caches are guarded by synchronized blocks.
 */
package com.britelor.auronearth;

import java.io.ByteArrayInputStream;
import java.io.DataInputStream;
import java.io.EOFException;
import java.io.IOException;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.zip.GZIPInputStream;

import org.bukkit.block.Biome;
import org.bukkit.configuration.file.FileConfiguration;

/**
 * Optional 500 m ecology profile backed by a bundled biome atlas.
 */
final class Ecology500 {
    static final String MARKER = "|ecology500-v1|";

    /**
     * Holder class: the atlas file is read only when Source is first touched, and that one Atlas
     * is shared by every instance and by filteredCover.
     */
    private static final class Source {
        static final Atlas VALUE = new Atlas();
    }
    private final Atlas atlas = Source.VALUE;
    final String signature;
    final FullBiomes500 full;

    private Ecology500(boolean full, boolean fantasy, boolean separateForests) {
        this.full = full ? new FullBiomes500(fantasy, separateForests) : null;
        // The signature embeds the atlas SHA-256, so a saved world can detect a changed atlas. It
        // ends with the full-biome signature, or with nothing when full biomes are off.
        this.signature = MARKER + atlas.sha + "|snow130-v1|" + (this.full == null ? "" : this.full.signature());
    }

    static void validate(FileConfiguration configuration) {
        if (configuration.contains("terrain.biomes.fantasy-variants")
                && !configuration.isBoolean("terrain.biomes.fantasy-variants")) {
            throw new IllegalArgumentException("terrain.biomes.fantasy-variants must be true or false");
        }
        if (configuration.contains("terrain.biomes.separate-forest-types")
                && !configuration.isBoolean("terrain.biomes.separate-forest-types")) {
            throw new IllegalArgumentException("terrain.biomes.separate-forest-types must be true or false");
        }
        // A missing profile counts as dev44, and an unknown one fails here, before any terrain is
        // bound.
        String profile = configuration.getString("terrain.biomes.profile", "dev44");
        if (!Set.of("dev44", "minecraft500", "full500", "global", "global4", "global5", "global6",
            "global6-geographic", "global6-coherent").contains(profile)) {
            throw new IllegalArgumentException("terrain.biomes.profile must be dev44, minecraft500, full500, global, global4, global5, global6, global6-geographic or global6-coherent");
        }
    }

    static void bind(Terrain terrain, FileConfiguration configuration, String existing) {
        validate(configuration);
        // For a saved world only the stored string decides; for a new world only the configured
        // profile does. fullProfile is considered only for new worlds, because a saved full500
        // signature also contains MARKER.
        boolean minecraftProfile = existing != null ? existing.contains(MARKER)
            : configuration.getString("terrain.biomes.profile", "dev44").equals("minecraft500");
        boolean fullProfile = existing == null
            && configuration.getString("terrain.biomes.profile", "dev44").equals("full500");
        if (!minecraftProfile && !fullProfile) return;
        // A new world with the wrong scale or height style quietly skips the profile. A saved
        // world that recorded it fails instead of generating differently.
        if (terrain.projection.metresPerBlock() != 500 || !terrain.heightStyle.style().equals("earthmofte")) {
            if (existing != null) throw new IllegalArgumentException("Saved minecraft500 profile requires scale500 and earthmofte heights");
            return;
        }
        boolean full = existing != null ? existing.contains("|full-biomes500-v1|")
            : configuration.getString("terrain.biomes.profile", "dev44").equals("full500");
        boolean fantasy = configuration.getBoolean("terrain.biomes.fantasy-variants", true);
        boolean separateForests = configuration.getBoolean("terrain.biomes.separate-forest-types", true);
        // A saved world reuses the two flags stored after the full-biomes marker and ignores
        // configuration. For example, "|full-biomes500-v1|true|false|" turns fantasy on and
        // separate forests off.
        if (existing != null && full) {
            Matcher matcher = Pattern
                .compile("\\|full-biomes500-v1\\|(true|false)\\|(true|false)\\|").matcher(existing);
            if (!matcher.find()) throw new IllegalArgumentException("Invalid saved full-biome settings");
            fantasy = Boolean.parseBoolean(matcher.group(1));
            separateForests = Boolean.parseBoolean(matcher.group(2));
        }
        terrain.ecology500 = new Ecology500(full, fantasy, separateForests);
        // The rebuilt signature must appear in the saved string, so a changed atlas hash or
        // changed full-biome flags are rejected.
        if (existing != null && !existing.contains(terrain.ecology500.signature)) {
            throw new IllegalArgumentException("Restore this world's original ecology500 atlas");
        }
        // Installed only after all checks pass; baseBiome relies on terrain.landscape being a
        // Mountain500.
        terrain.landscape = new Mountain500(terrain);
    }

    Terrain.Column apply(Terrain terrain, Terrain.Column column, int x, int z, double lat, double lon) {
        // Uncovered and wet columns pass through unchanged.
        if (!column.covered() || Terrain.wet(column)) return column;
        // rawCover packs the regional cover into the low 8 bits and a source tag above them. For
        // example, 0x10A gives tag 1 and cover 10.
        int cell = RegionalEcology.rawCover(terrain, lat, lon);
        int sourceCover = cell & 255;
        // Only samples whose regional source tag is 1 may take their cover from the atlas.
        if (cell >>> 8 != 1) return column;
        // Inside a correction region the atlas cover is not used. Only forest columns (kind 7,
        // cover other than 73) may get a forest species, and only when separate forest types are
        // on.
        if (terrain.corrections != null && terrain.corrections.region(lat, lon) != 0) {
            if (full != null && full.separateForests && column.kind() == 7 && column.cover() != 73) {
                int species = atlas.forestCover(lat, lon, column.cover());
                return new Terrain.Column(column.ground(), column.water(), column.kind(), true, species);
            }
            return column;
        }
        // The atlas replaces the cover only when its first layer matches the regional cover;
        // otherwise the regional value is kept.
        int cover = atlas.cover(lat, lon, sourceCover);
        // Covers 50 to 100 are treated as forest and regrouped by the family of the surrounding
        // 3x3 atlas cells.
        if (full != null && full.separateForests && cover >= 50 && cover <= 100) {
            cover = atlas.forestCover(lat, lon, cover);
        }
        // The kind is derived again from the new cover, so the biome checks see a kind and cover
        // that agree.
        int kind = TileData.classify(1, cover);
        return new Terrain.Column(column.ground(), column.water(), kind, true, cover);
    }

    void bindSeed(long seed) {
        if (full != null) full.bindSeed(seed);
    }

    /**
     * FullBiomes500 receives the base choice, which may be null, and returns the final biome.
     */
    Biome biome(Terrain terrain, Terrain.Column column, int x, int z) {
        Biome base = baseBiome(terrain, column, x, z);
        return full == null ? base : full.biome(terrain, column, x, z, base);
    }

    /**
     * Checks run in order and the first match wins, so rivers and alpine biomes take priority over
     * cover. Latitude is the absolute value for the block row, so both hemispheres use the same
     * thresholds.
     */
    private Biome baseBiome(Terrain terrain, Terrain.Column column, int x, int z) {
        if (!column.covered() || column.kind() == 0) return null;
        double lat = Math.abs(terrain.projection.lat(z));
        if (column.kind() == 2 || column.kind() == 3) {
            return lat >= 66 ? Biome.FROZEN_RIVER : Biome.RIVER;
        }
        Mountain500 mountains = (Mountain500) terrain.landscape;
        String alpine = mountains.mountainBiome(column, x, z);
        if (alpine != null) return RegionalEcology.resolve(alpine);
        int cover = column.cover();
        if (column.kind() == 6) return Biome.SNOWY_PLAINS;
        if (column.kind() == 10) {
            return mountains.mountain(column, x, z) ? Biome.STONY_PEAKS : Biome.WINDSWEPT_GRAVELLY_HILLS;
        }
        // For example, cover 170 at latitude 20 gives a mangrove swamp, and at latitude 40 a
        // swamp.
        if (cover == 170) return lat < 32 ? Biome.MANGROVE_SWAMP : Biome.SWAMP;
        if (cover == 160 || cover == 180) return Biome.SWAMP;
        if (column.kind() == 5 || cover == 190) return Biome.PLAINS;
        // Covers 200 to 202 give desert below latitude 60, except cover 201, which is always
        // windswept gravelly hills.
        if (cover >= 200 && cover <= 202) {
            return cover == 201 || lat >= 60 ? Biome.WINDSWEPT_GRAVELLY_HILLS : Biome.DESERT;
        }
        if (column.kind() == 1) return lat >= 60 ? Biome.WINDSWEPT_GRAVELLY_HILLS : Biome.DESERT;
        if ((cover >= 70 && cover <= 82) || cover == 73) return lat >= 62 ? Biome.SNOWY_TAIGA : Biome.TAIGA;
        if (cover == 50) return lat < 28 ? Biome.JUNGLE : Biome.FOREST;
        if (cover >= 60 && cover <= 62) return lat < 23 ? Biome.SPARSE_JUNGLE : Biome.FOREST;
        if (cover == 90 || cover == 100) return Biome.FOREST;
        // Any cover still unmatched at latitude 66 or above becomes snowy plains before the
        // tropical savanna test runs.
        if (lat >= 66) return Biome.SNOWY_PLAINS;
        if (lat < 25 && (cover == 110 || cover == 120 || cover == 121 || cover == 122 || cover == 130)) {
            return cover == 122 ? Biome.SAVANNA_PLATEAU : Biome.SAVANNA;
        }
        if (mountains.mountain(column, x, z) && column.ground() >= 110 && cover == 130) return Biome.MEADOW;
        return column.kind() == 7 ? Biome.FOREST : Biome.PLAINS;
    }

    static int filteredCover(double lat, double lon, int cover) {
        return Source.VALUE.cover(lat, lon, cover);
    }

    /**
     * Fixed list of twenty biomes, including every biome baseBiome returns directly.
     */
    static List<Biome> palette() {
        return List.of(Biome.FROZEN_RIVER, Biome.SNOWY_TAIGA, Biome.SPARSE_JUNGLE, Biome.MANGROVE_SWAMP,
            Biome.SWAMP, Biome.SAVANNA_PLATEAU, Biome.SAVANNA, Biome.JUNGLE, Biome.FOREST, Biome.TAIGA,
            Biome.PLAINS, Biome.DESERT, Biome.MEADOW, Biome.SNOWY_PLAINS, Biome.WINDSWEPT_GRAVELLY_HILLS,
            Biome.STONY_PEAKS, Biome.JAGGED_PEAKS, Biome.FROZEN_PEAKS, Biome.SNOWY_SLOPES, Biome.RIVER);
    }

    /**
     * Family 2 (conifer) keeps conifer covers 70 to 82 and maps every other cover to 70. Family 1
     * (broadleaf) maps conifer covers to 60 and keeps the rest. Family 0 keeps the cover; for
     * example, family 1 with cover 71 gives 60.
     */
    static int separateForestCover(int leaf, int cover) {
        boolean conifer = cover >= 70 && cover <= 82;
        if (leaf == 2) return conifer ? cover : 70;
        if (leaf == 1) return conifer ? 60 : cover;
        return cover;
    }

    private static final class Atlas {
        /**
         * Holds 2592 gzip records, one per 100 by 100 tile of a 7200 by 3600 grid at 20 cells per
         * degree, 72 tiles across and 36 down.
         */
        final byte[][] compressed = new byte[2592][];
        final String sha;
        /**
         * Access-ordered, so iteration starts at the least recently used tile, which the eviction
         * loop in tile removes to keep 32 decoded tiles.
         */
        final Map<Integer, byte[]> cache =
            new LinkedHashMap<>(32, 0.75F, true);
        final LongCache<Integer> forestFamilies = new LongCache<>(4096);

        Atlas() {
            try (var stream = Ecology500.class.getResourceAsStream("/ecology500-v1.bin")) {
                if (stream == null) throw new IOException("Missing biome atlas");
                // Reading one byte past the limit detects an oversized file without relying on any
                // declared size.
                byte[] file = stream.readNBytes(8_000_001);
                if (file.length > 8_000_000) throw new IOException("Oversized biome atlas");
                // The hash covers the whole file and feeds the signature saved with worlds.
                sha = EgyptMountainData.sha(file);
                try (var input = new DataInputStream(new ByteArrayInputStream(file))) {
                    // The file must hold the magic and a tile count of 2592, then for each tile a
                    // length from 1 to 50,000 and that many bytes, with nothing after.
                    if (input.readInt() != 0x41454335 || input.readInt() != 2592) {
                        throw new IOException("Invalid biome atlas header");
                    }
                    for (int i = 0; i < 2592; i++) {
                        int size = input.readInt();
                        if (size < 1 || size > 50_000) throw new IOException("Invalid biome atlas record");
                        compressed[i] = input.readNBytes(size);
                        if (compressed[i].length != size) throw new EOFException();
                    }
                    if (input.read() != -1) throw new IOException("Trailing biome atlas data");
                }
            } catch (IOException e) { throw new IllegalStateException("Cannot read biome atlas", e); }
        }

        /**
         * Decompression runs outside the lock. If two threads decode the same tile, the first
         * stored copy wins and both callers get it.
         */
        byte[] tile(int index) {
            synchronized (cache) {
                byte[] value = cache.get(index);
                if (value != null) return value;
            }
            byte[] decoded;
            try (var input = new GZIPInputStream(new ByteArrayInputStream(compressed[index]))) {
                decoded = input.readNBytes(20_001);
                // A decoded tile is two 10,000-byte layers: first the cover to compare against,
                // then the replacement at offset 10,000.
                if (decoded.length != 20_000) throw new IOException("Invalid biome tile size");
            } catch (IOException e) {
                throw new IllegalStateException("Invalid biome atlas tile " + index, e);
            }
            synchronized (cache) {
                var current = cache.get(index);
                if (current != null) return current;
                cache.put(index, decoded);
                while (cache.size() > 32) cache.remove(cache.keySet().iterator().next());
                return decoded;
            }
        }

        int cover(double latitude, double longitude, int fallback) {
            // Longitude 0 and latitude 45 give x 3600 and tz 900, so tile 9*72+36 = 684 at offset
            // 0. Clamping keeps longitude 180 and latitude -90 inside the grid.
            int x = (int) Math.clamp(Math.floor((Projection.wrap(longitude) + 180) * 20), 0.0, 7199.0);
            int tz = (int) Math.clamp(Math.floor((90 - latitude) * 20), 0.0, 3599.0);
            byte[] tile = tile((tz / 100) * 72 + x / 100);
            int offset = (tz % 100) * 100 + x % 100;
            // Returns the replacement layer only when the first layer equals the given cover;
            // otherwise the given cover is returned unchanged.
            return Byte.toUnsignedInt(tile[offset]) == fallback ? Byte.toUnsignedInt(tile[10_000 + offset]) : fallback;
        }

        /**
         * Wraps x across the date line and clamps rows at the poles, so a 3x3 neighbourhood at the
         * grid edge still reads valid cells.
         */
        int rawCell(int x, int tz) {
            int ux = Math.floorMod(x, 7200);
            int uz = Math.clamp(tz, 0, 3599);
            return Byte.toUnsignedInt(tile((uz / 100) * 72 + ux / 100)[(uz % 100) * 100 + ux % 100]);
        }

        int forestCover(double latitude, double longitude, int cover) {
            int x = (int) Math.clamp(Math.floor((Projection.wrap(longitude) + 180) * 20), 0.0, 7199.0);
            int tz = (int) Math.clamp(Math.floor((90 - latitude) * 20), 0.0, 3599.0);
            long key = Terrain.cacheKey(x, tz);
            Integer family;
            // Families are cached per atlas cell in a bounded LongCache. Two threads may compute
            // the same cell at once, but both store the same value.
            synchronized (forestFamilies) { family = forestFamilies.get(key); }
            if (family == null) {
                int conifers = 0;
                int broadleaf = 0;
                for (int dz = -1; dz <= 1; dz++) for (int dx = -1; dx <= 1; dx++) {
                    int value = rawCell(x + dx, tz + dz);
                    if (value >= 70 && value <= 82) conifers++;
                    else if (value >= 50 && value <= 100) broadleaf++;
                }
                // A family needs at least 3 of the 9 cells and a strict majority over the other
                // family. For example, 4 conifer and 2 broadleaf gives 2, while 3 and 3 gives 0.
                // Covers 70 to 82 count as conifer, and other covers from 50 to 100 count as
                // broadleaf.
                family = conifers >= 3 && conifers > broadleaf ? 2 : broadleaf >= 3 && broadleaf > conifers ? 1 : 0;
                synchronized (forestFamilies) { forestFamilies.put(key, family); }
            }
            return separateForestCover(family, cover);
        }
    }
}
