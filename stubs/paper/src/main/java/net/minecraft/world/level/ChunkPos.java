// Part of the stand-in for Paper 26.2 (not Paper): a chunk position.
package net.minecraft.world.level;

public record ChunkPos(int x, int z) {
    public int getMinBlockX() { return x << 4; }
    public int getMinBlockZ() { return z << 4; }
    public long toLong() { return asLong(x, z); }
    public static long asLong(int x, int z) { return (x & 0xFFFFFFFFL) | (z & 0xFFFFFFFFL) << 32; }
}
