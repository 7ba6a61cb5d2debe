// Part of the stand-in for Paper 26.2 (not Paper): one block position in a loaded world.
package org.bukkit.block;

import org.bukkit.Chunk;
import org.bukkit.Location;
import org.bukkit.Material;
import org.bukkit.World;

public interface Block {
    int getX();
    int getY();
    int getZ();
    World getWorld();
    Chunk getChunk();
    Location getLocation();
    Material getType();
    void setType(Material type);
    default boolean isEmpty() { return getType().isAir(); }
    default Block getRelative(int dx, int dy, int dz) { return getWorld().getBlockAt(getX() + dx, getY() + dy, getZ() + dz); }
}
