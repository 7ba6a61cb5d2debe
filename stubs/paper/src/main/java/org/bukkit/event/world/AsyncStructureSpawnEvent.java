// Part of the stand-in for Paper 26.2 (not Paper): a structure start is about to be placed (fired off the main thread).

package org.bukkit.event.world;

import org.bukkit.World;
import org.bukkit.event.Cancellable;
import org.bukkit.event.HandlerList;
import org.bukkit.generator.structure.Structure;
import org.bukkit.util.BoundingBox;

public class AsyncStructureSpawnEvent extends WorldEvent implements Cancellable {
    private static final HandlerList HANDLER_LIST = new HandlerList();
    private Structure structure;
    private BoundingBox boundingBox;
    private int chunkX;
    private int chunkZ;
    private boolean cancelled;

    public AsyncStructureSpawnEvent(World world, Structure structure, BoundingBox boundingBox, int chunkX, int chunkZ) {
        super(world, true);
        this.structure = structure;
        this.boundingBox = boundingBox;
        this.chunkX = chunkX;
        this.chunkZ = chunkZ;
    }

    public Structure getStructure() { return structure; }
    public BoundingBox getBoundingBox() { return boundingBox; }
    public int getChunkX() { return chunkX; }
    public int getChunkZ() { return chunkZ; }
    @Override public boolean isCancelled() { return cancelled; }
    @Override public void setCancelled(boolean cancel) { this.cancelled = cancel; }
    @Override public HandlerList getHandlers() { return HANDLER_LIST; }
    public static HandlerList getHandlerList() { return HANDLER_LIST; }
}
