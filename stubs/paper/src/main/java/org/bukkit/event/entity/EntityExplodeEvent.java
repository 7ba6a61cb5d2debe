// Part of the stand-in for Paper 26.2 (not Paper): an entity explodes.

package org.bukkit.event.entity;

import java.util.List;
import org.bukkit.block.Block;
import org.bukkit.entity.Entity;
import org.bukkit.event.Cancellable;
import org.bukkit.event.HandlerList;

public class EntityExplodeEvent extends EntityEvent implements Cancellable {
    private static final HandlerList HANDLER_LIST = new HandlerList();
    private org.bukkit.Location location;
    private List<Block> blocks;
    private float yield;
    private boolean cancelled;

    public EntityExplodeEvent(Entity what, org.bukkit.Location location, List<Block> blocks, float yield) {
        super(what);
        this.location = location;
        this.blocks = blocks;
        this.yield = yield;
    }

    public org.bukkit.Location getLocation() { return location; }
    public List<Block> blockList() { return blocks; }
    public float getYield() { return yield; }
    public void setYield(float yield) { this.yield = yield; }
    @Override public boolean isCancelled() { return cancelled; }
    @Override public void setCancelled(boolean cancel) { this.cancelled = cancel; }
    @Override public HandlerList getHandlers() { return HANDLER_LIST; }
    public static HandlerList getHandlerList() { return HANDLER_LIST; }
}
