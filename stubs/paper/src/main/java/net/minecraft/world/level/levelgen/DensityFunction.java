// Part of the stand-in for Paper 26.2 (not Paper): a function of a block position (the noise router's parts).
package net.minecraft.world.level.levelgen;

import net.minecraft.world.level.levelgen.synth.NormalNoise;

public interface DensityFunction {
    double compute(FunctionContext context);

    interface FunctionContext {
        int blockX();
        int blockY();
        int blockZ();
    }

    record SinglePointContext(int blockX, int blockY, int blockZ) implements FunctionContext {
    }

    /** A noise sampled at the block position scaled horizontally and vertically. */
    record Noise(NormalNoise noise, double xzScale, double yScale) implements DensityFunction {
        @Override
        public double compute(FunctionContext context) {
            return noise.getValue(context.blockX() * xzScale, context.blockY() * yScale, context.blockZ() * xzScale);
        }
    }
}
