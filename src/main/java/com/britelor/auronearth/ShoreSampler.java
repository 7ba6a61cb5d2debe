/*
 * Serves terrain columns for world coordinates from cached 32 by 32 tiles, reshaping wet columns
 * and the dry columns near them once a tile is busy. A lookup first consults the shared cache
 * under the sampler's lock, dropping everything when the terrain's seed token changes, and then
 * works under the tile's own lock. Dry tiles pass raw columns through, while other tiles sample
 * single columns until 32 have been taken and then build the whole tile in a per-thread workspace.
 */
package com.britelor.auronearth;

import java.util.Arrays;

/**
 * Expands wet columns and assigns bank targets outward.
 */
final class ShoreSampler {
    private static final int CORE = 32;
    private static final int PAD = 6;
    /**
     * The tile width plus six padding columns per side, 44 in all, so that neighbour reads and six
     * spreading rounds at a tile edge stay inside the window.
     */
    private static final int SIDE = CORE + PAD * 2;
    /**
     * As the smallest int it never wins a max, so spreading passes over columns without water.
     */
    private static final int EMPTY = Integer.MIN_VALUE;
    private static final int[] CARDINAL = {-1, 1, -SIDE, SIDE};

    private static final class Tile {
        final Terrain.Column[] columns = new Terrain.Column[CORE * CORE];
        /**
         * Counts columns sampled one at a time, and reaching 32 triggers a full build.
         */
        int queried;
        boolean ready;
        /**
         * Null until the terrain has been asked whether the whole tile is dry shore, and fixed
         * after that.
         */
        Boolean dry;
    }

    private static final class Workspace {
        final Terrain.Column[] raw = new Terrain.Column[SIDE * SIDE];
        final int[] water = new int[raw.length];
        final int[] next = new int[raw.length];
        final int[] horizontal = new int[raw.length];
        final boolean[] assigned = new boolean[CORE * CORE];
    }

    private final Terrain terrain;
    private final boolean geographic;
    private final LongCache<Tile> cache = new LongCache<>(64);
    private final ThreadLocal<Workspace> workspaces = ThreadLocal.withInitial(Workspace::new);
    private Object seedToken;

    ShoreSampler(Terrain terrain) {
        this(terrain, false);
    }

    ShoreSampler(Terrain terrain, boolean geographic) {
        this.terrain = terrain;
        this.geographic = geographic;
    }

    synchronized void clear() {
        cache.clear();
        seedToken = geographic ? null : terrain.sampleSeedToken();
    }

    Terrain.Column at(int x, int z) {
        return at(x, z, true);
    }

    Terrain.Column sparse(int x, int z) {
        return at(x, z, geographic);
    }

    private Terrain.Column at(int x, int z, boolean allowBuild) {
        // Floor division keeps negative coordinates in the right tile, so x = -1 gives tile -1 and
        // local column 31.
        int tileX = Math.floorDiv(x, CORE), tileZ = Math.floorDiv(z, CORE);
        int localX = Math.floorMod(x, CORE), localZ = Math.floorMod(z, CORE);
        int index = localZ * CORE + localX;
        long key = Terrain.cacheKey(tileX, tileZ);
        Tile tile;
        // Only the cache lookup and the token check hold the sampler lock, and the slower sampling
        // below locks just the tile, so different tiles fill in parallel.
        synchronized (this) {
            Object token = geographic ? null : terrain.sampleSeedToken();
            if (token != seedToken) {
                cache.clear();
                seedToken = token;
            }
            tile = cache.get(key);
            if (tile == null) {
                tile = new Tile();
                cache.put(key, tile);
            }
        }
        synchronized (tile) {
            Terrain.Column cached = tile.columns[index];
            if (cached != null) return cached;
            if (tile.dry == null) {
                tile.dry = terrain.dryShorePage(tileX * CORE, tileZ * CORE,
                    tileX * CORE + CORE - 1, tileZ * CORE + CORE - 1);
            }
            // Dry tiles need no shaping, so each column is the cached raw one and the query count
            // is not advanced.
            if (tile.dry) {
                Terrain.Column raw = terrain.cachedRaw(x, z, geographic);
                tile.columns[index] = raw;
                return raw;
            }
            // A build writes every entry of the tile, so later calls return from the cache.
            if (allowBuild && tile.queried >= 32) {
                build(tileX * CORE, tileZ * CORE, tile);
                return tile.columns[index];
            }
            Terrain.Column raw = terrain.sampleUncached(x, z, geographic);
            tile.columns[index] = raw;
            tile.queried++;
            return raw;
        }
    }

    private void build(int originX, int originZ, Tile tile) {
        Workspace work = workspaces.get();
        Terrain.Column[] raw = work.raw;
        int[] water = work.water, next = work.next;
        int[] horizontal = work.horizontal;
        boolean[] assigned = work.assigned;
        // The array is reused per thread, so it must be cleared before each build.
        Arrays.fill(assigned, false);
        for (int z = 0; z < SIDE; z++) for (int x = 0; x < SIDE; x++) {
            int index = z * SIDE + x;
            raw[index] = terrain.cachedRaw(originX + x - PAD, originZ + z - PAD, geographic);
            water[index] = Terrain.wet(raw[index]) ? raw[index].water() : EMPTY;
        }
        for (int z = 0; z < CORE; z++) for (int x = 0; x < CORE; x++) {
            int output = z * CORE + x, source = (z + PAD) * SIDE + x + PAD;
            Terrain.Column column = raw[source];
            // Uncovered columns, wet or not, are kept as they are and are never given a bank.
            if (!column.covered()) {
                tile.columns[output] = column;
                assigned[output] = true;
            } else if (Terrain.wet(column)) {
                // Ground sinks to one below the lowest water of any wet edge neighbour and one
                // below its own water, but not under -60, so ground 10 with water 12 and a
                // neighbour at water 8 becomes 7.
                int ground = column.ground();
                for (int offset : CARDINAL) {
                    if (Terrain.wet(raw[source + offset])) ground = Math.min(ground, raw[source + offset].water() - 1);
                }
                tile.columns[output] = new Terrain.Column(Math.max(-60, Math.min(ground, column.water() - 1)),
                    column.water(), column.kind(), true, column.cover());
                assigned[output] = true;
            }
        }
        // Each round gives every cell the highest water among itself and its eight neighbours,
        // using a row pass and then a column pass. A column first reached in round d lies d
        // chessboard steps from water and gets a bank at that distance.
        for (int distance = 1; distance <= 6; distance++) {
            for (int z = 0; z < SIDE; z++) for (int x = 0; x < SIDE; x++) {
                int index = z * SIDE + x, value = water[index];
                if (x > 0) value = Math.max(value, water[index - 1]);
                if (x + 1 < SIDE) value = Math.max(value, water[index + 1]);
                horizontal[index] = value;
            }
            for (int z = 0; z < SIDE; z++) for (int x = 0; x < SIDE; x++) {
                int index = z * SIDE + x, value = horizontal[index];
                if (z > 0) value = Math.max(value, horizontal[index - SIDE]);
                if (z + 1 < SIDE) value = Math.max(value, horizontal[index + SIDE]);
                next[index] = value;
            }
            int[] old = water;
            water = next;
            next = old;
            for (int z = 0; z < CORE; z++) for (int x = 0; x < CORE; x++) {
                int output = z * CORE + x;
                if (!assigned[output]) {
                    int elevation = water[(z + PAD) * SIDE + x + PAD];
                    if (elevation != EMPTY) {
                        tile.columns[output] = terrain.bankColumn(raw[(z + PAD) * SIDE + x + PAD],
                            originX + x, originZ + z, distance, elevation);
                        assigned[output] = true;
                    }
                }
            }
        }
        // Columns that no water reached within six steps keep their raw column.
        for (int z = 0; z < CORE; z++) for (int x = 0; x < CORE; x++) {
            if (!assigned[z * CORE + x]) tile.columns[z * CORE + x] = raw[(z + PAD) * SIDE + x + PAD];
        }
        tile.ready = true;
    }
}
