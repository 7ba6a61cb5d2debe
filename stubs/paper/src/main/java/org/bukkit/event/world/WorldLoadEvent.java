// Part of the stand-in for Paper 26.2 (not Paper): a world has loaded.

package org.bukkit.event.world;

import org.bukkit.World;
import org.bukkit.event.HandlerList;

public class WorldLoadEvent extends WorldEvent {
    private static final HandlerList HANDLER_LIST = new HandlerList();

    public WorldLoadEvent(World world) {
        super(world);
    }

    @Override public HandlerList getHandlers() { return HANDLER_LIST; }
    public static HandlerList getHandlerList() { return HANDLER_LIST; }
}
