/*
 * Rewrites the block at ground level in mountain columns when the world uses an AlpineTerrain
 * landscape. Each covered, non-wet column in the chunk gets a surface from AlpineTerrain.surface,
 * which the ecology500 full layer may override. The block is written only when the ground block is
 * ore, listed rock, listed soil, snow block or powder snow, and the block above is air, a snow
 * layer or a listed plant. Snow layers and plants above a changed surface are then cleared.
 */
package com.britelor.auronearth;

import java.util.Random;

import org.bukkit.Material;
import org.bukkit.generator.BlockPopulator;
import org.bukkit.generator.LimitedRegion;
import org.bukkit.generator.WorldInfo;

/** Replaces carved mountain surfaces only when the original vanilla material is still present. */
public final class AlpineSurfacePopulator extends BlockPopulator {
    private final Terrain terrain;

    AlpineSurfacePopulator(Terrain terrain) {
        this.terrain = terrain;
    }

    @Override
    public void populate(WorldInfo info, Random random, int chunkX, int chunkZ, LimitedRegion region) {
        // The pattern binding is what allows the surface() call below; every other landscape
        // leaves the chunk untouched.
        if (!(terrain.landscape instanceof AlpineTerrain alpine)) return;
        for (int z = chunkZ * 16; z < chunkZ * 16 + 16; z++) {
            for (int x = chunkX * 16; x < chunkX * 16 + 16; x++) {
                Terrain.Column column = terrain.sample(x, z);
                if (!column.covered() || Terrain.wet(column)) continue;
                Material desired = alpine.surface(column, x, z);
                if (terrain.ecology500 != null && terrain.ecology500.full != null) {
                    desired = terrain.ecology500.full.surface(terrain.ecology500.biome(
                            terrain, column, x, z), desired);
                }
                if (desired == null) continue;
                int y = column.ground();
                // The upper bound leaves room for the block at y+1, which is read and may be
                // cleared, and that block must also lie inside the limited region.
                if (y < info.getMinHeight() || y >= info.getMaxHeight() - 1
                        || !region.isInRegion(x, y + 1, z)) continue;

                Material original = region.getType(x, y, z);
                boolean ore = original.name().endsWith("_ORE");
                boolean rock = switch (original) {
                    case STONE, ANDESITE, DIORITE, GRANITE, DEEPSLATE,
                            TUFF, CALCITE -> true;
                    default -> false;
                };
                boolean soil = switch (original) {
                    case GRASS_BLOCK, DIRT, COARSE_DIRT, ROOTED_DIRT, PODZOL,
                            MYCELIUM, MOSS_BLOCK, GRAVEL -> true;
                    default -> false;
                };
                if (!ore && !rock && !soil && original != Material.SNOW_BLOCK
                        && original != Material.POWDER_SNOW) continue;
                Material above = region.getType(x, y + 1, z);
                boolean plant = above == Material.SHORT_GRASS || above == Material.TALL_GRASS
                        || above == Material.FERN || above == Material.LARGE_FERN
                        || above == Material.DEAD_BUSH;
                if (!above.isAir() && above != Material.SNOW && !plant) continue;

                // Ore is never replaced, and rock is kept when the target is stone or gravel, so
                // stone variants stay; e.g. GRANITE with desired STONE is left alone, but with
                // desired SNOW_BLOCK it becomes snow.
                if (!ore && !(rock && (desired == Material.STONE || desired == Material.GRAVEL)) && original != desired) {
                    region.setType(x, y, z, desired);
                }
                if (desired != Material.SNOW_BLOCK && above == Material.SNOW) {
                    region.setType(x, y + 1, z, Material.AIR);
                }
                // Moss keeps its plants; for any other surface a TALL_GRASS or LARGE_FERN also
                // loses the matching block at y+2.
                if (plant && desired != Material.MOSS_BLOCK) {
                    region.setType(x, y + 1, z, Material.AIR);
                    if ((above == Material.TALL_GRASS || above == Material.LARGE_FERN)
                            && y + 2 < info.getMaxHeight() && region.getType(x, y + 2, z) == above) {
                        region.setType(x, y + 2, z, Material.AIR);
                    }
                }
            }
        }
    }
}
