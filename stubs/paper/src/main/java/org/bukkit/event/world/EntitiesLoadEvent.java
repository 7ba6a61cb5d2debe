// Part of the stand-in for Paper 26.2 (not Paper): a chunk's entities are loaded.

package org.bukkit.event.world;

import java.util.List;
import org.bukkit.Chunk;
import org.bukkit.entity.Entity;
import org.bukkit.event.HandlerList;

public class EntitiesLoadEvent extends ChunkEvent {
    private static final HandlerList HANDLER_LIST = new HandlerList();
    private List<Entity> entities;

    public EntitiesLoadEvent(Chunk chunk, List<Entity> entities) {
        super(chunk);
        this.entities = entities;
    }

    public List<Entity> getEntities() { return entities; }
    @Override public HandlerList getHandlers() { return HANDLER_LIST; }
    public static HandlerList getHandlerList() { return HANDLER_LIST; }
}
