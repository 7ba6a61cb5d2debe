// Part of the stand-in for Paper 26.2 (not Paper): the random numbers world generation draws from.
package net.minecraft.util;

public interface RandomSource {
    void setSeed(long seed);
    int nextInt();
    int nextInt(int bound);
    long nextLong();
    boolean nextBoolean();
    float nextFloat();
    double nextDouble();

    default int nextIntBetweenInclusive(int min, int max) { return min + nextInt(max - min + 1); }
}
