// Part of the stand-in for Paper 26.2 (not Paper): an event about a world.

package org.bukkit.event.world;

import org.bukkit.World;
import org.bukkit.event.Event;

public abstract class WorldEvent extends Event {
    private World world;

    protected WorldEvent(World world, boolean isAsync) {
        super(isAsync);
        this.world = world;
    }

    public World getWorld() { return world; }
    public WorldEvent(World world) { this(world, false); }
}
