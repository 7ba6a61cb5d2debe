// Part of the stand-in for Paper 26.2 (not Paper): a block position of a loaded world (reads and writes go to its chunk).
package org.bukkit.craftbukkit.block;

import org.bukkit.Chunk;
import org.bukkit.Location;
import org.bukkit.Material;
import org.bukkit.World;
import org.bukkit.block.Block;

public final class CraftBlock implements Block {
    private final World world;
    private final int x;
    private final int y;
    private final int z;

    public CraftBlock(World world, int x, int y, int z) {
        this.world = world;
        this.x = x;
        this.y = y;
        this.z = z;
    }

    @Override public int getX() { return x; }
    @Override public int getY() { return y; }
    @Override public int getZ() { return z; }
    @Override public World getWorld() { return world; }
    @Override public Chunk getChunk() { return world.getChunkAt(x >> 4, z >> 4); }
    @Override public Location getLocation() { return new Location(world, x, y, z); }
    @Override public Material getType() { return world.getType(x, y, z); }
    @Override public void setType(Material type) { world.setType(x, y, z, type); }

    @Override public boolean equals(Object o) { return o instanceof CraftBlock b && b.world == world && b.x == x && b.y == y && b.z == z; }
    @Override public int hashCode() { return ((y * 31 + z) * 31 + x) * 31 + world.hashCode(); }
    @Override public String toString() { return "CraftBlock{" + world.getName() + " " + x + "," + y + "," + z + "=" + getType() + "}"; }
}
