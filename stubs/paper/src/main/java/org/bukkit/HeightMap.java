// Part of the stand-in for Paper 26.2 (not Paper): the heightmap kinds.
package org.bukkit;

public enum HeightMap {
    MOTION_BLOCKING, MOTION_BLOCKING_NO_LEAVES, OCEAN_FLOOR, OCEAN_FLOOR_WG, WORLD_SURFACE, WORLD_SURFACE_WG
}
