// Part of the stand-in for Paper 26.2 (not Paper): the heightmap kinds and what each counts as the surface.
package net.minecraft.world.level.levelgen;

import net.minecraft.world.level.block.state.BlockState;

public final class Heightmap {
    private Heightmap() {
    }

    public enum Types {
        WORLD_SURFACE_WG, WORLD_SURFACE, OCEAN_FLOOR_WG, OCEAN_FLOOR, MOTION_BLOCKING, MOTION_BLOCKING_NO_LEAVES;

        /** Whether the state stops the heightmap scan going down. */
        public boolean isOpaque(BlockState state) {
            var material = state.material();
            return switch (this) {
                case WORLD_SURFACE_WG, WORLD_SURFACE -> !material.isAir();
                case OCEAN_FLOOR_WG, OCEAN_FLOOR -> material.isSolid();
                case MOTION_BLOCKING -> material.isSolid() || material == org.bukkit.Material.WATER
                        || material == org.bukkit.Material.LAVA || material == org.bukkit.Material.BUBBLE_COLUMN;
                case MOTION_BLOCKING_NO_LEAVES -> (material.isSolid() && !material.name().endsWith("_LEAVES"))
                        || material == org.bukkit.Material.WATER || material == org.bukkit.Material.LAVA
                        || material == org.bukkit.Material.BUBBLE_COLUMN;
            };
        }
    }
}
