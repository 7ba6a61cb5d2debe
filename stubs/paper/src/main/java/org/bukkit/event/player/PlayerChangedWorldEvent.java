// Part of the stand-in for Paper 26.2 (not Paper): a player has moved to another world.

package org.bukkit.event.player;

import org.bukkit.entity.Player;
import org.bukkit.event.HandlerList;

public class PlayerChangedWorldEvent extends PlayerEvent {
    private static final HandlerList HANDLER_LIST = new HandlerList();
    private org.bukkit.World from;

    public PlayerChangedWorldEvent(Player player, org.bukkit.World from) {
        super(player);
        this.from = from;
    }

    public org.bukkit.World getFrom() { return from; }
    @Override public HandlerList getHandlers() { return HANDLER_LIST; }
    public static HandlerList getHandlerList() { return HANDLER_LIST; }
}
