// Part of the stand-in for Paper 26.2 (not Paper): the 3x3 chunks around a chunk under decoration.
package net.minecraft.server.level;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Holder;
import net.minecraft.core.QuartPos;
import net.minecraft.world.level.ChunkPos;
import net.minecraft.world.level.WorldGenLevel;
import net.minecraft.world.level.biome.Biome;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.chunk.ChunkAccess;
import net.minecraft.world.level.levelgen.Heightmap;
import org.bukkit.Material;

public class WorldGenRegion implements WorldGenLevel {
    private final ChunkAccess[] chunks;
    private final ChunkPos center;
    private final long seed;

    /** chunks: the 3x3 chunks, row by row from (center.x - 1, center.z - 1). */
    public WorldGenRegion(ChunkAccess[] chunks, ChunkPos center, long seed) {
        this.chunks = chunks;
        this.center = center;
        this.seed = seed;
    }

    public ChunkPos getCenter() { return center; }

    private ChunkAccess chunk(int x, int z) {
        int dx = (x >> 4) - center.x() + 1;
        int dz = (z >> 4) - center.z() + 1;
        return dx < 0 || dx > 2 || dz < 0 || dz > 2 ? null : chunks[dz * 3 + dx];
    }

    @Override
    public Holder<Biome> getBiome(BlockPos pos) {
        ChunkAccess chunk = chunk(pos.getX(), pos.getZ());
        if (chunk == null) chunk = chunks[4];
        return chunk.getNoiseBiome(QuartPos.fromBlock(pos.getX()), QuartPos.fromBlock(pos.getY()), QuartPos.fromBlock(pos.getZ()));
    }

    @Override
    public int getHeight(Heightmap.Types type, int x, int z) {
        ChunkAccess chunk = chunk(x, z);
        return chunk == null ? getMinY() : chunk.getHeight(type, x & 15, z & 15);
    }

    @Override
    public BlockState getBlockState(BlockPos pos) {
        ChunkAccess chunk = chunk(pos.getX(), pos.getZ());
        // A position outside the nine chunks reads as void air in this stub. Minecraft's region
        // fails when asked for a chunk it does not hold.
        return chunk == null ? BlockState.of(Material.VOID_AIR) : chunk.getBlockState(pos.getX() & 15, pos.getY(), pos.getZ() & 15);
    }

    @Override
    public boolean setBlock(BlockPos pos, BlockState state) {
        ChunkAccess chunk = chunk(pos.getX(), pos.getZ());
        if (chunk == null || pos.getY() < getMinY() || pos.getY() >= getMaxY()) return false;
        chunk.setBlockState(pos.getX() & 15, pos.getY(), pos.getZ() & 15, state);
        return true;
    }

    @Override public long getSeed() { return seed; }
    @Override public int getMinY() { return ChunkAccess.MIN_Y; }
    @Override public int getMaxY() { return ChunkAccess.MIN_Y + ChunkAccess.HEIGHT; }
}
