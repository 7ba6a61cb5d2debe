package com.britelor.auronearth;

import java.util.Arrays;

/** Per-chunk cache of raw ore rolls on a 2-block lattice, reused until the
 *  next chunk begins.
 *  @spi none */
final class OreField {

    private short[] rolls = new short[0];
    private int bottom;
    private int levels;
    private int chunkX;
    private int chunkZ;
    private long seed;

    int computed; // rolls computed since begin()

    /** Prepare the cache for one chunk and seed; lattice height follows the
     *  dimension bounds so taller dimensions cannot index past the array. */
    OreField begin(int chunkX, int chunkZ, int minY, int maxY, long seed) {
        // floorDiv rounds negative Y down; minY -64 and maxY 320 give bottom -32 and 192 levels,
        // so 12288 cells.
        this.bottom = Math.floorDiv(minY, 2);
        this.levels = Math.floorDiv(maxY - 1, 2) - bottom + 1;
        int size = Math.multiplyExact(8 * 8, levels);
        // The array is reused; only the first size entries are cleared.
        if (rolls.length < size) rolls = new short[size];
        else Arrays.fill(rolls, 0, size, (short) 0);
        this.chunkX = chunkX;
        this.chunkZ = chunkZ;
        this.seed = seed;
        this.computed = 0;
        return this;
    }

    /** Cache-backed raw roll in 0..9999. */
    int roll(int x, int y, int z) {
        int gy = Math.floorDiv(y, 2);
        // Local x 0..15 maps to cell 0..7, two blocks per cell.
        int gx = (x & 15) >>> 1;
        int gz = (z & 15) >>> 1;
        int index = (gz * 8 + gx) * levels + gy - bottom;
        short stored = rolls[index];
        // Stored as value + 1 so 0 means not yet computed.
        if (stored != 0) return stored - 1;
        int value = (int) Long.remainderUnsigned(
                Terrain.hash(chunkX * 8 + gx, gy, chunkZ * 8 + gz, seed + 901L), 10000L);
        rolls[index] = (short) (value + 1);
        computed++;
        return value;
    }
}
