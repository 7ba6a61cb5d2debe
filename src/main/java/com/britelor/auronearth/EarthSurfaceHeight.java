/*
 * Writes a fixed height into the private preliminary-surface cache of the chunk's existing native
 * noise chunk, and removes those entries afterwards. The cache field is looked up once by
 * reflection. prepare and finish are meant to be called as a pair with the same origin, so the
 * seeded keys are exactly the ones removed.
 */
package com.britelor.auronearth;

import it.unimi.dsi.fastutil.longs.Long2IntMap;

import java.lang.reflect.Field;

import net.minecraft.server.level.ColumnPos;
import net.minecraft.world.level.levelgen.NoiseChunk;

import org.bukkit.craftbukkit.generator.CraftChunkData;
import org.bukkit.generator.ChunkGenerator;

/** Seeds the native noise chunk's preliminary surface level cache with Earth heights. */
final class EarthSurfaceHeight {
    private static final Field HEIGHTS;

    static {
        try {
            HEIGHTS = NoiseChunk.class.getDeclaredField("preliminarySurfaceLevelCache");
            HEIGHTS.setAccessible(true);
        } catch (ReflectiveOperationException e) { throw new ExceptionInInitializerError(e); }
    }

    private static Long2IntMap heights(ChunkGenerator.ChunkData chunk) {
        if (!(chunk instanceof CraftChunkData craft)) throw new IllegalStateException("Earth native surfaces require Paper 26.2 chunk data");
        // The supplied factory always throws, so only a noise chunk that native noise generation
        // has already created is accepted.
        NoiseChunk noise = craft.getHandle().getOrCreateNoiseChunk(access -> {
            throw new IllegalStateException("Modern native noise must precede Earth surface generation");
        });
        try {
            return (Long2IntMap) HEIGHTS.get(noise);
        } catch (IllegalAccessException e) {
            throw new IllegalStateException("Cannot adapt native Earth surface height", e);
        }
    }

    static void prepare(ChunkGenerator.ChunkData chunk, int originX, int originZ, int level) {
        Long2IntMap heights = heights(chunk);
        for (int z = 0; z <= 1; z++) {
            // Seeds four column keys, at block coordinates originX*16 and originZ*16 and one
            // 16-block step further in x, in z, and in both, each with level minus 4. For origin
            // 2,3 and level 70, keys (32,48), (48,48), (32,64) and (48,64) all map to 66.
            for (int x = 0; x <= 1; x++) heights.put(ColumnPos.asLong((originX + x) * 16, (originZ + z) * 16), level - 4);
        }
    }

    static void finish(ChunkGenerator.ChunkData chunk, int originX, int originZ) {
        Long2IntMap heights = heights(chunk);
        for (int z = 0; z <= 1; z++) {
            for (int x = 0; x <= 1; x++) heights.remove(ColumnPos.asLong((originX + x) * 16, (originZ + z) * 16));
        }
    }
}
