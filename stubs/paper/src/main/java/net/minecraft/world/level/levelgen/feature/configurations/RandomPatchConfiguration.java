// Part of the stand-in for Paper 26.2 (not Paper): a feature tried at several spots around the origin.
package net.minecraft.world.level.levelgen.feature.configurations;

import java.util.stream.Stream;
import net.minecraft.core.Holder;
import net.minecraft.world.level.levelgen.feature.ConfiguredFeature;
import net.minecraft.world.level.levelgen.placement.PlacedFeature;

public record RandomPatchConfiguration(int tries, int xzSpread, int ySpread, Holder<PlacedFeature> feature)
        implements FeatureConfiguration {
    @Override public Stream<Holder<ConfiguredFeature<?, ?>>> getFeatures() { return Stream.of(feature.value().feature()); }
}
