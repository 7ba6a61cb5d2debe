// Part of the stand-in for Paper 26.2 (not Paper): a player uses a bucket on a block.

package org.bukkit.event.player;

import org.bukkit.block.Block;
import org.bukkit.entity.Player;
import org.bukkit.event.Cancellable;

public abstract class PlayerBucketEvent extends PlayerEvent implements Cancellable {
    private Block block;
    private boolean cancelled;

    protected PlayerBucketEvent(Player who, Block block) {
        super(who);
        this.block = block;
    }

    public Block getBlock() { return block; }
    @Override public boolean isCancelled() { return cancelled; }
    @Override public void setCancelled(boolean cancel) { this.cancelled = cancel; }
}
