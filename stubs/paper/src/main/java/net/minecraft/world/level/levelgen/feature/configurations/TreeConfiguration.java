// Part of the stand-in for Paper 26.2 (not Paper): a tree: trunk and foliage providers, height and crown shape.
package net.minecraft.world.level.levelgen.feature.configurations;

import com.mojang.serialization.DynamicOps;
import java.util.LinkedHashMap;
import java.util.Map;
import net.minecraft.world.level.levelgen.feature.stateproviders.BlockStateProvider;

/**
 * Vanilla configures trees through trunk and foliage placers, a dirt provider and decorators; this
 * stub reduces them to heights, width and a crown shape.
 */
public class TreeConfiguration implements FeatureConfiguration {
    public enum Crown { BLOB, CONE, FLAT }

    public final BlockStateProvider trunkProvider;
    public final BlockStateProvider foliageProvider;
    public final int baseHeight;
    public final int heightRandom;
    public final int trunkWidth;
    public final Crown crown;
    public final int maxWaterDepth;

    public TreeConfiguration(BlockStateProvider trunkProvider, BlockStateProvider foliageProvider, int baseHeight,
            int heightRandom, int trunkWidth, Crown crown, int maxWaterDepth) {
        this.trunkProvider = trunkProvider;
        this.foliageProvider = foliageProvider;
        this.baseHeight = baseHeight;
        this.heightRandom = heightRandom;
        this.trunkWidth = trunkWidth;
        this.crown = crown;
        this.maxWaterDepth = maxWaterDepth;
    }

    @Override
    public <T> T encode(DynamicOps<T> ops) {
        Map<String, T> map = new LinkedHashMap<>();
        map.put("trunk_provider", BlockStateProvider.CODEC.encodeStart(ops, trunkProvider).getOrThrow());
        map.put("foliage_provider", BlockStateProvider.CODEC.encodeStart(ops, foliageProvider).getOrThrow());
        map.put("base_height", ops.createNumeric(baseHeight));
        map.put("height_rand", ops.createNumeric(heightRandom));
        map.put("trunk_width", ops.createNumeric(trunkWidth));
        map.put("crown", ops.createString(crown.name().toLowerCase(java.util.Locale.ROOT)));
        return ops.createMap(map);
    }
}
