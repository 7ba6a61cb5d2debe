// Part of the stand-in for Paper 26.2 (not Paper): a huge mushroom's cap and stem.
package net.minecraft.world.level.levelgen.feature.configurations;

import net.minecraft.world.level.levelgen.feature.stateproviders.BlockStateProvider;

public class HugeMushroomFeatureConfiguration implements FeatureConfiguration {
    public final BlockStateProvider capProvider;
    public final BlockStateProvider stemProvider;

    public HugeMushroomFeatureConfiguration(BlockStateProvider capProvider, BlockStateProvider stemProvider) {
        this.capProvider = capProvider;
        this.stemProvider = stemProvider;
    }
}
