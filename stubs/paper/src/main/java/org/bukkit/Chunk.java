// Part of the stand-in for Paper 26.2 (not Paper): a 16x16 column of a world.
package org.bukkit;

import org.bukkit.block.Block;
import org.bukkit.persistence.PersistentDataHolder;

public interface Chunk extends PersistentDataHolder {
    int getX();
    int getZ();
    World getWorld();
    Block getBlock(int x, int y, int z);
    default long getChunkKey() { return (long) getX() & 0xffffffffL | ((long) getZ() & 0xffffffffL) << 32; }
}
