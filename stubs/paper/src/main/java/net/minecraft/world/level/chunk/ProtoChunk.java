// Part of the stand-in for Paper 26.2 (not Paper): a chunk being generated, or loaded and complete (status FULL).
package net.minecraft.world.level.chunk;

import net.minecraft.world.level.ChunkPos;

public class ProtoChunk extends ChunkAccess {
    public enum Status { EMPTY, CARVERS, FULL }

    private volatile Status status = Status.EMPTY;

    public ProtoChunk(ChunkPos pos) { super(pos); }

    public Status getStatus() { return status; }
    public void setStatus(Status status) { this.status = status; }
}
