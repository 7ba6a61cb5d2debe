// Part of the stand-in for Paper 26.2 (not Paper): a player's client registers or drops a plugin channel.

package org.bukkit.event.player;

import org.bukkit.entity.Player;

public abstract class PlayerChannelEvent extends PlayerEvent {
    private String channel;

    protected PlayerChannelEvent(Player player, String channel) {
        super(player);
        this.channel = channel;
    }

    public String getChannel() { return channel; }
}
