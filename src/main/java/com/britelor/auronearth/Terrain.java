/*
 * Terrain converts block coordinates into Column values (ground height, water level, kind, cover)
 * by projecting each block to latitude and longitude, sampling GeoData, and then reshaping the
 * result with optional smoothing, river widening, shore banks, noise relief and biome corrections.
 * Configuration happens through the with* methods, which mutate fields and return this, so they
 * belong before any sampling. Some of these methods need a particular order:
 * withNaturalRiverHeights and its callers need withNavigableRivers first, withShores needs
 * withEgypt first, and withEgypt needs 200 m per block. Per-thread LongCache tables keyed by
 * cacheKey hold raw columns, mapped footprints and river levels, and refreshNativeCache clears
 * them when a different native seed is bound. sample goes through a ShoreSampler when shores are
 * on and through rawSample otherwise, and rawSample always finishes in dominant.
 */
package com.britelor.auronearth;

import com.britelor.auronearth.GeoData.Sample;

import java.util.Arrays;
import java.util.concurrent.atomic.LongAdder;

public final class Terrain {
    /**
     * When set, rawSample passes every sample through SupplementalLakes and dryShorePage treats
     * pages touching those lakes as possibly wet.
     */
    boolean universal;
    int productionVersion = 0;
    volatile boolean vegetationInstalled;
    /**
     * Puts x in the high 32 bits and z, read as unsigned, in the low 32 bits, so distinct
     * coordinates give distinct longs. Each xor-shift by 33 and each multiply by an odd constant
     * is invertible, so the mixed key also never collides while spreading nearby coordinates
     * across the cache.
     */
    static long cacheKey(int x, int z) {
        long k = ((long) x << 32) ^ (z & 0xFFFFFFFFL);
        k ^= k >>> 33; k *= -49064778989728563L;
        k ^= k >>> 33; k *= -4265267296055464877L; return k ^ k >>> 33;
    }

    /** Optional terrain polish. */
    public record Options(boolean enabled, boolean smoothing, boolean erosion,
                          boolean slope, boolean surfaces, double amplitude,
                          int riverWidth, int riverDepth) {
        /**
         * Turns every polish step on, with relief amplitude 1.5, river radius 1 and river depth 3
         * blocks.
         */
        public static Options defaults() {
            return new Options(true, true, true, true, true, 1.5, 1, 3);
        }
    }
    /**
     * Null switches off the polish pipeline. rawSample then reads data.sample instead of the
     * mapped footprint, unless flatRivers is set, skips smoothing and river widening, and digs
     * every river and lake 3 blocks deep.
     */
    public Options options = null;
    /**
     * These flags come from a TileData directly or from the source tile of a HighResolutionData,
     * and they are false for any other GeoData.
     */
    public boolean world() {
        return data instanceof TileData t && t.world || data instanceof HighResolutionData h && h.source.world;
    }

    public boolean russia() {
        return data instanceof TileData t && t.russia || data instanceof HighResolutionData h && h.source.russia;
    }

    public boolean combined() {
        return data instanceof TileData t && t.combined || data instanceof HighResolutionData h && h.source.combined;
    }

    /**
     * With non-combined data every point counts as regional. With combined data only Middle East
     * points outside the Europe policy do.
     */
    boolean regionalAt(double la, double lo) {
        return !combined() || TileData.inMiddleEast(la, lo) && !TileData.europePolicy(la, lo);
    }

    /** True only when adaptive relief is actually sampled. */
    public boolean adaptive() { return projection.metresPerBlock() == 500 && data instanceof HighResolutionData h && h.elevations.adaptive; }

    /**
     * dominant applies this only while its updated flag is set.
     */
    public RegionalEcology ecology = null;
    Ecology500 ecology500;
    FreshwaterLakes lakes;
    public Terrain withGeographicBiomes() { return withGeographicBiomes(null); }
    public Terrain withGeographicBiomes(String identity) { ecology = RegionalEcology.forWorld(identity); return this; }

    public BiomeCorrections corrections = null;
    public Terrain withCorrectedBiomes() { return withCorrectedBiomes(null); }
    public Terrain withCorrectedBiomes(String identity) { corrections = BiomeCorrections.forWorld(identity); return this; }

    public CinematicTerrain landscape = null;
    public Terrain withLandscape() { return withLandscape(null); }
    /**
     * Picks the landscape implementation from markers in the identity string. A null or unmatched
     * identity gives AlpineTerrain, so landscape is never null after this call.
     */
    public Terrain withLandscape(String identity) {
        landscape = identity != null && identity.contains("|landscape-v1|broad-mountains-1|") ? new CinematicTerrain(this)
                : identity != null && identity.contains("|landscape-v2|source-ridges-1|") ? new RidgeTerrain(this)
                : new AlpineTerrain(this);
        return this;
    }

    /**
     * covered is false only for columns outside the region, which rawSample returns with ground
     * -64, water -65 and kind -1. A water value of -65 means the column holds no water.
     */
    public record Column(int ground, int water, int kind, boolean covered, int cover) {
        public Column(int ground, int water, int kind, boolean covered) { this(ground, water, kind, covered, 0); }
    }

    public final GeoData data;
    public final Projection projection;
    public final double south, north, west, east;
    public final int sea;
    private final double enhancement;

    /**
     * The fields are assigned before validation because combined() reads data. The checks are: sea
     * from 0 to 100, a finite enhancement from 0 to 3, finite bounds with south below north and
     * west below east, and, for non-combined data, both corners inside the bundled data.
     */
    public Terrain(GeoData data, Projection projection, int sea, double enhancement,
                   double south, double north, double west, double east) {
        this.data = data; this.projection = projection; this.sea = sea;
        this.enhancement = enhancement;
        this.south = south; this.north = north; this.west = west; this.east = east;
        if (sea < 0 || sea > 100
                || !Double.isFinite(enhancement) || enhancement < 0 || enhancement > 3
                || !Double.isFinite(south + north + west + east) || south >= north || west >= east
                || !combined() && (!data.contains(south, west) || !data.contains(north, east)))
            throw new IllegalArgumentException("Invalid terrain settings or region exceeds bundled data");
    }
    /**
     * NaN and infinite inputs fail, and the bounds are inclusive. Combined data may have gaps, so
     * it must also cover the point itself.
     */
    public boolean contains(double la, double lo) {
        return Double.isFinite(la) && Double.isFinite(lo)
                && la >= south && la <= north && lo >= west && lo <= east && (!combined() || data.contains(la, lo));
    }

    /**
     * A chunk spans blocks 16*chunk to 16*chunk+15. Taking min and max of the projected corners
     * keeps the query box ordered whichever way the projection runs along each axis.
     */
    public boolean containsKindInChunk(int kind, int chunkX, int chunkZ) {
        int bx = chunkX << 4, bz = chunkZ << 4;
        double la0 = projection.lat(bz), la1 = projection.lat(bz + 15);
        double lo0 = projection.lon(bx), lo1 = projection.lon(bx + 15);
        return data.containsKind(kind, Math.min(la0, la1), Math.max(la0, la1),
                Math.min(lo0, lo1), Math.max(lo0, lo1));
    }

    public HeightStyle heightStyle = HeightStyle.CURRENT;
    public Terrain withHeightStyle(HeightStyle style) { this.heightStyle = style; return this; }
    /**
     * Precedence: landscape scaling, then the earthmofte style, then the Egypt curve for land,
     * then the default log curve. By default land reaches sea+225 at 9000 m, because 9000/400 =
     * 22.5. With options enabled the 225 scales by sqrt(500/metresPerBlock), so 125 m/block gives
     * 450. Below sea level the depth is m/30, floored at -100, so -3000 m lands 100 blocks under
     * sea. Egypt example: with sea 63 the scale is min(225, 217) = 217, and 1500 m gives 63 +
     * 217*0.632, about 200.
     */
    public int height(double m) {
        if (landscape != null) return landscape.scalar(m);
        if (heightStyle.style().equals("earthmofte")) return heightStyle.height(m, sea);
        if (egypt != null && m >= 0)
            return (int) Math.round(sea + Math.min(225, 280 - sea) * -Math.expm1(-m / 1500));
        return (int) Math.round(sea + (m >= 0
                ? (options != null && options.enabled() ? 225d * Math.sqrt(500d / projection.metresPerBlock()) : 225d)
                        * Math.log1p(m / 400) / Math.log1p(22.5)
                : Math.max(-100, m / 30)));
    }

    /**
     * The cache is per thread, so generator threads never share or lock entries. It holds
     * non-geographic rawSample results, up to 4096 of them.
     */
    private final ThreadLocal<LongCache<Column>> rawCache = ThreadLocal.withInitial(() -> new LongCache<>(4096));
    /**
     * Gives sampleUncached neighbourhood lookups without recomputing the whole rawSample pipeline
     * for each neighbour.
     */
    Column cachedRaw(int x, int z) {
        long key = cacheKey(x, z); LongCache<Column> cache = rawCache.get();
        Column column = cache.get(key);
        if (column == null) cache.put(key, column = rawSample(x, z));
        return column;
    }

    /**
     * Kinds 0, 2 and 3 are the water kinds in rawSample: 0 takes sea level, 2 a river level and 3
     * the sample's lake level. Uncovered columns never count as wet.
     */
    static boolean wet(Column c) {
        return c.covered() && (c.kind() == 0 || c.kind() == 2 || c.kind() == 3);
    }

    private static final int[][] CARDINAL = {{-1,0}, {1,0}, {0,-1}, {0,1}};
    private final ShoreSampler shoreSampler = new ShoreSampler(this);
    private final ShoreSampler geographicShoreSampler = new ShoreSampler(this, true);

    GlobalBiomes globalBiomes;
    /**
     * Corrections are chosen by priority. The ecology500 model comes first, then regional
     * corrections (which return early), then the ecology update and the landscape biome. Last
     * comes the adaptive 3x3 majority vote for land that is not a green delta. A geographic
     * request skips landscape.biome in each branch.
     */
    private Column dominant(Column value, int x, int z, double la, double lo, boolean geographic) {
        if (ecology500 != null) {
            if (corrections != null && corrections.region(la, lo) != 0)
                value = corrections.apply(this, value, x, z, la, lo);


            Column base = ecology500.apply(this, value, x, z, la, lo);
            return geographic ? base : landscape.biome(base, x, z);
        }
        if (corrections != null && corrections.region(la, lo) != 0) {
            Column corrected = corrections.apply(this, value, x, z, la, lo);
            return !geographic && landscape instanceof AlpineTerrain
                    ? landscape.biome(corrected, x, z) : corrected;
        }
        if (ecology != null && ecology.updated) value = ecology.correct(this, value, x, z, la, lo);
        if (landscape != null)
            return geographic ? value : landscape.biome(value, x, z);
        // Only adaptive sampling runs the vote, and only for covered land outside kinds 5, 6 and 8
        // and outside regional organic coverage.
        if (adaptive() && (organicBiomes == null || !regionalAt(la, lo)) && value.covered()
                && value.kind() != 0 && value.kind() != 2 && value.kind() != 3
                && value.kind() != 5 && value.kind() != 6 && value.kind() != 8 && !isGreenDelta(x, z)) {
            HighResolutionData source = (HighResolutionData) data;
            Sample global = source.source.sample(la, lo);
            // Kinds 5 and 8 in the global source at this point are never overridden.
            if (global.kind() == 5 || global.kind() == 8) return value;
            // Majority vote over the 3x3 neighbourhood of land kinds.
            int[] votes = new int[11]; int[] covers = new int[votes.length];
            // Nine cells at most: cells outside the region and water kinds are skipped and do not
            // vote. covers keeps the cover of the last cell seen for each kind.
            for (int dz = -1; dz <= 1; dz++) for (int dx = -1; dx <= 1; dx++) {
                double vla = projection.lat(z + dz), vlo = projection.lon(x + dx);
                if (!contains(vla, vlo)) continue;
                int k; int c;
                if ((organicBiomes != null || biomes != null) && regionalAt(vla, vlo)) {
                    Column biome = RegionalBiomes.classify(value,
                            organicBiomes != null ? organicBiomes.at(vla, vlo) : biomes.at(vla, vlo));
                    k = biome.kind(); c = biome.cover();
                } else {
                    Sample sample = source.source.sample(vla, vlo);
                    k = sample.kind(); c = sample.cover();
                }
                if (k == 0 || k == 2 || k == 3) continue;
                votes[k]++; covers[k] = c;
            }
            int dominant = value.kind();
            for (int k = 1; k < votes.length; k++) if (votes[k] > votes[dominant]) dominant = k;
            // A replacement needs the own kind to have at most one vote and the winner at least 7.
            // For example, a kind 4 centre with eight kind 7 neighbours has votes 1 against 8 and
            // becomes kind 7. The winner is never 5 or 8.
            if (votes[value.kind()] > 1 || votes[dominant] < 7
                    || dominant == 5 || dominant == 8) return value;
            return new Column(value.ground(), value.water(), dominant, true, covers[dominant]);
        }
        return value;
    }

    /**
     * On a global projection the east-west width of a block shrinks with cos(latitude). The 0.1
     * floor keeps it above zero near the poles.
     */
    private double blockEastMetres(double la) { return projection.metresPerBlock()
            * (projection.global() ? Math.max(0.1, Math.cos(Math.toRadians(la))) : 1); }

    /** Returns the physical slope of real elevations. */
    public double slope(double la, double lo) {
        // step is one block in degrees at 111319.49 m per degree. Both branches take central
        // differences over one block each way, giving rise over a 2-block run, so a 100 m
        // difference at 500 m/block gives 0.1. The adaptive branch divides east-west by the true
        // block width. The other branch divides both axes by the north-south size.
        double step = projection.metresPerBlock() / 111_319.490793;
        if (adaptive()) return Math.max(
                Math.abs(elev(la + step, lo) - elev(la - step, lo)) / (2 * projection.metresPerBlock()),
                Math.abs(elev(la, lo + step) - elev(la, lo - step)) / (2 * blockEastMetres(la)));
        return Math.max(Math.abs(elev(la + step, lo) - elev(la - step, lo)),
                Math.abs(elev(la, lo + step) - elev(la, lo - step))) / (2 * projection.metresPerBlock());
    }

    public Terrain withOptions(Options options) { this.options = options; return this; }

    /**
     * Clamping into the region makes neighbour lookups at the edge repeat the edge value instead
     * of reading outside it.
     */
    private double elev(double la, double lo) {
        la = Math.clamp(la, south, north);
        lo = Math.clamp(lo, west, east);
        return combined() ? data.edgeElevation(la, lo) : data.elevation(la, lo);
    }

    public Terrain withShores() {
        if (egypt == null) throw new IllegalStateException("Shore profile requires Egypt data");
        shores = true; return this;
    }

    /**
     * Requires the earthmofte style, no RidgeTerrain, and either adaptive relief or a landscape.
     */
    public boolean nativeMountains() {
        return !(landscape instanceof RidgeTerrain) && (adaptive() || landscape != null)
                && heightStyle.style().equals("earthmofte"); }

    /**
     * Written once through bindNativeSeed and read without locking. sampleSeedToken hands out this
     * instance so callers can tell whether a seed has been bound or changed.
     */
    private volatile NativeMountainNoise nativeNoise;
    Object sampleSeedToken() { return nativeNoise; }
    /**
     * Binds globalBiomes even when native mountains are off. The unsynchronized check handles the
     * common repeat call, and the synchronized block settles a race between first binds. Binding
     * the same seed again does nothing, while a different seed throws.
     */
    public void bindNativeSeed(long worldSeed) {
        if (globalBiomes != null) globalBiomes.bindSeed(worldSeed);
        if (!nativeMountains()) return;
        if (nativeNoise != null) {
            if (nativeNoise.seed != worldSeed) throw new IllegalStateException(
                    "Native mountain generator cannot be shared between world seeds");
            return;
        }
        synchronized (this) {
            if (nativeNoise == null) nativeNoise = new NativeMountainNoise(worldSeed);
            else if (nativeNoise.seed != worldSeed) throw new IllegalStateException("Conflicting world seed");
        }
    }

    /**
     * Records, for each thread, which noise instance its caches were filled under.
     */
    private final ThreadLocal<NativeMountainNoise> cachedNativeSeed = new ThreadLocal<>();
    /** Drops this thread's cached columns once a new native seed is bound. */
    void refreshNativeCache() {
        // Compares by identity. Removing the ThreadLocals makes withInitial create empty caches on
        // next use. The geographic cache is kept because geographic columns never read native
        // noise.
        NativeMountainNoise current = nativeNoise;
        if (current != null && cachedNativeSeed.get() != current) {
            rawCache.remove(); riverCache.remove(); riverLevelCache.remove();
            cachedNativeSeed.set(current);
        }
    }

    /**
     * Adds noise only to ground more than 8 blocks above sea, once a seed is bound. The weight
     * grows with relief over the lowest of four samples two blocks away: nothing below 80 m and
     * full strength at 780 m. For example, 1500 m against a low of 1200 m gives (300-80)/700 =
     * 0.31 of the 10-block scale.
     */
    private int nativeMountainHeight(int x, int z, int ground, double metres, double la, double lo) {
        NativeMountainNoise noise = nativeNoise;
        if (noise != null && ground > sea + 8) {
            double step = projection.metresPerBlock() / 111_319.490793;
            double lowest = Math.min(Math.min(elev(la + step * 2, lo), elev(la - step * 2, lo)),
                    Math.min(elev(la, lo + step * 2), elev(la, lo - step * 2)));
            double weight = Math.clamp((metres - lowest - 80) / 700, 0.0, 1.0);
            return Math.clamp(ground + (int) Math.round(10 * weight * noise.at(x, z)), -60, 300);
        }
        return ground;
    }

    public EgyptMountainData egypt = null;
    /**
     * Fails before assigning, so an invalid call leaves egypt unchanged.
     */
    public Terrain withEgypt(EgyptMountainData egypt) {
        if (projection.metresPerBlock() != 200)
            throw new IllegalArgumentException("Egypt preview requires 200 m/block");
        this.egypt = egypt; return this;
    }


    public RegionalBiomes biomes = null;
    public OrganicBiomes organicBiomes = null;
    public Terrain withOrganicBiomes(OrganicBiomes model) { organicBiomes = model; return this; }

    /**
     * The organic model's fertility wins when present. Otherwise the point must lie inside
     * GreenDelta and the flag must be set.
     */
    public boolean isGreenDelta(int x, int z) {
        return organicBiomes != null ? organicBiomes.fertile(projection.lat(z), projection.lon(x))
                : greenDelta && GreenDelta.contains(projection.lat(z), projection.lon(x)); }

    public Terrain withBiomes(RegionalBiomes biomes) {

        this.biomes = biomes; return this;
    }
    public boolean greenDelta = false;
    public Terrain withGreenDelta() { greenDelta = true; return this; }

    public boolean shores = false, waterlineShores = false, mappedRiverWidth = false, flatRivers = false;
    public Terrain withMappedRiverWidth() { mappedRiverWidth = true; return this; }
    public CalmReachData calmReaches = null;
    public RiverSystemData riverSystems = null; private int[] systemLevels;
    /**
     * withNaturalRiverHeights throws unless flatRivers is already set. levels(this) is computed
     * right away, so the projection and height settings must be final by then.
     */
    public Terrain withRiverSystems(RiverSystemData source) {
        withNaturalRiverHeights(); riverSystems = source; systemLevels = source.levels(this); return this; }
    public int systemWaterLevel(int system) { return systemLevels[system]; }
    public MedianReachData riverMedians = null;
    public Terrain withRiverMedians(MedianReachData source) { withNaturalRiverHeights();
        riverMedians = source; return this; }
    /**
     * Averages the block heights of the two reach ends, each clamped to [sea, 300]. For example,
     * heights 60 and 67 with sea 63 average (63+67)/2 = 65.
     */
    public int medianWaterLevel(MedianReachData.Reach reach) { return (int) Math.round(
            (Math.max(sea, Math.min(300, height(reach.lowerMetres())))
                    + Math.max(sea, Math.min(300, height(reach.upperMetres())))) / 2d); }
    /**
     * Counts lookups that found no system or reach. A LongAdder takes concurrent increments from
     * many generator threads cheaply.
     */
    public final LongAdder reachMisses = new LongAdder();
    public Terrain withCalmReaches(CalmReachData source) {
        withNaturalRiverHeights(); calmReaches = source; return this;
    }

    public boolean naturalRiverHeights = false;
    public Terrain withNaturalRiverHeights() {
        if (!flatRivers) throw new IllegalStateException("Natural river heights require the modern river profile");
        naturalRiverHeights = true;
        return this;
    }
    /**
     * Keyed by the chosen river cell rather than the queried block, so all bank blocks that snap
     * to the same river cell share one level.
     */
    private final ThreadLocal<LongCache<Integer>> riverLevelCache =
            ThreadLocal.withInitial(() -> new LongCache<>(4096));
    /**
     * Returns sea unless natural heights are on. A mapped river cell uses itself. Otherwise only
     * the ring at Chebyshev distance min(12, distance) is searched, picking its nearest river cell
     * by squared distance, and if the ring has none the block itself is used. Sources are tried in
     * order: river systems (a miss throws), median reaches, calm reaches (both misses fall back to
     * sea), and then a local median.
     */
    private int riverLevel(int x, int z, int distance) {
        if (!naturalRiverHeights) return sea;
        int radius = mappedSample(x, z).kind() == 2 ? 0 : Math.max(0, Math.min(12, distance));
        int bestX = x, bestZ = z, bestDistance = Integer.MAX_VALUE;
        for (int dz = -radius; dz <= radius; dz++) for (int dx = -radius; dx <= radius; dx++) {
            int d = Math.max(Math.abs(dx), Math.abs(dz));
            if (d == radius && dx * dx + dz * dz < bestDistance
                    && mappedSample(x + dx, z + dz).kind() == 2) {
                bestX = x + dx; bestZ = z + dz; bestDistance = dx * dx + dz * dz;
            }
        }
        long key = cacheKey(bestX, bestZ); LongCache<Integer> cache = riverLevelCache.get();
        Integer cached = cache.get(key); if (cached != null) return cached;
        if (riverSystems != null) {
            int system = riverSystems.at(projection.lat(bestZ), projection.lon(bestX));
            if (system < 0) { reachMisses.increment(); throw new IllegalStateException(
                        "Mapped river has no prepared system at " + bestX + "," + bestZ); }
            int level = systemLevels[system]; cache.put(key, level); return level; }
        if (riverMedians != null) {
            var reach = riverMedians.at(projection.lat(bestZ), projection.lon(bestX),
                    (int) projection.metresPerBlock());
            int value = sea; if (reach != null) value = medianWaterLevel(reach);
            else reachMisses.increment();
            cache.put(key, value); return value; }
        if (calmReaches != null) {
            var reach = calmReaches.at(projection.lat(bestZ), projection.lon(bestX),
                    (int) projection.metresPerBlock()); int value = sea;
            if (reach != null) value = Math.max(sea, Math.min(300, height(reach.metres())));
            else reachMisses.increment();
            cache.put(key, value); return value; }
        // Each entry packs height << 8 with a weight of 16 at the centre down to 1 at the corners.
        // Heights are at least sea, so never negative, and weights fit in 8 bits, so sorting the
        // ints orders them by height.
        int[] neighbors = new int[49]; int n = 0, total = 0;
        for (int dz = -3; dz <= 3; dz++) for (int dx = -3; dx <= 3; dx++) {
            Sample neighbor = mappedSample(bestX + dx, bestZ + dz);
            if (neighbor.kind() != 2) continue;
            int weight = (4 - Math.abs(dx)) * (4 - Math.abs(dz));
            neighbors[n++] = (Math.max(sea, height(neighbor.elevation())) << 8) | weight;
            total += weight;
        }
        int center = Math.max(sea, height(mappedSample(bestX, bestZ).elevation())), value = center;
        if (total > 0) {
            // The weighted median is the first height whose running weight reaches half the total.
            // The mean then clamps each height to within 2 of it. For example, 64 at weight 16 and
            // 70 at weight 9 give median 64 and (16*64 + 9*66)/25 = 64.7, rounded to 65. With no
            // river neighbours the centre height is used unchanged.
            Arrays.sort(neighbors, 0, n); int median = center, seen = 0;
            for (int i = 0; i < n; i++) { seen += neighbors[i] & 255; if (seen * 2 >= total) { median = neighbors[i] >>> 8; break; } }
            double sum = 0;
            for (int i = 0; i < n; i++) sum += (neighbors[i] & 255)
                    * Math.clamp(neighbors[i] >>> 8, median - 2, median + 2);
            value = (int) Math.round(sum / total);
        }
        value = Math.min(300, value);
        cache.put(key, value); return value;
    }
    public int requestedRiverWidth = 0;
    private RiverWidthField widthField;

    /**
     * Only odd widths can centre on the river line, for a radius of (width-1)/2.
     */
    public static int validateRiverWidth(int width) {
        if (width < 3 || width > 21 || (width & 1) == 0)
            throw new IllegalArgumentException("terrain.rivers.width-blocks must be an odd integer from 3 to 21");
        return width;
    }

    /**
     * The field reaches the river radius plus the 2-block bank band used by rawSample, so width 5
     * gives radius 2 and reach 4. Only in-region mapped river cells seed it.
     */
    public Terrain withRiverWidth(int width) {
        requestedRiverWidth = validateRiverWidth(width);
        widthField = new RiverWidthField((width - 1) / 2 + 2,
                (x, z) -> contains(projection.lat(z), projection.lon(x))
                        && mappedSample(x, z).kind() == 2);
        return this;
    }

    /**
     * Also turns on waterline shores, and through them shores.
     */
    public Terrain withNavigableRivers() {
        flatRivers = true; return withWaterlineShores();
    }

    private final ThreadLocal<LongCache<Sample>> riverCache =
            ThreadLocal.withInitial(() -> new LongCache<>(4096));
    /**
     * Samples a footprint one block across, clamped into the region so that out-of-range blocks
     * repeat the edge data. The result is cached per thread.
     */
    private Sample mappedSample(int x, int z) {
        long key = cacheKey(x, z); LongCache<Sample> cache = riverCache.get();
        Sample sample = cache.get(key);
        if (sample == null) {
            double la = Math.max(south, Math.min(north, projection.lat(z)));
            double lo = Math.max(west, Math.min(east, projection.lon(x)));
            sample = data.footprint(la, lo, projection.metresPerBlock() / 111_319.490793);
            cache.put(key, sample);
        }
        return sample;
    }

    /**
     * A mapped river centre is always a river. Sea and lake centres, null options and mapped
     * widths stop there. Otherwise the block counts when a river lies within the radius, found
     * through widthField when it exists or else by scanning a (2r+1) square.
     */
    public boolean riverAt(int x, int z) {
        double la = projection.lat(z), lo = projection.lon(x);
        if (!contains(la, lo)) return false;
        Sample centre = flatRivers || options != null
                ? mappedSample(x, z) : data.sample(la, lo);
        if (centre.kind() == 2) return true;
        if (centre.kind() == 0 || centre.kind() == 3
                || options == null || mappedRiverWidth) return false;
        int radius = requestedRiverWidth > 0 ? (requestedRiverWidth - 1) / 2
                : flatRivers ? Math.max(1, options.riverWidth()) : options.riverWidth();
        if (widthField != null) return widthField.distance(x, z) <= radius;
        double step = projection.metresPerBlock() / 111_319.490793;
        for (int dz = -radius; dz <= radius; dz++) for (int dx = -radius; dx <= radius; dx++)
            if ((flatRivers ? mappedSample(x + dx, z + dz)
                    : data.sample(Math.clamp(la + dz * step, south, north),
                            Math.clamp(lo + dx * step, west, east))).kind() == 2)
                return true;
        return false;
    }

    /** False proves no mapped-river work is needed; true is conservatively safe. */
    public boolean mightContainRiver(int minX, int minZ, int maxX, int maxZ) {
        // Non-tile data has no river bounds index, so it always answers true. The box is padded by
        // the river radius plus one block. Boxes that wrap in longitude or span more than 180
        // degrees also return true.
        TileData tile = data instanceof TileData t ? t : data instanceof HighResolutionData h ? h.source : null;
        if (tile == null) return true;
        int radius = !mappedRiverWidth && options != null ? requestedRiverWidth > 0 ? (requestedRiverWidth - 1) / 2 : flatRivers ? Math.max(1, options.riverWidth()) : options.riverWidth() : 0;
        radius += 1;
        double la0 = projection.lat(minZ - radius), la1 = projection.lat(maxZ + radius);
        double lo0 = projection.lon(minX - radius), lo1 = projection.lon(maxX + radius);
        if (lo0 > lo1 || Math.abs(lo0 - lo1) > 180) return true;
        return tile.hasRiverBounds(Math.min(la0, la1), Math.max(la0, la1), lo0, lo1);
    }

    /**
     * The padding of 6 matches the six-ring bank search in sampleUncached, plus the river radius
     * and one block. Any case that cannot be checked, such as non-tile data, a wrapping box or
     * supplemental lakes, returns false, so only a proven dry page skips shore work.
     */
    boolean dryShorePage(int minX, int minZ, int maxX, int maxZ) {
        TileData tile = data instanceof TileData t ? t : data instanceof HighResolutionData h ? h.source : null;
        if (tile == null) return false;
        int radius = 6 + (!mappedRiverWidth && options != null ? requestedRiverWidth > 0 ? (requestedRiverWidth - 1) / 2 : flatRivers ? Math.max(1, options.riverWidth()) : options.riverWidth() : 0) + 1;
        double la0 = projection.lat(minZ - radius), la1 = projection.lat(maxZ + radius);
        double lo0 = projection.lon(minX - radius), lo1 = projection.lon(maxX + radius);
        if (lo0 > lo1 || lo1 - lo0 > 180) return false;
        if (universal && SupplementalLakes.intersects(Math.min(la0, la1), Math.max(la0, la1), lo0, lo1)) return false;
        return !tile.hasWaterBounds(Math.min(la0, la1), Math.max(la0, la1), lo0, lo1);
    }

    public Terrain withWaterlineShores() {
        shores = true;
        waterlineShores = true;
        return this;
    }

    private final ThreadLocal<LongCache<Column>> geographicRawCache =
            ThreadLocal.withInitial(() -> new LongCache<>(4096));
    /**
     * Geographic columns go to a separate cache because rawSample builds them without landscape
     * noise and native mountains.
     */
    Column cachedRaw(int x, int z, boolean geographic) {
        if (!geographic) return cachedRaw(x, z);
        long key = cacheKey(x, z); LongCache<Column> cache = geographicRawCache.get();
        Column column = cache.get(key);
        if (column == null) cache.put(key, column = rawSample(x, z, true));
        return column;
    }

    public Column sample(int x, int z) {
        // Refreshing first means cached columns built under an older seed are never returned.
        if (nativeMountains()) refreshNativeCache();
        return shores ? shoreSampler.at(x, z) : rawSample(x, z);
    }

    Column biomeSample(int x, int z) {
        // The geographic path skips the refresh because those columns do not depend on native
        // noise.
        if (globalBiomes != null && globalBiomes.geographic())
            return shores ? geographicShoreSampler.sparse(x, z) : cachedRaw(x, z, true);
        if (nativeMountains()) refreshNativeCache();
        return shores ? shoreSampler.sparse(x, z) : rawSample(x, z);
    }

    Column sampleUncached(int x, int z) { return sampleUncached(x, z, false); }
    /**
     * Applies shore shaping to a raw column. A wet block's bed is lowered to at least one block
     * under its own water and under each wet cardinal neighbour's water, with -60 as the lowest
     * value. For example, own water 63 and a neighbour at 60 give a floor of 59.
     */
    Column sampleUncached(int x, int z, boolean geographicBiome) {
        if (!shores) return rawSample(x, z, geographicBiome);
        Column c = cachedRaw(x, z, geographicBiome);
        if (!c.covered()) return c;
        if (wet(c)) {
            int floor = c.ground();
            for (int[] d: CARDINAL) {
                Column n = cachedRaw(x + d[0], z + d[1], geographicBiome);
                if (wet(n)) floor = Math.min(floor, n.water() - 1);
            }
            return new Column(Math.max(-60, Math.min(floor, c.water() - 1)),
                    c.water(), c.kind(), true, c.cover());
        }
        // Searches rings 1 to 6 in order. The first ring holding water decides, using its highest
        // water level, so nearer water always takes precedence.
        for (int r = 1; r <= 6; r++) {
            int nearestWater = Integer.MIN_VALUE;
            for (int dz = -r; dz <= r; dz++) for (int dx = -r; dx <= r; dx++) {
                if (Math.max(Math.abs(dx), Math.abs(dz)) != r) continue;
                Column n = cachedRaw(x + dx, z + dz, geographicBiome);
                if (wet(n)) nearestWater = Math.max(nearestWater, n.water());
            }
            if (nearestWater != Integer.MIN_VALUE)
                return bankColumn(c, x, z, r, nearestWater);
        }
        return c;
    }
    Column bankColumn(Column c, int x, int z, int r, int water) {
        // u runs from 0 at ring 1 to 1 at ring 6, and the smoothstep t flattens both ends.
        double u = (r - 1) / 5d; // Ease from the waterline down to the cell.
        double t = u * u * (3 - 2 * u);
        int bankWater = water + (waterlineShores ? 0 : 1);
        // The ground never drops below the bank level. For example, ring 3 gives u 0.4 and t
        // 0.352, so ground 80 beside water 63 without waterline shores becomes 64 + 16*0.352,
        // about 70.
        int ground = Math.max(bankWater, (int) Math.round(bankWater + (c.ground() - bankWater) * t));
        // Only rings 1 and 2 can be beach. Where regional biomes apply, only kinds 1 and 10 do.
        // Beach columns become kind 1 with cover 200, and every bank column gets water -65.
        boolean beach = r <= 2 && !isGreenDelta(x, z)
                && (biomes == null || !regionalAt(projection.lat(z), projection.lon(x))
                || c.kind() == 1 || c.kind() == 10);
        if (EuropeBiomes.activeAt(this, projection.lat(z), projection.lon(x)))
            beach &= water == sea && c.ground() <= sea + 8 && projection.lat(z) < 45;
        return new Column(Math.min(300, ground), -65, beach ? 1 : c.kind(),
                true, beach ? 200 : c.cover());
    }

    private Column rawSample(int x, int z) {
        return rawSample(x, z, false);
    }

    private double widenedRiverElevation(int x, int z, int distance, double fallback) {
        // source returns the nearest river cell packed as x in the high int and z in the low int,
        // or Long.MIN_VALUE when there is none, which keeps the fallback.
        long nearest = widthField.source(x, z);
        return nearest == Long.MIN_VALUE ? fallback : mappedSample(
                (int) (nearest >> 32), (int) nearest).elevation();
    }

    private Column rawSample(int x, int z, boolean geographicBiome) {
        double la = projection.lat(z), lo = projection.lon(x);
        // Blocks outside the region become uncovered placeholders that the rest of the class
        // passes through.
        if (!contains(la, lo)) return new Column(-64, -65, -1, false);
        Sample sample = flatRivers || options != null
                ? mappedSample(x, z) : data.sample(la, lo);
        if (universal) sample = SupplementalLakes.apply(sample, la, lo);
        int kind = sample.kind(); double metres = sample.elevation(); int cover = sample.cover();
        // Tiled data takes its noise on a sphere of radius 2000 built from latitude and longitude,
        // so the pattern stays continuous across the longitude seam. Other data uses block
        // coordinates divided by 12.
        double fieldNoise; if (data.tiled()) {
            double laR = Math.toRadians(la), loR = Math.toRadians(lo);
            double cx = Math.cos(laR)*Math.cos(loR)*2000, cy = Math.sin(laR)*2000,
                    cz = Math.cos(laR)*Math.sin(loR)*2000;
            fieldNoise = noise(cx, cy, cz, 17);
            // Warped sampling gives slightly organic land biome borders; water keeps its exact mask.
            if (!adaptive() && biomes == null && kind != 0
                    && kind != 2 && kind != 3) {
                // Offsets of up to about 0.008 degrees are clamped into the region. A land kind is
                // taken only when the warped point is also land.
                double warpLa = .008 * noise(cx * 4, cy * 4, cz * 4, 59);
                double warpLo = .008 * noise(cx * 4, cy * 4, cz * 4, 91);
                double sampleLa = Math.max(south, Math.min(north, la + warpLa));
                double sampleLo = Math.max(west, Math.min(east, Projection.wrap(lo + warpLo)));
                Sample coastal = data.sample(sampleLa, sampleLo);
                if (coastal.kind() != 0 && coastal.kind() != 2
                        && coastal.kind() != 3) {
                    kind = coastal.kind(); cover = coastal.cover();
                }
            }
        } else fieldNoise = noise(x / 12d, 0, z / 12d, 17);
        // A bestDistance of 99 means no river is in reach. bestElevation starts at the block's own
        // elevation.
        double slope = 0; int bestDistance = 99; double bestElevation = metres;
        // The radius comes from the requested width first, then from options. Flat rivers are
        // never narrower than 1, and null options give 1.
        int riverRadius = requestedRiverWidth > 0 ? (requestedRiverWidth - 1) / 2
                : options == null ? 1 : flatRivers ? Math.max(1, options.riverWidth()) : options.riverWidth();
        if (options != null) {
            double step = projection.metresPerBlock() / 111_319.490793;
            if (landscape == null && !adaptive() && kind != 0 && kind != 2 && kind != 3) slope = slope(la, lo);
            if (landscape == null && !adaptive() && kind != 0 && kind != 2 && kind != 3 && options.enabled() && options.smoothing()) {
                double around = (elev(la + step, lo) + elev(la - step, lo)
                        + elev(la, lo + step) + elev(la, lo - step)) / 4;
                // Blends toward the mean of the four neighbours by min(0.65, 3*slope), so a slope
                // of 0.1 moves the elevation 30 percent of the way.
                metres += (around - metres) * Math.min(.65, slope * 3);
            }
            if (landscape == null && !adaptive() && kind != 0 && kind != 2 && kind != 3 && options.enabled() && options.slope())
                metres /= 1 + Math.min(.22, slope * .4);
            if (!mappedRiverWidth && kind != 0 && kind != 3 && widthField != null) {
                bestDistance = widthField.distance(x, z);
                if (kind != 2 && bestDistance <= riverRadius + 2)
                    bestElevation = widenedRiverElevation(x, z, bestDistance, bestElevation);
            }
            // Without a width field, the nearest river in Chebyshev distance within radius+2 is
            // found by brute force. Its elevation is kept for banks.
            if (!mappedRiverWidth && kind != 0 && kind != 3 && widthField == null) for (int dz = -riverRadius - 2; dz <= riverRadius + 2; dz++)
                for (int dx = -riverRadius - 2; dx <= riverRadius + 2; dx++) {
                    double vla = Math.max(south, Math.min(north, la + dz * step));
                    double vlo = Math.max(west, Math.min(east, lo + dx * step));
                    Sample n = flatRivers ? mappedSample(x + dx, z + dz) : data.sample(vla, vlo);
                    if (n.kind() == 2) {
                        int distance = Math.max(Math.abs(dx), Math.abs(dz));
                        if (distance < bestDistance) { bestDistance = distance; bestElevation = n.elevation(); }
                    }
                }
            // Blocks within the river radius become river at the nearest river's elevation. This
            // widens mapped rivers.
            if (!mappedRiverWidth && kind != 0 && kind != 3 && bestDistance <= riverRadius) { kind = 2; metres = bestElevation; }
        }

        int ground = height(metres);
        if (kind != 0 && kind != 2 && kind != 3) {
            if (landscape != null) ground = landscape.height(x, z, metres, geographicBiome ? null : nativeNoise);
            else if (!geographicBiome && nativeMountains()) ground = nativeMountainHeight(x, z, ground, metres, la, lo);
        }
        int water = -65;
        // Sea floors stay at least 3 blocks under sea level.
        if (kind == 0) { water = sea; ground = Math.min(sea - 3, ground); }
        else if (kind == 2 || kind == 3) {
            water = kind == 3 ? height(sample.lake())
                    : flatRivers ? riverLevel(x, z, bestDistance) : Math.max(sea, height(metres));
            // With options the river and lake depth comes from riverDepth, but flat rivers are
            // never shallower than 3. Without options the depth is always 3.
            ground = water - (options == null ? 3 : flatRivers && kind == 2
                    ? Math.max(3, options.riverDepth()) : options.riverDepth());
            if (lakes != null && FreshwaterLakes.freshwater(kind, la, lo))
                ground = lakes.bed(x, z, water, ground);
        } else {
            // Real shape stays dominant; noise adds relief instead of replacing geography.
            double relief = enhancement * Math.min(1, Math.max(0, metres) / 300) * fieldNoise;
            if (options != null && options.enabled()) {
                // The amplitude replaces enhancement as the scale. The .001 floor guards the
                // division when enhancement is zero, in which case relief is already zero.
                relief *= options.amplitude() / Math.max(.001, enhancement);
                if (options.erosion() && !adaptive() && landscape == null) relief -= Math.abs(fieldNoise) * Math.min(1, slope * 8);
            }
            ground = ground + (int) Math.round(relief);
        }
        // Bank blocks one or two beyond the river radius are capped at water+2 and water+4, giving
        // a stepped bank down to the river.
        if (options != null && kind != 0 && kind != 2 && kind != 3 && bestDistance <= riverRadius + 2)
            ground = Math.min(ground, (flatRivers ? riverLevel(x, z, bestDistance)
                    : Math.max(sea, height(bestElevation)))
                    + Math.max(1, bestDistance - riverRadius) * 2);

        // Egypt detail is kept off banks so it cannot lift them above the cap.
        if (egypt != null && options != null && options.enabled() && kind != 0 && kind != 2 &&
                kind != 3 && bestDistance > riverRadius + 2)
            ground += (int) Math.round(egypt.detail(x, z));
        if (shores && kind == 8) { kind = 1; cover = 200; }
        // Ground is clamped to [-60, 300] and water to at most 300.
        Column column = new Column(
                Math.max(-60, Math.min(300, ground)), Math.min(300, water), kind, true, cover);
        // The organic model replaces the regional and green-delta steps where it covers the point.
        if (organicBiomes != null && regionalAt(la, lo))
            return dominant(organicBiomes.apply(column, la, lo), x, z, la, lo, geographicBiome);
        if (biomes != null && regionalAt(la, lo)) column = biomes.apply(column, la, lo);
        return dominant(greenDelta ? GreenDelta.apply(column, la, lo) : column, x, z, la, lo, geographicBiome);
    }

    /**
     * Adds the coordinates to the seed, each times its own large constant, and then
     * xor-shift-multiplies the sum. Nearby lattice points get unrelated bits, and each seed gives
     * a different field.
     */
    public static long hash(int x, int y, int z, long seed) {
        long v = seed + x * 7146057691288625177L + y * -7046029254386353131L + z * 2232777461L;
        v = (v ^ (v >>> 30)) * -4658895280553007687L;
        v = (v ^ (v >>> 27)) * -7723592293110705685L;
        return v ^ (v >>> 31);
    }
    private static double value(int x,int y,int z,long seed) {
        // The top 53 bits scaled by 2^-53 give [0,1), which maps to [-1,1).
        return ((hash(x, y, z, seed) >>> 11) * 0x1.0p-53 * 2) - 1;
    }
    /**
     * Smoothstep has zero slope at 0 and 1, which hides lattice cell edges.
     */
    private static double smooth(double t){ return t*t*(3-2*t); }
    /**
     * Trilinear interpolation of lattice values with smoothstep weights. The eight weights sum to
     * 1, so the result stays within [-1,1), and integer inputs return the lattice value exactly.
     */
    public static double noise(double x,double y,double z,long seed){
        int x0=(int)Math.floor(x),y0=(int)Math.floor(y),z0=(int)Math.floor(z);
        double tx=smooth(x-x0),ty=smooth(y-y0),tz=smooth(z-z0),n=0;
        for(int a=0;a<2;a++)for(int b=0;b<2;b++)for(int c=0;c<2;c++)
            n+=value(x0+a,y0+b,z0+c,seed)*(a==0?1-tx:tx)*(b==0?1-ty:ty)*(c==0?1-tz:tz);
        return n;
    }
    /**
     * A block is cave only where two independently seeded fields are both near zero. The cave
     * follows the thin band where their zero surfaces cross, with axis scales making it wider
     * horizontally than vertically in the first field.
     */
    public static boolean cave(int x,int y,int z,long seed){
        return Math.abs(noise(x/23d,y/16d,z/23d,seed)) < .065
                && Math.abs(noise(x/19d,y/21d,z/19d,seed+71)) < .12;
    }
}
