// Part of the stand-in for Paper 26.2 (not Paper): an event about an entity.

package org.bukkit.event.entity;

import org.bukkit.entity.Entity;
import org.bukkit.event.Event;

public abstract class EntityEvent extends Event {
    private Entity entity;

    protected EntityEvent(Entity entity) {
        super();
        this.entity = entity;
    }

    public Entity getEntity() { return entity; }
}
