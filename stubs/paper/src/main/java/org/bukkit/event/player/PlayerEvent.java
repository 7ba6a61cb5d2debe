// Part of the stand-in for Paper 26.2 (not Paper): an event about a player.

package org.bukkit.event.player;

import org.bukkit.entity.Player;
import org.bukkit.event.Event;

public abstract class PlayerEvent extends Event {
    private Player player;

    protected PlayerEvent(Player who) {
        super();
        this.player = who;
    }

    public Player getPlayer() { return player; }
}
