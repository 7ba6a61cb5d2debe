/*
 * Classifies columns of the 500-block terrain as mountain, snowy or neither, using the ridge
 * samples that localAt supplies. atSurface works out relief and slope once per position and caches
 * the answer per thread. biome, exposedRock, surface and mountainBiome all read that cached
 * answer. They turn it into a replacement kind, a rock flag, a surface block and a biome name.
 * geographicMountain repeats only the ridge test, without snow or cache.
 */
package com.britelor.auronearth;

import org.bukkit.Material;

/**
 * Mountain, rock and snow classification from local ridge relief for the
 * 500-block terrain.
 */
final class Mountain500 extends AlpineTerrain {
    private final Terrain terrain;
    private record Snow(boolean mountain, boolean snow, double slope) {}
    private static final Snow NONE = new Snow(false, false, 0.0);
    /**
     * One cache per thread since LongCache has no locking. The key holds only the position, so a
     * cached answer is reused for any column later passed at that position.
     */
    private final ThreadLocal<LongCache<Snow>> cache =
            ThreadLocal.withInitial(() -> new LongCache<>(2048));

    Mountain500(Terrain terrain) {
        super(terrain);
        this.terrain = terrain;
    }
    @Override String description() { return "minecraft500 source ridges; mountain snow begins near Y130"; }

    private Snow atSurface(Terrain.Column column, int x, int z) {
        // Uncovered, wet and kind 5 or 8 columns return NONE before the cache is read.
        if (!column.covered() || Terrain.wet(column) || column.kind() == 5 || column.kind() == 8) return NONE;
        long key = Terrain.cacheKey(x, z);
        Snow cached = cache.get().get(key);
        if (cached != null) return cached;
        // Low ground is never mountain unless its kind is 6.
        if (column.ground() < 110 && column.kind() != 6) return NONE;
        RidgeTerrain.Local local = localAt(x, z);
        double low = Math.min(Math.min(local.north(), local.south()),
                Math.min(local.west(), local.east()));
        double high = Math.max(Math.max(local.north(), local.south()),
                Math.max(local.west(), local.east()));
        // East-west sample spacing shrinks with latitude.
        double eastMetres = terrain.projection.metresPerBlock() * Math.max(0.1,
                Math.cos(Math.toRadians(terrain.projection.lat(z))));
        // Steepest single step to a neighbour: north-south differences divide by 500, east-west by
        // eastMetres. Example: centre 1200, east 1000, eastMetres 400 gives 0.5.
        double slope = Math.max(Math.max(Math.abs(local.centre() - local.north()),
                Math.abs(local.centre() - local.south())) / 500.0,
                Math.max(Math.abs(local.centre() - local.west()),
                Math.abs(local.centre() - local.east())) / eastMetres);
        // A ridge needs 100 m of relief across the neighbours, or between the centre and them.
        boolean ridge = high - low >= 100.0
                || Math.max(high, local.centre()) - Math.min(low, local.centre()) >= 100.0;
        double patchy = 0.5 + 0.5 * Terrain.noise(x / 11.0, 0.0, z / 11.0, 45013L);
        // zone rises from 0 at ground 130 to 1 at 185. A ridge column gets snow where patchy is
        // below zone, so snow is sparse near 130 and fuller higher up; ground 157 gives zone about
        // 0.49.
        double zone = Math.clamp((column.ground() - 130) / 55.0, 0.0, 1.0);
        // Cover 220 gives snow regardless of ridge or height, but a slope of 1.15 or more blocks
        // snow in every case.
        boolean snow = (column.cover() == 220 || ridge && column.ground() >= 130 && patchy < zone) && slope < 1.15;
        Snow answer = new Snow(ridge, snow, slope);
        cache.get().put(key, answer);
        return answer;
    }

    /** Ridge test of {@link #atSurface} without snow or caching. */
    boolean geographicMountain(Terrain.Column column, int x, int z) {
        if (!column.covered() || Terrain.wet(column) || column.kind() == 5 || column.kind() == 8) return false;
        if (column.ground() < 110 && column.kind() != 6) return false;
        RidgeTerrain.Local local = localAt(x, z);
        double low = Math.min(Math.min(local.north(), local.south()),
                Math.min(local.west(), local.east()));
        double high = Math.max(Math.max(local.north(), local.south()),
                Math.max(local.west(), local.east()));
        return high - low >= 100.0
                || Math.max(high, local.centre()) - Math.min(low, local.centre()) >= 100.0;
    }

    boolean mountain(Terrain.Column column, int x, int z) {
        return atSurface(column, x, z).mountain;
    }

    @Override
    Terrain.Column biome(Terrain.Column column, int x, int z) {
        Snow snow = atSurface(column, x, z);
        // Snowy columns become kind 6. Other mountain columns at 130 or above become kind 10
        // unless their kind is 1.
        if (snow.snow) return new Terrain.Column(column.ground(), column.water(), 6, true, column.cover());
        if (snow.mountain && column.ground() >= 130 && column.kind() != 1)
            return new Terrain.Column(column.ground(), column.water(), 10, true, column.cover());
        return column;
    }
    @Override boolean exposedRock(Terrain.Column column, int x, int z) {
        Snow snow = atSurface(column, x, z);
        // Snow wins over rock: a snowy column is never exposed rock here.
        return snow.mountain && !snow.snow && column.ground() >= 130;
    }
    @Override
    Material surface(Terrain.Column column, int x, int z) {
        Snow snow = atSurface(column, x, z);
        return snow.snow ? Material.SNOW_BLOCK : snow.mountain && column.ground() >= 130
                ? Material.STONE : null;
    }

    @Override
    String mountainBiome(Terrain.Column column, int x, int z) {
        Snow snow = atSurface(column, x, z);
        if (!snow.mountain) return null;
        // Only snowy mountain columns get a name: 200 and up is a peak whose type depends on cover
        // 220, and 160 to 199 is SNOWY_SLOPES; otherwise null.
        if (column.ground() >= 200 && snow.snow)
            return column.cover() == 220 ? "FROZEN_PEAKS" : "JAGGED_PEAKS";
        if (column.ground() >= 160 && snow.snow) return "SNOWY_SLOPES";
        return null;
    }
}
