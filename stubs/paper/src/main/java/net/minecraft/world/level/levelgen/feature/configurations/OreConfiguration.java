// Part of the stand-in for Paper 26.2 (not Paper): an ore vein replacing stone (and deepslate) blocks.
package net.minecraft.world.level.levelgen.feature.configurations;

import net.minecraft.world.level.block.state.BlockState;

public record OreConfiguration(BlockState ore, BlockState deepslateOre, int size) implements FeatureConfiguration {
}
