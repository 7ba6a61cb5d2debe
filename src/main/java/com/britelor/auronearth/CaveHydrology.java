package com.britelor.auronearth;

import org.bukkit.Material;
import org.bukkit.generator.ChunkGenerator;

/**
 * Policy for cave water.
 *
 * Water in cave columns that are not connected to open water is removed between a subterranean water table and
 * the lower of ground and sea level.
 */
final class CaveHydrology {
    static int table(int ground, int sea) {
        // The water table is 12 below sea or 24 below ground, whichever is lower. For example,
        // ground 70 and sea 63 give min(51, 46) = 46.
        return Math.min(sea - 12, ground - 24);
    }

    /** Replaces unconnected cave water above the water table with air. */
    static Material material(Material type, int y, int ground, int water, int sea, boolean connected) {
        return type == Material.WATER && !connected && water < ground && y > table(ground, sea) && y <= Math.min(ground, sea)
                ? Material.AIR : type;
    }

    /**
     * Runs after the carvers and turns water above the water table back into air in dry covered columns.
     */
    static void afterCarvers(Terrain terrain, int originX, int originZ, ChunkGenerator.ChunkData data) {
        for (int x = 0; x < 16; x++) for (int z = 0; z < 16; z++) {
            Terrain.Column c = terrain.sample(originX * 16 + x, originZ * 16 + z);
            // Only covered, dry columns whose water level is below ground are drained.
            if (!c.covered() || Terrain.wet(c) || c.water() >= c.ground()) continue;
            int surface = Math.min(Math.min(c.ground(), terrain.sea), data.getMaxHeight() - 1);
            // The bottom three layers of the chunk are never drained.
            int low = Math.max(data.getMinHeight() + 3, table(c.ground(), terrain.sea) + 1);
            for (int y = low; y <= surface; y++) {
                if (data.getType(x, y, z) == Material.WATER) data.setBlock(x, y, z, Material.AIR);
            }
        }
    }
}
