// Part of the stand-in for Paper 26.2 (not Paper): plain versions of the vanilla feature kinds.
package net.minecraft.world.level.levelgen.feature;

import net.minecraft.core.BlockPos;
import net.minecraft.util.RandomSource;
import net.minecraft.world.level.WorldGenLevel;
import net.minecraft.world.level.biome.Biome;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.levelgen.Heightmap;
import net.minecraft.world.level.levelgen.feature.configurations.FallenTreeConfiguration;
import net.minecraft.world.level.levelgen.feature.configurations.FeatureConfiguration;
import net.minecraft.world.level.levelgen.feature.configurations.HugeMushroomFeatureConfiguration;
import net.minecraft.world.level.levelgen.feature.configurations.NoneFeatureConfiguration;
import net.minecraft.world.level.levelgen.feature.configurations.OreConfiguration;
import net.minecraft.world.level.levelgen.feature.configurations.RandomFeatureConfiguration;
import net.minecraft.world.level.levelgen.feature.configurations.RandomPatchConfiguration;
import net.minecraft.world.level.levelgen.feature.configurations.SimpleBlockConfiguration;
import net.minecraft.world.level.levelgen.feature.configurations.TreeConfiguration;
import org.bukkit.Material;

final class VanillaFeatures {
    private VanillaFeatures() {
    }

    private static boolean replaceable(BlockState state) {
        Material material = state.material();
        return material.isAir() || !material.isSolid() && material != Material.WATER && material != Material.LAVA
                || material.name().endsWith("_LEAVES");
    }

    /**
     * Vanilla builds trees through trunk and foliage placers and decorators; this stub raises a
     * straight square column of the configured width and tops it with one of three fixed crown
     * shapes.
     */
    static final class Tree extends Feature<TreeConfiguration> {
        Tree() { super(FeatureConfiguration.codec()); }

        @Override
        public boolean place(FeaturePlaceContext<TreeConfiguration> context) {
            TreeConfiguration config = context.config();
            WorldGenLevel level = context.level();
            RandomSource random = context.random();
            BlockPos origin = context.origin();
            int width = config.trunkWidth;
            int water = 0;
            while (level.getBlockState(origin.above(water)).material() == Material.WATER) water++;
            if (water > config.maxWaterDepth) return false;
            int height = config.baseHeight + random.nextInt(config.heightRandom + 1);
            if (origin.getY() <= level.getMinY() || origin.getY() + height + 2 >= level.getMaxY()) return false;
            for (int dx = 0; dx < width; dx++) {
                for (int dz = 0; dz < width; dz++) {
                    if (!isDirt(level.getBlockState(origin.offset(dx, -1, dz)))) return false;
                    for (int y = water; y < height; y++) {
                        if (!replaceable(level.getBlockState(origin.offset(dx, y, dz)))) return false;
                    }
                }
            }
            for (int dx = 0; dx < width; dx++) {
                for (int dz = 0; dz < width; dz++) {
                    BlockPos below = origin.offset(dx, -1, dz);
                    if (level.getBlockState(below).material() == Material.GRASS_BLOCK) level.setBlock(below, BlockState.of(Material.DIRT));
                    for (int y = 0; y < height; y++) level.setBlock(origin.offset(dx, y, dz), config.trunkProvider.getState(random, origin));
                }
            }
            BlockPos top = origin.above(height);
            int radius = width + (config.crown == TreeConfiguration.Crown.FLAT ? 2 : 1);
            int crownHeight = config.crown == TreeConfiguration.Crown.CONE ? Math.max(4, height - 2) : 3;
            for (int y = -crownHeight + 1; y <= 1; y++) {
                int r = switch (config.crown) {
                    case BLOB -> y == 1 ? radius - 1 : radius;
                    case CONE -> Math.max(0, (1 - y) * (radius + 1) / crownHeight + (y % 2 == 0 ? 0 : -1));
                    case FLAT -> y >= 0 ? radius - y : radius - 1;
                };
                for (int dx = -r; dx < r + width; dx++) {
                    for (int dz = -r; dz < r + width; dz++) {
                        boolean corner = (dx == -r || dx == r + width - 1) && (dz == -r || dz == r + width - 1);
                        if (corner && (r > 0 && random.nextInt(2) == 0 || y == 1)) continue;
                        BlockPos pos = top.offset(dx, y, dz);
                        if (level.getBlockState(pos).isAir()) level.setBlock(pos, config.foliageProvider.getState(random, pos));
                    }
                }
            }
            return true;
        }
    }

    static final class FallenTree extends Feature<FallenTreeConfiguration> {
        FallenTree() { super(FeatureConfiguration.codec()); }

        @Override
        public boolean place(FeaturePlaceContext<FallenTreeConfiguration> context) {
            FallenTreeConfiguration config = context.config();
            WorldGenLevel level = context.level();
            RandomSource random = context.random();
            BlockPos origin = context.origin();
            if (!isAir(level, origin) || !isDirt(level.getBlockState(origin.below()))) return false;
            int length = config.minLength + random.nextInt(config.maxLength - config.minLength + 1);
            boolean alongX = random.nextBoolean();
            for (int i = 2; i < 2 + length; i++) {
                BlockPos pos = alongX ? origin.offset(i, 0, 0) : origin.offset(0, 0, i);
                if (!isAir(level, pos) || !level.getBlockState(pos.below()).material().isSolid()) return false;
            }
            level.setBlock(origin, config.trunkProvider.getState(random, origin));
            for (int i = 2; i < 2 + length; i++) {
                BlockPos pos = alongX ? origin.offset(i, 0, 0) : origin.offset(0, 0, i);
                level.setBlock(pos, config.trunkProvider.getState(random, pos));
            }
            return true;
        }
    }

    static final class HugeMushroom extends Feature<HugeMushroomFeatureConfiguration> {
        private final boolean red;

        HugeMushroom(boolean red) {
            super(FeatureConfiguration.codec());
            this.red = red;
        }

        @Override
        public boolean place(FeaturePlaceContext<HugeMushroomFeatureConfiguration> context) {
            WorldGenLevel level = context.level();
            RandomSource random = context.random();
            BlockPos origin = context.origin();
            int height = 4 + random.nextInt(3);
            if (!isDirt(level.getBlockState(origin.below())) || origin.getY() + height + 2 >= level.getMaxY()) return false;
            for (int y = 0; y <= height + 1; y++) if (!isAir(level, origin.above(y))) return false;
            for (int y = 0; y < height; y++) level.setBlock(origin.above(y), context.config().stemProvider.getState(random, origin));
            // The cap radius is fixed here by the mushroom's colour, where vanilla takes it from
            // the configuration's foliage radius.
            int radius = red ? 2 : 3;
            for (int y = red ? -2 : 0; y <= 0; y++) {
                for (int dx = -radius; dx <= radius; dx++) {
                    for (int dz = -radius; dz <= radius; dz++) {
                        boolean edge = Math.abs(dx) == radius || Math.abs(dz) == radius;
                        if (Math.abs(dx) == radius && Math.abs(dz) == radius) continue;
                        if (red && y < 0 && !edge) continue;
                        BlockPos pos = origin.offset(dx, height + y, dz);
                        if (isAir(level, pos)) level.setBlock(pos, context.config().capProvider.getState(random, pos));
                    }
                }
            }
            return true;
        }
    }

    /**
     * Vanilla bamboo takes a probability configuration and may lay a podzol disc; this stub
     * ignores any such setting and turns only the one grass block beneath into podzol, at a fixed
     * 1 in 4.
     */
    static final class Bamboo extends Feature<NoneFeatureConfiguration> {
        Bamboo() { super(NoneFeatureConfiguration.CODEC); }

        @Override
        public boolean place(FeaturePlaceContext<NoneFeatureConfiguration> context) {
            WorldGenLevel level = context.level();
            BlockPos origin = context.origin();
            if (!isAir(level, origin) || !isDirt(level.getBlockState(origin.below()))) return false;
            int height = 5 + context.random().nextInt(11);
            for (int y = 0; y < height && isAir(level, origin.above(y)); y++) level.setBlock(origin.above(y), BlockState.of(Material.BAMBOO));
            if (context.random().nextInt(4) == 0 && level.getBlockState(origin.below()).material() == Material.GRASS_BLOCK) {
                level.setBlock(origin.below(), BlockState.of(Material.PODZOL));
            }
            return true;
        }
    }

    static final class RandomPatch extends Feature<RandomPatchConfiguration> {
        RandomPatch() { super(FeatureConfiguration.codec()); }

        @Override
        public boolean place(FeaturePlaceContext<RandomPatchConfiguration> context) {
            RandomPatchConfiguration config = context.config();
            RandomSource random = context.random();
            int placed = 0;
            for (int i = 0; i < config.tries(); i++) {
                BlockPos pos = context.origin().offset(random.nextInt(config.xzSpread() + 1) - random.nextInt(config.xzSpread() + 1),
                        random.nextInt(config.ySpread() + 1) - random.nextInt(config.ySpread() + 1),
                        random.nextInt(config.xzSpread() + 1) - random.nextInt(config.xzSpread() + 1));
                if (config.feature().value().place(context.level(), context.chunkGenerator(), random, pos)) placed++;
            }
            return placed > 0;
        }
    }

    static final class SimpleBlock extends Feature<SimpleBlockConfiguration> {
        SimpleBlock() { super(FeatureConfiguration.codec()); }

        @Override
        public boolean place(FeaturePlaceContext<SimpleBlockConfiguration> context) {
            WorldGenLevel level = context.level();
            BlockPos pos = context.origin();
            BlockState state = context.config().toPlace().getState(context.random(), pos);
            Material material = state.material();
            BlockState at = level.getBlockState(pos);
            BlockState below = level.getBlockState(pos.below());
            boolean aquatic = material == Material.SEAGRASS || material == Material.KELP || material == Material.TALL_SEAGRASS
                    || material == Material.SEA_PICKLE;
            // Vanilla decides whether the block may stand here by the block's own survival rule;
            // this stub uses fixed lists of water plants and sand plants instead.
            if (aquatic ? at.material() != Material.WATER || !below.material().isSolid() : !at.isAir()) return false;
            boolean sandy = material == Material.DEAD_BUSH || material == Material.CACTUS || material == Material.SHORT_DRY_GRASS
                    || material == Material.TALL_DRY_GRASS;
            if (!aquatic && !(isDirt(below) || sandy && (below.material() == Material.SAND || below.material() == Material.RED_SAND
                    || below.material() == Material.TERRACOTTA))) return false;
            if (material.isBisected()) {
                BlockState upperAt = level.getBlockState(pos.above());
                if (aquatic ? upperAt.material() != Material.WATER : !upperAt.isAir()) return false;
                level.setBlock(pos, state);
                level.setBlock(pos.above(), BlockState.upper(material));
                return true;
            }
            return level.setBlock(pos, state);
        }
    }

    static final class RandomSelector extends Feature<RandomFeatureConfiguration> {
        RandomSelector() { super(FeatureConfiguration.codec()); }

        @Override
        public boolean place(FeaturePlaceContext<RandomFeatureConfiguration> context) {
            for (RandomFeatureConfiguration.Choice choice : context.config().features()) {
                if (context.random().nextFloat() < choice.chance()) {
                    return choice.feature().value().place(context.level(), context.chunkGenerator(), context.random(), context.origin());
                }
            }
            return context.config().defaultFeature().value().place(context.level(), context.chunkGenerator(), context.random(), context.origin());
        }
    }

    /**
     * Vanilla ores grow a shaped blob and match target rules; this stub scatters size tries in a
     * small box around the origin and replaces only plain stone and deepslate.
     */
    static final class Ore extends Feature<OreConfiguration> {
        Ore() { super(FeatureConfiguration.codec()); }

        @Override
        public boolean place(FeaturePlaceContext<OreConfiguration> context) {
            RandomSource random = context.random();
            int placed = 0;
            for (int i = 0; i < context.config().size(); i++) {
                BlockPos pos = context.origin().offset(random.nextInt(3) - 1 + random.nextInt(2), random.nextInt(3) - 1, random.nextInt(3) - 1 + random.nextInt(2));
                Material at = context.level().getBlockState(pos).material();
                if (at == Material.STONE) placed += context.level().setBlock(pos, context.config().ore()) ? 1 : 0;
                else if (at == Material.DEEPSLATE) placed += context.level().setBlock(pos, context.config().deepslateOre()) ? 1 : 0;
            }
            return placed > 0;
        }
    }

    static final class FreezeTopLayer extends Feature<NoneFeatureConfiguration> {
        FreezeTopLayer() { super(NoneFeatureConfiguration.CODEC); }

        @Override
        public boolean place(FeaturePlaceContext<NoneFeatureConfiguration> context) {
            WorldGenLevel level = context.level();
            int x0 = Math.floorDiv(context.origin().getX(), 16) * 16;
            int z0 = Math.floorDiv(context.origin().getZ(), 16) * 16;
            for (int x = x0; x < x0 + 16; x++) {
                for (int z = z0; z < z0 + 16; z++) {
                    int y = level.getHeight(Heightmap.Types.MOTION_BLOCKING, x, z);
                    BlockPos top = new BlockPos(x, y, z);
                    Biome biome = level.getBiome(top).value();
                    if (!biome.coldEnoughToSnow() || y <= level.getMinY() || y >= level.getMaxY()) continue;
                    BlockState below = level.getBlockState(top.below());
                    if (below.material() == Material.WATER) level.setBlock(top.below(), BlockState.of(Material.ICE));
                    else if (below.material().isSolid() && !below.material().name().endsWith("_LEAVES") && level.getBlockState(top).isAir()) {
                        level.setBlock(top, BlockState.of(Material.SNOW));
                    }
                }
            }
            return true;
        }
    }
}
