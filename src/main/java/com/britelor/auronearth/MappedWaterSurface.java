/*
 * Rewrites blocks so mapped water columns survive later generation passes. restore picks one of
 * two paths. The universal path reads and writes through lambdas in world coordinates and samples
 * Terrain over a 20x20 grid around the chunk. There, wet columns get a solid bed, water up to the
 * surface and cleared blocks above it. Dry columns within two blocks of water get holes filled
 * between the nearby beds and their own ground. The legacy path, working in chunk-local
 * coordinates, only repairs beds and fills air with water.
 */
package com.britelor.auronearth;

import org.bukkit.Material;
import org.bukkit.generator.ChunkGenerator;

/**
 * Restores mapped water columns and the shore fill around them after other
 * generation passes have changed the blocks.
 */
final class MappedWaterSurface {
    /**
     * Holes are any air block VanillaCaveColumn recognises, plus water and lava.
     */
    static boolean gap(Material material) {
        return VanillaCaveColumn.air(material) || material == Material.WATER
                || material == Material.LAVA;
    }
    static void restore(Terrain terrain, int chunkX, int chunkZ, ChunkGenerator.ChunkData data) {
        if (terrain.universal) {
            // The lambdas turn world x and z back into chunk-local indices by subtracting chunkX *
            // 16 and chunkZ * 16.
            restore(terrain, chunkX, chunkZ, data.getMinHeight(), data.getMaxHeight(),
                    (x, y, z) -> data.getType(x - chunkX * 16, y, z - chunkZ * 16),
                    (x, y, z, material) -> data.setBlock(x - chunkX * 16, y, z - chunkZ * 16,
                            material));
            return;
        }
        legacy(terrain, chunkX, chunkZ, data);
    }
    /**
     * A column counts as water only when Terrain.wet accepts it and its surface is above its
     * ground; equal heights count as dry.
     */
    private static boolean water(Terrain.Column column) {
        return Terrain.wet(column) && column.water() > column.ground();
    }

    static void restore(Terrain terrain, int chunkX, int chunkZ, int minY, int maxY,
                        RiverCaveSeal.Reader reader, RiverProtection.Writer writer) {
        int minX = chunkX * 16, minZ = chunkZ * 16;
        // The whole chunk is skipped when dryShorePage reports its 16x16 area as dry shore.
        if (terrain.dryShorePage(minX, minZ, minX + 15, minZ + 15)) return;
        // Samples with a 2-block margin so each column can see its neighbours.
        Terrain.Column[] samples = new Terrain.Column[20 * 20];
        for (int z = 0; z < 20; z++) for (int x = 0; x < 20; x++)
            samples[z * 20 + x] = terrain.sample(minX + x - 2, minZ + z - 2);
        for (int z = 0; z < 16; z++) for (int x = 0; x < 16; x++) {
            // Position of this column in the padded grid; for x = 0, z = 0 it is 2 * 20 + 2 = 42.
            int index = (z + 2) * 20 + x + 2;
            int blockX = minX + x, blockZ = minZ + z;
            Terrain.Column column = samples[index];
            if (!column.covered()) continue;
            if (water(column)) {
                // floor and top are capped below maxY. Holes in the three blocks from floor - 2 to
                // floor become gravel on top, deepslate below y 0 and stone otherwise.
                int floor = Math.min(maxY - 2, column.ground());
                int top = Math.min(maxY - 1, column.water());
                for (int y = Math.max(minY + 2, floor - 2); y <= floor; y++) {
                    if (gap(reader.get(blockX, y, blockZ)))
                        writer.set(blockX, y, blockZ, y == floor
                                ? Material.GRAVEL : y < 0 ? Material.DEEPSLATE : Material.STONE);
                }
                for (int y = Math.max(minY + 2, floor + 1); y <= top; y++) {
                    Material existing = reader.get(blockX, y, blockZ);
                    // Only air, lava and terrain blocks become water; other blocks stay.
                    if (VanillaCaveColumn.air(existing) || existing == Material.LAVA
                            || terrainBlock(existing))
                        writer.set(blockX, y, blockZ, Material.WATER);
                }
                // Up to three blocks above the surface are cleared so terrain or liquid cannot sit
                // on the water.
                for (int y = top + 1; y <= Math.min(maxY - 1, top + 3); y++) {
                    Material existing = reader.get(blockX, y, blockZ);
                    // Clear terrain and liquids in the few blocks above the surface.
                    if (terrainBlock(existing) || existing == Material.WATER
                            || existing == Material.LAVA)
                        writer.set(blockX, y, blockZ, Material.AIR);
                }
                continue;
            }
            // Gathers the lowest bed and highest surface among water columns in the 5x5 square.
            // The 2-block sample margin keeps index + dz * 20 + dx inside the 400-entry array.
            int low = Integer.MAX_VALUE, high = Integer.MIN_VALUE;
            for (int dz = -2; dz <= 2; dz++) for (int dx = -2; dx <= 2; dx++) {
                Terrain.Column near = samples[index + dz * 20 + dx];
                if (water(near)) {
                    low = Math.min(low, near.ground());
                    high = Math.max(high, near.water());
                }
            }
            // No water column nearby, so this dry column is left as it is.
            if (high == Integer.MIN_VALUE) continue;
            // Dry column next to water: fill gaps in the shore from below the nearby beds.
            Material surface = EarthGenerator.globalSurface(column, column.ground(), terrain.sea);
            // Snow surfaces are backed by stone; others use the subsurface material EarthGenerator
            // pairs with them.
            Material fill = surface == Material.SNOW_BLOCK ? Material.STONE
                    : EarthGenerator.subsurfaceMaterial(surface);
            // Filling runs from two below the lowest nearby bed to the lower of ground and one
            // above the highest nearby surface. Example: ground 70, bed 60, surface 64 gives y 58
            // to 65, all below 67 = ground - 3, so holes become stone (deepslate below y 0).
            for (int y = Math.max(minY + 2, low - 2);
                 y <= Math.min(maxY - 1, Math.min(column.ground(), high + 1)); y++) {
                if (gap(reader.get(blockX, y, blockZ)))
                    writer.set(blockX, y, blockZ,
                            y == column.ground() ? surface : y >= column.ground() - 3
                                    ? fill : y < 0 ? Material.DEEPSLATE : Material.STONE);
            }
        }
    }

    /** Terrain that this shore-fill pass may replace. */
    private static boolean terrainBlock(Material material) {
        // Any ore or terracotta variant matches by name suffix before the explicit list is
        // checked.
        if (material.name().endsWith("_ORE") || material.name().endsWith("_TERRACOTTA")) return true;
        return switch (material) {
            case STONE, DEEPSLATE, ANDESITE, DIORITE, GRANITE, TUFF, CALCITE, DRIPSTONE_BLOCK,
                    DIRT, GRASS_BLOCK, COARSE_DIRT, ROOTED_DIRT, PODZOL, MYCELIUM, MOSS_BLOCK,
                    CLAY, MUD, PACKED_MUD, SAND, RED_SAND, GRAVEL, SANDSTONE, RED_SANDSTONE,
                    TERRACOTTA, MAGMA_BLOCK -> true;
            default -> false;
        };
    }

    /**
     * Handles only covered kind 0 and 3 columns with water above ground, and turns only air into
     * water, with no shore fill and no clearing above the surface.
     */
    private static void legacy(Terrain terrain, int chunkX, int chunkZ, ChunkGenerator.ChunkData data) {
        for (int x = 0; x < 16; x++) for (int z = 0; z < 16; z++) {
            Terrain.Column column = terrain.sample(chunkX * 16 + x, chunkZ * 16 + z);
            if (!column.covered() || !(column.kind() == 0 || column.kind() == 3)
                    || column.water() <= column.ground()) continue;
            int floor = Math.min(data.getMaxHeight() - 2, column.ground());
            int top = Math.min(data.getMaxHeight() - 1, column.water());
            for (int y = Math.max(data.getMinHeight() + 2, floor - 2); y <= floor; y++) {
                if (gap(data.getType(x, y, z))) data.setBlock(x, y, z, y == floor
                        ? Material.GRAVEL : y < 0 ? Material.DEEPSLATE : Material.STONE);
            }
            for (int y = Math.max(data.getMinHeight() + 2, floor + 1); y <= top; y++) {
                if (VanillaCaveColumn.air(data.getType(x, y, z)))
                    data.setBlock(x, y, z, Material.WATER);
            }
        }
    }
}
