// Part of the stand-in for Paper 26.2 (not Paper): the seeded random of world generation steps.
package net.minecraft.world.level.levelgen;

import java.util.Random;
import net.minecraft.util.RandomSource;

public class WorldgenRandom extends Random implements RandomSource {
    public WorldgenRandom(long seed) { super(seed); }

    /** Seeds for decorating the chunk at block (x, z); returns the decoration seed. */
    public long setDecorationSeed(long levelSeed, int x, int z) {
        setSeed(levelSeed);
        long a = nextLong() | 1L;
        long b = nextLong() | 1L;
        long seed = (long) x * a + (long) z * b ^ levelSeed;
        setSeed(seed);
        return seed;
    }

    public void setFeatureSeed(long decorationSeed, int index, int step) {
        setSeed(decorationSeed + index + 10000L * step);
    }

    /** Seeds for a structure placement region (x, z) of the given salt. */
    public void setLargeFeatureWithSalt(long levelSeed, int x, int z, int salt) {
        setSeed((long) x * 341873128712L + (long) z * 132897987541L + levelSeed + salt);
    }
}
