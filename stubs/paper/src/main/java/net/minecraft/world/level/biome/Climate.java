// Part of the stand-in for Paper 26.2 (not Paper): the climate parameters biomes are chosen by.
package net.minecraft.world.level.biome;

import net.minecraft.world.level.levelgen.DensityFunction;

public final class Climate {
    private Climate() {
    }

    public record Sampler(DensityFunction temperature, DensityFunction humidity, DensityFunction continentalness,
                          DensityFunction erosion, DensityFunction depth, DensityFunction weirdness) {
    }
}
