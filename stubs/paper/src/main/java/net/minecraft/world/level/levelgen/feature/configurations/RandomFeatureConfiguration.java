// Part of the stand-in for Paper 26.2 (not Paper): one of several features by chance, else a default one.
package net.minecraft.world.level.levelgen.feature.configurations;

import java.util.List;
import java.util.stream.Stream;
import net.minecraft.core.Holder;
import net.minecraft.world.level.levelgen.feature.ConfiguredFeature;
import net.minecraft.world.level.levelgen.placement.PlacedFeature;

public record RandomFeatureConfiguration(List<Choice> features, Holder<PlacedFeature> defaultFeature)
        implements FeatureConfiguration {
    public record Choice(Holder<PlacedFeature> feature, float chance) {
    }

    @Override
    public Stream<Holder<ConfiguredFeature<?, ?>>> getFeatures() {
        return Stream.concat(features.stream().map(choice -> choice.feature().value().feature()),
                Stream.of(defaultFeature.value().feature()));
    }
}
