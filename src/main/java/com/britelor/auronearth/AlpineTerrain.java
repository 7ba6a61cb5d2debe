/*
 * Classifies mountain columns as snow, exposed rock or neither, and turns that one verdict into
 * column kinds, surface blocks and peak biome names. surfaceAt builds the verdict from a latitude
 * snowline, the slope and convexity of RidgeTerrain neighbour heights, and an ice mask read from
 * raw regional cover at noise-jittered points. Verdicts and ice samples are cached per thread by
 * block position. biome, exposedRock, surface and mountainBiome all read this verdict, while
 * height separately nudges high ground toward its neighbours.
 */
package com.britelor.auronearth;

import org.bukkit.Material;

/** Ridge terrain with snow, glacier and exposed-rock surfaces above the snowline. */
class AlpineTerrain extends RidgeTerrain {
    static final String SIGNATURE = "|landscape-v3|alpine-surfaces-1|";
    private record Surface(boolean snow, boolean rock, boolean glacier, double slope) {}
    private static final Surface NONE = new Surface(false, false, false, 0);
    private final Terrain terrain;
    /**
     * ThreadLocal gives each generation thread its own cache, so lookups need no locking; both
     * caches are keyed by Terrain.cacheKey of the block coordinates.
     */
    private final ThreadLocal<LongCache<Surface>> surfaces =
            ThreadLocal.withInitial(() -> new LongCache<>(2048));
    private final ThreadLocal<LongCache<Integer>> iceMask =
            ThreadLocal.withInitial(() -> new LongCache<>(4096));

    AlpineTerrain(Terrain terrain) {
        super(terrain);
        this.terrain = terrain;
    }

    @Override
    String signature() {
        return SIGNATURE;
    }

    @Override
    String description() {
        return "alpine surfaces v3 (source ridges, connected snowfields)";
    }

    @Override
    int height(int x, int z, double base, NativeMountainNoise noise) {
        if (base < 300.0) return scalar(base);
        RidgeTerrain.Local local = at(x, z, base);
        // Blend toward the weighted neighbour valley height, ramping in
        // smoothly over the first 300 m above the mountain start.
        double anchor = Math.clamp(
                (base - 300.0) / 300.0, 0.0, 1.0);
        // Smoothstep of the linear ramp: base 375 gives 0.25, which becomes 0.156, while base 450
        // stays at 0.5.
        anchor = anchor * anchor * (3.0 - 2.0 * anchor);
        double wn = weight(local.north() - base);
        double ws = weight(local.south() - base);
        double ww = weight(local.west() - base);
        double we = weight(local.east() - base);
        double valley = (wn * local.north() + ws * local.south()
                + ww * local.west() + we * local.east()) / (wn + ws + ww + we);
        // At full ramp only a fifth of the gap to the valley average is closed; e.g. base 800 with
        // a valley of 700 yields 780 before the 150 m cap.
        double carved = base + (valley - base) * (0.20 * anchor);
        double highest = Math.max(Math.max(local.north(), local.south()),
                Math.max(local.west(), local.east()));
        // Never rise more than 150 m above the highest neighbour.
        return scalar(Math.min(carved, highest + 150.0));
    }

    /**
     * Squared falloff that ignores sign: a difference of 0 weighs 1, ±150 m weighs 0.5 and ±300 m
     * weighs 0.2, so neighbours at similar height dominate the valley average.
     */
    private static double weight(double rise) {
        double scaled = rise / 150.0;
        return 1.0 / (1.0 + scaled * scaled);
    }

    /**
     * Piecewise linear in absolute latitude and continuous at each break: 4500 m up to 25°, 3400
     * at 35°, 2700 at 45° and 1700 at 60°, then 70 m less per degree down to the 1100 m floor near
     * 68.6°.
     */
    static double snowline(double lat) {
        double l = Math.abs(lat);
        if (l <= 25) return 4500;
        if (l < 35) return 4500 - (l - 25) * 110;
        if (l < 45) return 3400 - (l - 35) * 70;
        if (l < 60) return 2700 - (l - 45) * (200.0 / 3.0);
        return Math.max(1100, 1700 - (l - 60) * 70);
    }

    private int ice(int x, int z) {
        long key = Terrain.cacheKey(x, z);
        LongCache<Integer> cache = iceMask.get();
        Integer cached = cache.get(key);
        if (cached != null) return cached;
        // Sample the raw cover at a jittered position so the ice mask
        // follows organic boundaries instead of the source grid.
        double jitter = Math.clamp(terrain.organicBiomes == null ? 1.5
                : terrain.organicBiomes.boundaryKm, 0.0, 3.0) * 1000.0
                / terrain.projection.metresPerBlock();
        long seed = terrain.organicBiomes == null ? 7181L
                : terrain.organicBiomes.seed;
        // The x and z offsets use different noise scales and seeds, and each is scaled by
        // boundaryKm (1.5 without organic biomes, clamped to 0–3) converted to blocks.
        double offsetX = jitter * Terrain.noise(x / 24.0, 0.7, z / 24.0, seed + 41L);
        double offsetZ = jitter * Terrain.noise(x / 29.0, 1.3, z / 29.0, seed + 73L);
        int cover = RegionalEcology.rawCover(terrain,
                terrain.projection.lat(z + offsetZ), terrain.projection.lon(x + offsetX));
        int value = cover >>> 8 == 1 && (cover & 0xFF) == 220 ? 1 : 0;
        cache.put(key, value);
        return value;
    }

    private Surface surfaceAt(Terrain.Column column, int x, int z) {
        // These exits return before the cache, as does the lowland test below, so such columns are
        // re-evaluated on each call.
        if (!column.covered() || Terrain.wet(column)
                || column.kind() == 5 || column.kind() == 8) return NONE;
        LongCache<Surface> cache = surfaces.get();
        long key = Terrain.cacheKey(x, z);
        Surface surface = cache.get(key);
        if (surface != null) return surface;
        double lat = terrain.projection.lat(z);
        double line = snowline(lat);
        // Only ridge cores and their flanks need the expensive neighbour
        // pattern checks; ordinary lowland columns exit after one scalar test.
        if (column.kind() != 6 && column.kind() != 10
                && column.ground() < scalar(line - 650) - 3) {
            return NONE;
        }
        RidgeTerrain.Local local = localAt(x, z);
        double centre = local.centre();
        double metrePerBlock = terrain.projection.metresPerBlock();
        // On a global projection east-west spacing shrinks with cos(latitude), floored at 0.15, so
        // at 60° the west/east differences count twice as steep.
        double zoneScale = terrain.projection.global()
                ? Math.max(0.15, Math.cos(Math.toRadians(lat))) : 1.0;
        double slope = Math.max(
                Math.max(Math.abs(centre - local.north()),
                        Math.abs(centre - local.south())) / metrePerBlock,
                Math.max(Math.abs(centre - local.west()),
                        Math.abs(centre - local.east()))
                        / (metrePerBlock * zoneScale));
        // Neighbour mean minus centre: negative on peaks and spurs, positive in hollows.
        double convexity = (local.north() + local.south()
                + local.west() + local.east()) * 0.25 - centre;
        // Cells with ice on three or more sides stay snow near ridge level;
        // steep convex spurs with little surrounding ice are cleared.
        boolean guaranteed = ice(x, z) != 0;
        int neighbourIce = 0;
        // Neighbour ice is sampled only for ice cells or cells no more than 700 m below the
        // snowline, which saves four lookups elsewhere.
        if (guaranteed || centre >= line - 700) {
            neighbourIce = ice(x - 1, z) + ice(x + 1, z)
                    + ice(x, z - 1) + ice(x, z + 1);
        }
        double snowline = line
                + Math.min(150.0, slope * 140.0)
                - Math.clamp(convexity * 0.4, -120.0, 120.0)
                + 80.0 * Terrain.noise(x / 32.0, 0, z / 32.0, 7181L);
        boolean enclosed = neighbourIce >= 3 && centre >= line - 700;
        boolean snow = guaranteed || enclosed || centre >= snowline;
        if (snow && !enclosed && slope > 0.85 && convexity < 0
                && (!guaranteed || neighbourIce <= 1)) snow = false;
        // Rock applies only where snow does not: on ridge kinds 6 and 10, on ice-mask cells, on
        // anything from 500 m below the snowline upward, and on slopes above 0.45 from 1400 m.
        boolean rock = !snow && (column.kind() == 6 || column.kind() == 10
                || guaranteed || centre >= line - 500
                || (centre >= 1400 && slope > 0.45));
        surface = new Surface(snow, rock, guaranteed, slope);
        cache.put(key, surface);
        return surface;
    }

    @Override
    Terrain.Column biome(Terrain.Column column, int x, int z) {
        Surface surface = surfaceAt(column, x, z);
        if (surface.snow) return new Terrain.Column(column.ground(), column.water(),
                6, true, 220);
        if (surface.rock) return new Terrain.Column(column.ground(), column.water(),
                10, true, 200);
        return column;
    }

    @Override
    boolean exposedRock(Terrain.Column column, int x, int z) {
        return surfaceAt(column, x, z).rock;
    }

    Material surface(Terrain.Column column, int x, int z) {
        Surface surface = surfaceAt(column, x, z);
        if (surface.snow) return Material.SNOW_BLOCK;
        if (surface.rock) return RegionalEcology.iceland(terrain.projection.lat(z),
                terrain.projection.lon(x)) && surface.slope < 0.15
                ? Material.GRAVEL : Material.STONE;
        if (column.cover() == 140 && RegionalEcology.iceland(
                terrain.projection.lat(z), terrain.projection.lon(x))
                && !Terrain.wet(column)) return Material.MOSS_BLOCK;
        return null;
    }

    String mountainBiome(Terrain.Column column, int x, int z) {
        Surface surface = surfaceAt(column, x, z);
        if (!surface.snow || column.ground() <= terrain.sea + 40) return null;
        return surface.glacier ? "FROZEN_PEAKS" : surface.slope > 0.65
                ? "JAGGED_PEAKS" : "SNOWY_SLOPES";
    }
}
