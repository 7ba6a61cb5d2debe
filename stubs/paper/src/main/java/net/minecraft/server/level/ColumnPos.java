// Part of the stand-in for Paper 26.2 (not Paper): a block column (x, z).
package net.minecraft.server.level;

public record ColumnPos(int x, int z) {
    public static long asLong(int x, int z) { return (x & 0xFFFFFFFFL) | (z & 0xFFFFFFFFL) << 32; }
    public long toLong() { return asLong(x, z); }
}
