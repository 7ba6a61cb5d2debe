/*
 * Turns sampled source elevation into block heights, softening local relief on high ground, and
 * marks steep or near-snowline columns as exposed rock or snowy biomes. Height, rock and biome
 * decisions all start from elevation() at the column. Height and rock also read the four
 * neighbours through at(), which caches them per thread so each neighbour of a column is sampled
 * once. A snowline chosen from latitude is shared by exposedRock and biome.
 */
package com.britelor.auronearth;

/** Source ridges with local-relief compression.

 Above 300 metres each column is pulled toward the mean of its four neighbours, blending in
 smoothly up to 600 metres, and is capped 150 metres above the highest neighbour.
 */
class RidgeTerrain extends CinematicTerrain {
    static final String SIGNATURE = "|landscape-v2|source-ridges-1|";
    private final Terrain terrain;

    /** Centre elevation plus its four direct neighbours. */
    protected record Local(double centre, double north, double south, double west, double east) {}

    /**
     * Each thread has its own cache keyed by Terrain.cacheKey, so threads never share entries;
     * 2048 is the capacity handed to LongCache.
     */
    private final ThreadLocal<LongCache<Local>> local = ThreadLocal.withInitial(
            () -> new LongCache<>(2048));

    RidgeTerrain(Terrain terrain) {
        super(terrain);
        this.terrain = terrain;
    }

    @Override
    String signature() {
        return SIGNATURE;
    }

    @Override
    String description() {
        return "source ridges v2 (1:500; local elevation, no broad smoothing)";
    }

    protected double elevation(int x, int z) {
        // Projected coordinates are clamped to the data bounds, so columns past an edge repeat the
        // nearest edge sample.
        double lat = Math.clamp(terrain.projection.lat(z), terrain.south, terrain.north);
        double lon = Math.clamp(terrain.projection.lon(x), terrain.west, terrain.east);
        return terrain.data.edgeSample(lat, lon).elevation();
    }

    protected Local at(int x, int z, double centre) {
        long key = Terrain.cacheKey(x, z); LongCache<Local> cache = local.get();
        Local cached = cache.get(key);
        // A cached entry is returned as is and keeps the centre it was first built with, even if a
        // different centre is passed now; height() reads only its neighbour fields.
        if (cached != null) return cached;
        Local fresh = new Local(centre, elevation(x, z - 1), elevation(x, z + 1),
                elevation(x - 1, z), elevation(x + 1, z));
        cache.put(key, fresh);
        return fresh;
    }

    protected Local localAt(int x, int z) {
        Local cached = local.get().get(Terrain.cacheKey(x, z));
        // The cache is checked before the centre is sampled, so a hit needs no elevation lookup.
        return cached == null ? at(x, z, elevation(x, z)) : cached;
    }

    @Override
    int scalar(double metres) {
        return terrain.heightStyle.height(metres, terrain.sea);
    }

    @Override
    int height(int x, int z, double centre, NativeMountainNoise natural) {
        if (centre < 300.0) return scalar(centre);
        Local base = at(x, z, centre);
        double neighbourhood = (base.north + base.south + base.west + base.east) / 4.0;
        double concentrationFactor = (centre - 300.0) / 300.0;
        concentrationFactor = Math.clamp(concentrationFactor, 0.0, 1.0);
        // Smoothstep of the 0..1 ramp. For example, centre 450 gives ramp 0.5 and smoothstep 0.5,
        // so the pull weight is 0.55*0.5 = 0.275, and a neighbourhood mean of 350 yields 450 -
        // 100*0.275 = 422.5.
        concentrationFactor = concentrationFactor * concentrationFactor
                * (3.0 - 2.0 * concentrationFactor);
        double elev = centre + (neighbourhood - centre) * (0.55 * concentrationFactor);
        double ceiling = Math.max(Math.max(base.north, base.south), Math.max(base.west, base.east)) + 150.0;
        return scalar(Math.min(elev, ceiling));
    }

    private double snowline(int z) {
        double lat = Math.abs(terrain.projection.lat(z));
        // Bands use absolute latitude, so both hemispheres get the same snowline.
        if (lat >= 60.0) return 1700.0;
        if (lat >= 45.0) return 2700.0;
        if (lat >= 35.0) return 3400.0;
        return 4500.0;
    }

    @Override
    boolean exposedRock(Terrain.Column column, int x, int z) {
        if (Terrain.wet(column) || !column.covered() || column.kind() == 1 || column.kind() == 5
                || column.kind() == 6 || column.kind() == 8) return false;
        double elevation = elevation(x, z);
        if (elevation < 1800.0) return false;
        Local base = at(x, z, elevation);
        double slope = Math.max(Math.max(Math.abs(elevation - base.north), Math.abs(elevation - base.south)),
                Math.max(Math.abs(elevation - base.west), Math.abs(elevation - base.east)));
        // Slope is the largest difference to any neighbour, in metres, divided by landScale. For
        // example, at latitude 50 the snowline is 2700, so any qualifying column at 2300 metres or
        // more counts as rock whatever its slope.
        return slope / terrain.heightStyle.landScale() >= 1.8 || elevation >= snowline(z) - 400.0;
    }

    @Override
    Terrain.Column biome(Terrain.Column column, int x, int z) {
        if (!column.covered() || Terrain.wet(column) || column.kind() == 1 || column.kind() == 5 || column.kind() == 8)
            return column;
        double elevation = elevation(x, z);
        // At or above the snowline the kind becomes 6 with value 220. Columns already of kind 6
        // are kept out of the 400-metre band below it, which gives kind 10.
        if (elevation >= snowline(z))
            return new Terrain.Column(column.ground(), column.water(), 6, true, 220);
        if (column.kind() != 6 && elevation >= snowline(z) - 400.0)
            return new Terrain.Column(column.ground(), column.water(), 10, true, 200);
        return column;
    }
}
