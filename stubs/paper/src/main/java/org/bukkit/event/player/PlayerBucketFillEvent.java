// Part of the stand-in for Paper 26.2 (not Paper): a player fills a bucket.

package org.bukkit.event.player;

import org.bukkit.block.Block;
import org.bukkit.entity.Player;
import org.bukkit.event.HandlerList;

public class PlayerBucketFillEvent extends PlayerBucketEvent {
    private static final HandlerList HANDLER_LIST = new HandlerList();

    public PlayerBucketFillEvent(Player who, Block block) {
        super(who, block);
    }

    @Override public HandlerList getHandlers() { return HANDLER_LIST; }
    public static HandlerList getHandlerList() { return HANDLER_LIST; }
}
