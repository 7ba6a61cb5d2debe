// Part of the stand-in for Paper 26.2 (not Paper): the density functions of the overworld's climate and terrain.
package net.minecraft.world.level.levelgen;

public record NoiseRouter(DensityFunction temperature, DensityFunction vegetation, DensityFunction continents,
                          DensityFunction erosion, DensityFunction depth, DensityFunction ridges) {
}
