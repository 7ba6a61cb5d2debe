// Part of the stand-in for Paper 26.2 (not Paper): per-chunk noise state; here only the preliminary surface level,
// cached per corner of the 16-block grid and interpolated between corners.
package net.minecraft.world.level.levelgen;

import it.unimi.dsi.fastutil.longs.Long2IntMap;
import it.unimi.dsi.fastutil.longs.Long2IntOpenHashMap;
import java.util.function.IntBinaryOperator;
import net.minecraft.server.level.ColumnPos;

public class NoiseChunk {
    private final Long2IntMap preliminarySurfaceLevelCache = new Long2IntOpenHashMap();
    private final IntBinaryOperator surfaceLevel;

    /** surfaceLevel computes the preliminary surface level of a grid corner (block x, block z). */
    public NoiseChunk(IntBinaryOperator surfaceLevel) {
        this.surfaceLevel = surfaceLevel;
    }

    private int corner(int x, int z) {
        long key = ColumnPos.asLong(x, z);
        if (preliminarySurfaceLevelCache.containsKey(key)) return preliminarySurfaceLevelCache.get(key);
        int level = surfaceLevel.applyAsInt(x, z);
        preliminarySurfaceLevelCache.put(key, level);
        return level;
    }

    public int preliminarySurfaceLevel(int blockX, int blockZ) {
        int x0 = Math.floorDiv(blockX, 16) * 16;
        int z0 = Math.floorDiv(blockZ, 16) * 16;
        double u = (blockX - x0) / 16.0;
        double v = (blockZ - z0) / 16.0;
        double top = corner(x0, z0) * (1 - u) + corner(x0 + 16, z0) * u;
        double bottom = corner(x0, z0 + 16) * (1 - u) + corner(x0 + 16, z0 + 16) * u;
        return (int) Math.floor(top * (1 - v) + bottom * v);
    }
}
