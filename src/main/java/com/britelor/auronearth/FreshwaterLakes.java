package com.britelor.auronearth;

import java.util.Set;

import org.bukkit.Material;
import org.bukkit.configuration.file.FileConfiguration;

/** Natural freshwater lakes (terrain.lakes.style: natural500; default current keeps the flat
 river-depth floor). Each lake gets a procedural bed up to 14 blocks deep that falls away from
 the shore, a sand, gravel and clay floor, and seagrass by depth. Marine basins are not lakes. */
final class FreshwaterLakes {
    static final String SIGNATURE = "|freshwater500-v1|depth14|";
    static final int MAX_DEPTH = 14;
    /** Shore search radii in blocks; the full depth is reached at the last one. */
    private static final int[] RADII = {1, 2, 3, 4, 6, 8, 10, 12};
    private static final int[][] DIRECTIONS = {{1, 0}, {-1, 0}, {0, 1}, {0, -1}, {1, 1}, {1, -1}, {-1, 1}, {-1, -1}};
    private final Terrain terrain;
    private final ThreadLocal<LongCache<Integer>> shore = ThreadLocal.withInitial(() -> new LongCache<>(4096));

    FreshwaterLakes(Terrain terrain) {
        this.terrain = terrain;
    }

    static void validate(FileConfiguration config) {
        if (!Set.of("current", "natural500").contains(config.getString("terrain.lakes.style", "current")))
            throw new IllegalArgumentException("terrain.lakes.style must be current or natural500");
    }

    /** A saved world keeps the lakes its signature pinned; a new one follows terrain.lakes.style. */
    static void bind(Terrain terrain, FileConfiguration config, String saved) {
        if (saved == null) validate(config);
        boolean natural = saved != null ? saved.contains(SIGNATURE)
                : config.getString("terrain.lakes.style", "current").equals("natural500");
        terrain.lakes = natural ? new FreshwaterLakes(terrain) : null;
    }

    static boolean freshwater(int kind, double lat, double lon) {
        return kind == 3 && !OceanBiomes.marine(kind, lat, lon);
    }

    /** Lake floor: sandy margins, gravel and clay further out, clay silt in the deep basin. */
    static Material material(int x, int z, int depth) {
        double patch = Terrain.noise(x / 5d, 2.5, z / 5d, 0x4c414b45L);
        if (depth <= 2) return patch < .25 ? Material.SAND : Material.GRAVEL;
        if (depth <= 7) return patch < -.15 ? Material.SAND : patch < .2 ? Material.GRAVEL : Material.CLAY;
        return patch < .1 ? Material.CLAY : Material.GRAVEL;
    }

    /** 0 none, 1 seagrass, 2 tall seagrass; plants need two blocks of water and light below 10. */
    static int plants(int x, int z, int depth, long seed) {
        if (depth < 2 || depth > 10) return 0;
        double roll = (Terrain.hash(x, 1, z, seed ^ 0x5345414cL) >>> 11) * 0x1.0p-53;
        if (depth <= 6) return depth >= 3 && roll < .12 ? 2 : roll < .4 ? 1 : 0;
        return roll < .05 ? 2 : roll < .2 ? 1 : 0;
    }

    boolean at(Terrain.Column column, int x, int z) {
        return column.covered() && column.kind() == 3 && column.water() > column.ground()
                && freshwater(3, terrain.projection.lat(z), terrain.projection.lon(x));
    }

    boolean lakeAt(int x, int z) {
        return at(terrain.sample(x, z), x, z);
    }

    /** Bed height under a lake column: the river-depth floor near the shore, falling smoothly to
     MAX_DEPTH at the last search radius, with gentle relief. Reads the raw data only. */
    int bed(int x, int z, int water, int ground) {
        double t = (shoreDistance(x, z) - 1) / (double) (RADII[RADII.length - 1] - 1);
        t = t * t * (3 - 2 * t);
        double relief = 1.5 * t * Terrain.noise(x / 9d, 3.5, z / 9d, 0x42454444L);
        int depth = (int) Math.round(1 + (MAX_DEPTH - 1) * t + relief);
        return Math.max(water - MAX_DEPTH, Math.min(ground, water - Math.clamp(depth, 1, MAX_DEPTH)));
    }

    /** Blocks to the nearest raw sample that is not lake, capped at the last radius. */
    private int shoreDistance(int x, int z) {
        long key = Terrain.cacheKey(x, z); LongCache<Integer> cache = shore.get();
        Integer known = cache.get(key);
        if (known != null) return known;
        int distance = RADII[RADII.length - 1];
        search:
        for (int r : RADII) for (int[] d : DIRECTIONS)
            if (!lake(x + d[0] * r, z + d[1] * r)) { distance = r; break search; }
        cache.put(key, distance);
        return distance;
    }

    private boolean lake(int x, int z) {
        double lat = terrain.projection.lat(z), lon = terrain.projection.lon(x);
        if (!terrain.contains(lat, lon)) return false;
        GeoData.Sample sample = terrain.data.sample(lat, lon);
        if (terrain.universal) sample = SupplementalLakes.apply(sample, lat, lon);
        return sample.kind() == 3;
    }
}
