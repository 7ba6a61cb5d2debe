// Part of the stand-in for Paper 26.2 (not Paper): the region a BlockPopulator may change: its chunk and a
// 16-block buffer around it (the 3x3 chunks of the decoration region).
package org.bukkit.craftbukkit.generator;

import net.minecraft.core.BlockPos;
import net.minecraft.server.level.WorldGenRegion;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.levelgen.Heightmap;
import org.bukkit.HeightMap;
import org.bukkit.Material;
import org.bukkit.NamespacedKey;
import org.bukkit.World;
import org.bukkit.block.Biome;
import org.bukkit.block.data.BlockData;
import org.bukkit.craftbukkit.block.CraftBiome;
import org.bukkit.generator.LimitedRegion;

public final class CraftLimitedRegion implements LimitedRegion {
    private static final int BUFFER = 16;
    private final World world;
    private final WorldGenRegion region;

    public CraftLimitedRegion(World world, WorldGenRegion region) {
        this.world = world;
        this.region = region;
    }

    private void check(int x, int y, int z) {
        if (!isInRegion(x, y, z)) throw new IllegalArgumentException("Coordinates " + x + ", " + y + ", " + z + " are not in the region");
    }

    @Override public int getCenterChunkX() { return region.getCenter().x(); }
    @Override public int getCenterChunkZ() { return region.getCenter().z(); }

    @Override
    public boolean isInRegion(int x, int y, int z) {
        int minX = getCenterBlockX() - BUFFER, minZ = getCenterBlockZ() - BUFFER;
        return x >= minX && x < minX + 16 + 2 * BUFFER && z >= minZ && z < minZ + 16 + 2 * BUFFER
                && y >= region.getMinY() && y < region.getMaxY();
    }

    @Override public NamespacedKey getKey() { return world.getKey(); }

    @Override
    public Biome getBiome(int x, int y, int z) {
        check(x, y, z);
        return CraftBiome.minecraftHolderToBukkit(region.getBiome(new BlockPos(x, y, z)));
    }

    @Override
    public Material getType(int x, int y, int z) {
        check(x, y, z);
        return region.getBlockState(new BlockPos(x, y, z)).material();
    }

    @Override
    public void setBlockData(int x, int y, int z, BlockData data) {
        check(x, y, z);
        region.setBlock(new BlockPos(x, y, z), BlockState.of(data));
    }

    @Override
    public void setType(int x, int y, int z, Material material) {
        check(x, y, z);
        region.setBlock(new BlockPos(x, y, z), BlockState.of(material));
    }

    @Override
    public int getHighestBlockYAt(int x, int z) { return getHighestBlockYAt(x, z, HeightMap.MOTION_BLOCKING); }

    @Override
    public int getHighestBlockYAt(int x, int z, HeightMap heightMap) {
        check(x, region.getMinY(), z);
        return region.getHeight(Heightmap.Types.valueOf(heightMap.name()), x, z) - 1;
    }
}
