// Part of the stand-in for Paper 26.2 (not Paper): chooses the block state a feature places (e.g. a tree's trunk).
package net.minecraft.world.level.levelgen.feature.stateproviders;

import com.mojang.serialization.Codec;
import com.mojang.serialization.DataResult;
import com.mojang.serialization.DynamicOps;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import net.minecraft.core.BlockPos;
import net.minecraft.util.RandomSource;
import net.minecraft.world.level.block.state.BlockState;
import org.bukkit.Material;

public abstract class BlockStateProvider {
    public static final Codec<BlockStateProvider> CODEC = new Codec<>() {
        @Override
        public <T> DataResult<T> encodeStart(DynamicOps<T> ops, BlockStateProvider input) {
            return input == null ? DataResult.error(() -> "No block state provider") : DataResult.success(input.encode(ops));
        }
    };

    public abstract BlockState getState(RandomSource random, BlockPos pos);

    protected abstract <T> T encode(DynamicOps<T> ops);

    public static BlockStateProvider simple(Material material) { return new Simple(BlockState.of(material)); }

    /** Picks one of the materials, each as likely as its weight. */
    public static BlockStateProvider weighted(Map<Material, Integer> weights) { return new Weighted(weights); }

    protected static <T> T encodeState(DynamicOps<T> ops, BlockState state) {
        Map<String, T> map = new LinkedHashMap<>();
        map.put("Name", ops.createString(state.name()));
        // Only the half property is written; vanilla's block state codec writes every property of
        // the state.
        if (state.half() != null) map.put("Properties", ops.createMap(Map.of("half", ops.createString(state.half()))));
        return ops.createMap(map);
    }

    private static final class Simple extends BlockStateProvider {
        private final BlockState state;

        Simple(BlockState state) { this.state = state; }

        @Override public BlockState getState(RandomSource random, BlockPos pos) { return state; }

        @Override
        protected <T> T encode(DynamicOps<T> ops) {
            return ops.createMap(Map.of("type", ops.createString("minecraft:simple_state_provider"), "state", encodeState(ops, state)));
        }
    }

    private static final class Weighted extends BlockStateProvider {
        private final List<Map.Entry<BlockState, Integer>> entries;
        private final int total;

        Weighted(Map<Material, Integer> weights) {
            // Entries are ordered by material rather than kept in the map's order, so the same
            // weights and seed give the same pick.
            entries = weights.entrySet().stream().sorted(Map.Entry.comparingByKey()).map(e -> Map.entry(BlockState.of(e.getKey()), e.getValue())).toList();
            total = entries.stream().mapToInt(Map.Entry::getValue).sum();
        }

        @Override
        public BlockState getState(RandomSource random, BlockPos pos) {
            int pick = random.nextInt(total);
            for (Map.Entry<BlockState, Integer> entry : entries) {
                pick -= entry.getValue();
                if (pick < 0) return entry.getKey();
            }
            return entries.getLast().getKey();
        }

        @Override
        protected <T> T encode(DynamicOps<T> ops) {
            List<T> list = entries.stream().map(e -> ops.createMap(Map.of("data", encodeState(ops, e.getKey()),
                    "weight", ops.createNumeric(e.getValue())))).toList();
            return ops.createMap(Map.of("type", ops.createString("minecraft:weighted_state_provider"), "entries", ops.createList(list)));
        }
    }
}
