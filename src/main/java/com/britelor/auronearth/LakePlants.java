/*
 * Block populator that finds lake columns in the chunk and an 8-block margin around it. It first
 * turns stray aquatic plants one or two blocks above the floor into water, up to the lake surface.
 * It then may plant seagrass or tall seagrass on gravel, clay, sand or stone floors. The choice
 * comes from FreshwaterLakes.plants, given position, water depth and the world seed.
 */
package com.britelor.auronearth;

import java.util.Random;

import org.bukkit.Material;
import org.bukkit.block.data.Bisected;
import org.bukkit.generator.BlockPopulator;
import org.bukkit.generator.LimitedRegion;
import org.bukkit.generator.WorldInfo;

/**
 * Adds seagrass to lake floors and turns stray aquatic plants above the floor
 * back into water.
 */
final class LakePlants extends BlockPopulator {
    private final Terrain terrain;

    LakePlants(Terrain terrain) {
        this.terrain = terrain;
    }

    @Override
    public void populate(WorldInfo world, Random random, int chunkX, int chunkZ, LimitedRegion region) {
        // Covers an 8-block margin around the chunk.
        int pad = 8;
        // Because of the margin, a column can be handled from more than one chunk; the isInRegion
        // check at bottom + 2 decides whether this call touches it.
        for (int z = chunkZ * 16 - pad; z < chunkZ * 16 + 16 + pad; z++) {
            for (int x = chunkX * 16 - pad; x < chunkX * 16 + 16 + pad; x++) {
                Terrain.Column column = terrain.sample(x, z);
                if (!terrain.lakes.at(column, x, z)) continue;
                int bottom = column.ground();
                // Depth is lake surface minus floor height and is passed to
                // FreshwaterLakes.plants.
                int depth = column.water() - bottom;
                // Skips floors below the world or so high that the two blocks above would leave
                // the world.
                if (bottom < world.getMinHeight() || bottom + 2 >= world.getMaxHeight()) continue;
                if (!region.isInRegion(x, bottom + 2, z)) continue;

                // Floor type is read before the clearing loop, which only changes blocks above it.
                Material floor = region.getType(x, bottom, z);

                // Replace aquatic plants just above the floor with water, up to the lake surface.
                for (int y = bottom + 1; y <= bottom + 2; y++) {
                    if (!aquatic(region.getType(x, y, z))) continue;
                    // From the first plant found, each consecutive aquatic block up to the surface
                    // becomes water, stopping at the first other block. Example: floor 40, surface
                    // 44, kelp at 41 to 43 gives water at 41, 42 and 43.
                    for (int water = y; water <= column.water() && water < world.getMaxHeight(); water++) {
                        if (!aquatic(region.getType(x, water, z))) break;
                        region.setType(x, water, z, Material.WATER);
                    }
                }

                if (floor != Material.GRAVEL && floor != Material.CLAY
                        && floor != Material.SAND && floor != Material.STONE) continue;
                // A result of 0 places nothing, 2 asks for tall seagrass, and any other value
                // places one seagrass.
                int kind = FreshwaterLakes.plants(x, z, depth, world.getSeed());
                // Plants go only into water; tall seagrass needs two water blocks.
                if (kind == 0) continue;
                if (region.getType(x, bottom + 1, z) != Material.WATER) continue;
                // Both halves need matching BOTTOM and TOP block data. Without water at bottom +
                // 2, kind 2 falls back to a single seagrass.
                if (kind == 2 && region.getType(x, bottom + 2, z) == Material.WATER) {
                    Bisected lower = (Bisected) Material.TALL_SEAGRASS.createBlockData();
                    lower.setHalf(Bisected.Half.BOTTOM);
                    Bisected top = (Bisected) Material.TALL_SEAGRASS.createBlockData();
                    top.setHalf(Bisected.Half.TOP);
                    region.setBlockData(x, bottom + 1, z, lower);
                    region.setBlockData(x, bottom + 2, z, top);
                } else {
                    region.setType(x, bottom + 1, z, Material.SEAGRASS);
                }
            }
        }
    }

    /**
     * Only these seagrass and kelp types are cleared; other water plants stay.
     */
    private static boolean aquatic(Material material) {
        return material == Material.SEAGRASS || material == Material.TALL_SEAGRASS
                || material == Material.KELP || material == Material.KELP_PLANT;
    }
}
