// Part of the stand-in for Paper 26.2 (not Paper): a chunk is unloaded.

package org.bukkit.event.world;

import org.bukkit.Chunk;
import org.bukkit.event.HandlerList;

public class ChunkUnloadEvent extends ChunkEvent {
    private static final HandlerList HANDLER_LIST = new HandlerList();
    private boolean saveChunk;

    public ChunkUnloadEvent(Chunk chunk, boolean saveChunk) {
        super(chunk);
        this.saveChunk = saveChunk;
    }

    public boolean isSaveChunk() { return saveChunk; }
    public void setSaveChunk(boolean saveChunk) { this.saveChunk = saveChunk; }
    @Override public HandlerList getHandlers() { return HANDLER_LIST; }
    public static HandlerList getHandlerList() { return HANDLER_LIST; }
}
