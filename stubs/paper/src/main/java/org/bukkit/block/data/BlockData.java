// Part of the stand-in for Paper 26.2 (not Paper): the state of a block (its material and properties).
package org.bukkit.block.data;

import org.bukkit.Material;

public interface BlockData extends Cloneable {
    Material getMaterial();
    String getAsString();
    BlockData clone();
}
