// Part of the stand-in for Paper 26.2 (not Paper): a player empties a bucket.

package org.bukkit.event.player;

import org.bukkit.block.Block;
import org.bukkit.entity.Player;
import org.bukkit.event.HandlerList;

public class PlayerBucketEmptyEvent extends PlayerBucketEvent {
    private static final HandlerList HANDLER_LIST = new HandlerList();

    public PlayerBucketEmptyEvent(Player who, Block block) {
        super(who, block);
    }

    @Override public HandlerList getHandlers() { return HANDLER_LIST; }
    public static HandlerList getHandlerList() { return HANDLER_LIST; }
}
