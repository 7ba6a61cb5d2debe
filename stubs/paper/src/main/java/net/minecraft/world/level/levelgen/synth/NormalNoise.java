// Part of the stand-in for Paper 26.2 (not Paper): a plain seeded gradient noise summed over a few octaves
// (a simple deterministic noise standing in for vanilla's normal noise), roughly in [-1, 1].
package net.minecraft.world.level.levelgen.synth;

public final class NormalNoise {
    private static final int[][] GRADIENTS = {{1, 1, 0}, {-1, 1, 0}, {1, -1, 0}, {-1, -1, 0}, {1, 0, 1}, {-1, 0, 1},
            {1, 0, -1}, {-1, 0, -1}, {0, 1, 1}, {0, -1, 1}, {0, 1, -1}, {0, -1, -1}};
    private final long seed;
    private final double frequency;
    private final double[] amplitudes;
    private final double norm;
    /** A seeded origin shift, so that lattice points (where gradient noise is 0) do not sit at 0,0,0. */
    private final double xo;
    private final double yo;
    private final double zo;

    private NormalNoise(long seed, double frequency, double[] amplitudes) {
        this.seed = seed;
        this.frequency = frequency;
        this.amplitudes = amplitudes.clone();
        double sum = 0;
        for (double amplitude : amplitudes) sum += Math.abs(amplitude);
        norm = sum == 0 ? 0 : 1.0 / sum;
        xo = (hash(1, 0, 0, seed) & 0xFFFF) / 256.0;
        yo = (hash(0, 1, 0, seed) & 0xFFFF) / 256.0;
        zo = (hash(0, 0, 1, seed) & 0xFFFF) / 256.0;
    }

    /** Octave i has frequency 2^(firstOctave + i) and the i-th amplitude. */
    public static NormalNoise create(long seed, int firstOctave, double... amplitudes) {
        return new NormalNoise(seed, Math.pow(2, firstOctave), amplitudes);
    }

    public double getValue(double x, double y, double z) {
        double total = 0;
        double f = frequency;
        for (int i = 0; i < amplitudes.length; i++, f *= 2) {
            if (amplitudes[i] != 0) total += amplitudes[i] * gradient(x * f + xo, y * f + yo, z * f + zo, seed + i * 0x9E3779B97F4A7C15L);
        }
        return total * norm * 1.6;
    }

    private static double gradient(double x, double y, double z, long seed) {
        int x0 = (int) Math.floor(x), y0 = (int) Math.floor(y), z0 = (int) Math.floor(z);
        double fx = x - x0, fy = y - y0, fz = z - z0;
        double u = fade(fx), v = fade(fy), w = fade(fz);
        double result = 0;
        for (int corner = 0; corner < 8; corner++) {
            int dx = corner & 1, dy = corner >> 1 & 1, dz = corner >> 2 & 1;
            int[] g = GRADIENTS[Math.floorMod(hash(x0 + dx, y0 + dy, z0 + dz, seed), 12)];
            double dot = g[0] * (fx - dx) + g[1] * (fy - dy) + g[2] * (fz - dz);
            result += (dx == 1 ? u : 1 - u) * (dy == 1 ? v : 1 - v) * (dz == 1 ? w : 1 - w) * dot;
        }
        return result;
    }

    private static double fade(double t) { return t * t * t * (t * (t * 6 - 15) + 10); }

    private static int hash(int x, int y, int z, long seed) {
        long h = seed ^ x * 0x632BE59BD9B4E019L ^ y * 0x85157AF5L ^ z * 0x9E3779B97F4A7C15L;
        h = (h ^ h >>> 31) * 0xBF58476D1CE4E5B9L;
        h = (h ^ h >>> 29) * 0x94D049BB133111EBL;
        return (int) (h ^ h >>> 32);
    }
}
