// Part of the stand-in for Paper 26.2 (not Paper): an event about a block.

package org.bukkit.event.block;

import org.bukkit.block.Block;
import org.bukkit.event.Event;

public abstract class BlockEvent extends Event {
    private Block block;

    protected BlockEvent(Block theBlock) {
        super();
        this.block = theBlock;
    }

    public Block getBlock() { return block; }
}
