// Part of the stand-in for Paper 26.2 (not Paper): turns one position into the positions a feature is tried at.
package net.minecraft.world.level.levelgen.placement;

import java.util.stream.IntStream;
import java.util.stream.Stream;
import net.minecraft.core.BlockPos;
import net.minecraft.core.Holder;
import net.minecraft.util.RandomSource;
import net.minecraft.world.level.biome.Biome;
import net.minecraft.world.level.levelgen.Heightmap;

public abstract class PlacementModifier {
    public abstract Stream<BlockPos> getPositions(PlacementContext context, RandomSource random, BlockPos pos);

    /** The position repeated count times. */
    public static PlacementModifier count(int count) {
        return of((context, random, pos) -> IntStream.range(0, count).mapToObj(i -> pos));
    }

    /** A random spot within the chunk column. */
    public static PlacementModifier inSquare() {
        return of((context, random, pos) -> Stream.of(new BlockPos(pos.getX() + random.nextInt(16), pos.getY(), pos.getZ() + random.nextInt(16))));
    }

    /** Moved to the height of the heightmap there. */
    public static PlacementModifier heightmap(Heightmap.Types type) {
        return of((context, random, pos) -> {
            int y = context.level().getHeight(type, pos.getX(), pos.getZ());
            return y > context.level().getMinY() ? Stream.of(pos.atY(y)) : Stream.empty();
        });
    }

    /** A uniform height between minY and maxY (inclusive). */
    public static PlacementModifier heightRange(int minY, int maxY) {
        return of((context, random, pos) -> Stream.of(pos.atY(minY + random.nextInt(maxY - minY + 1))));
    }

    /** Kept once in every chance tries on average. */
    public static PlacementModifier rarity(int chance) {
        return of((context, random, pos) -> random.nextFloat() < 1.0F / chance ? Stream.of(pos) : Stream.empty());
    }

    /** Kept where the biome there lists the feature being placed (as its own, top-level feature). */
    public static PlacementModifier biomeFilter() {
        return of((context, random, pos) -> {
            PlacedFeature top = context.topFeature().orElse(null);
            if (top == null) return Stream.of(pos);
            Holder<Biome> biome = context.level().getBiome(pos);
            return context.generator().generationSettingsGetter.apply(biome).hasFeature(top) ? Stream.of(pos) : Stream.empty();
        });
    }

    private interface Rule {
        Stream<BlockPos> apply(PlacementContext context, RandomSource random, BlockPos pos);
    }

    private static PlacementModifier of(Rule rule) {
        return new PlacementModifier() {
            @Override
            public Stream<BlockPos> getPositions(PlacementContext context, RandomSource random, BlockPos pos) {
                return rule.apply(context, random, pos);
            }
        };
    }
}
