// Part of the stand-in for Paper 26.2 (not Paper): a fallen tree: a stump and a log lying beside it.
package net.minecraft.world.level.levelgen.feature.configurations;

import com.mojang.serialization.DynamicOps;
import java.util.Map;
import net.minecraft.world.level.levelgen.feature.stateproviders.BlockStateProvider;

/**
 * Vanilla also carries stump and log decorators; this stub has neither.
 */
public class FallenTreeConfiguration implements FeatureConfiguration {
    public final BlockStateProvider trunkProvider;
    public final int minLength;
    public final int maxLength;

    public FallenTreeConfiguration(BlockStateProvider trunkProvider, int minLength, int maxLength) {
        this.trunkProvider = trunkProvider;
        this.minLength = minLength;
        this.maxLength = maxLength;
    }

    @Override
    public <T> T encode(DynamicOps<T> ops) {
        return ops.createMap(Map.of("trunk_provider", BlockStateProvider.CODEC.encodeStart(ops, trunkProvider).getOrThrow(),
                "log_length", ops.createMap(Map.of("min_inclusive", ops.createNumeric(minLength),
                        "max_inclusive", ops.createNumeric(maxLength)))));
    }
}
