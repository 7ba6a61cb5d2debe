/*
 * Records as a bit mask which blocks 2 to 23 below a column's highest solid block are air. restore
 * later clears the same offsets below a given top. Both methods use the same depth range and floor
 * guard, so bits from capture land on matching offsets; restore only places air and never fills.
 */
package com.britelor.auronearth;

import org.bukkit.Material;
import org.bukkit.generator.ChunkGenerator;

/** Captures and restores vanilla's air pockets below a column's topmost solid block. */
final class NativeMountainColumn {
    private static final int AIR_FLOOR = 2;
    private static final int AIR_LENGTH = 22;

    /**
     * Bit d set means block top - d was air. With no solid block, top is the minimum height, the
     * guard stops the loop at once, and the mask is 0.
     */
    static long capture(ChunkGenerator.ChunkData chunk, int localX, int localZ) {
        int top = chunk.getMinHeight();
        for (int y = chunk.getMaxHeight() - 1; y >= chunk.getMinHeight(); y--) {
            if (chunk.getType(localX, y, localZ).isSolid()) { top = y; break; }
        }
        long air = 0L;
        for (int depth = AIR_FLOOR; depth < AIR_FLOOR + AIR_LENGTH
                && top - depth >= chunk.getMinHeight() + 3; depth++) {
            if (VanillaCaveColumn.air(chunk.getType(localX, top - depth, localZ))) air |= 1L << depth;
        }
        return air;
    }

    static void restore(ChunkGenerator.ChunkData chunk, int localX, int localZ, int top, long air) {
        for (int depth = AIR_FLOOR; depth < AIR_FLOOR + AIR_LENGTH && top - depth >= chunk.getMinHeight() + 3; depth++) {
            if ((air & (1L << depth)) != 0L) chunk.setBlock(localX, top - depth, localZ, Material.AIR);
        }
    }
}
