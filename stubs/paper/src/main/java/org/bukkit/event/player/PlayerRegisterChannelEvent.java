// Part of the stand-in for Paper 26.2 (not Paper): a player's client registers a plugin channel.

package org.bukkit.event.player;

import org.bukkit.entity.Player;
import org.bukkit.event.HandlerList;

public class PlayerRegisterChannelEvent extends PlayerChannelEvent {
    private static final HandlerList HANDLER_LIST = new HandlerList();

    public PlayerRegisterChannelEvent(Player player, String channel) {
        super(player, channel);
    }

    @Override public HandlerList getHandlers() { return HANDLER_LIST; }
    public static HandlerList getHandlerList() { return HANDLER_LIST; }
}
