// Part of the stand-in for Paper 26.2 (not Paper): the ChunkData a plugin generator writes, backed by the chunk itself.
package org.bukkit.craftbukkit.generator;

import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.chunk.ChunkAccess;
import org.bukkit.Material;
import org.bukkit.generator.ChunkGenerator;

public final class CraftChunkData implements ChunkGenerator.ChunkData {
    private final ChunkAccess chunk;

    public CraftChunkData(ChunkAccess chunk) { this.chunk = chunk; }

    public ChunkAccess getHandle() { return chunk; }

    @Override public int getMinHeight() { return chunk.getMinY(); }
    @Override public int getMaxHeight() { return chunk.getMaxY(); }

    private boolean inside(int x, int y, int z) {
        return x >= 0 && x < 16 && z >= 0 && z < 16 && y >= chunk.getMinY() && y < chunk.getMaxY();
    }

    @Override
    public void setBlock(int x, int y, int z, Material material) {
        if (inside(x, y, z)) chunk.setBlockState(x, y, z, BlockState.of(material));
    }

    @Override
    public void setRegion(int xMin, int yMin, int zMin, int xMax, int yMax, int zMax, Material material) {
        BlockState state = BlockState.of(material);
        int x1 = Math.min(xMax, 16), y1 = Math.min(yMax, chunk.getMaxY()), z1 = Math.min(zMax, 16);
        for (int y = Math.max(yMin, chunk.getMinY()); y < y1; y++) {
            for (int z = Math.max(zMin, 0); z < z1; z++) {
                for (int x = Math.max(xMin, 0); x < x1; x++) chunk.setBlockState(x, y, z, state);
            }
        }
    }

    @Override
    public Material getType(int x, int y, int z) {
        return inside(x, y, z) ? chunk.getBlockState(x, y, z).material() : Material.AIR;
    }
}
