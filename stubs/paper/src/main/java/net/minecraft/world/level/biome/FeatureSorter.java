// Part of the stand-in for Paper 26.2 (not Paper): orders each decoration step's features across all biomes so that
// every biome's own order is kept (a topological sort); a contradiction between biomes is an error.
package net.minecraft.world.level.biome;

import java.util.ArrayList;
import java.util.IdentityHashMap;
import java.util.List;
import java.util.Map;
import java.util.PriorityQueue;
import java.util.Set;
import java.util.function.Function;
import java.util.function.ToIntFunction;
import net.minecraft.core.Holder;
import net.minecraft.core.HolderSet;
import net.minecraft.world.level.levelgen.placement.PlacedFeature;

public final class FeatureSorter {
    private FeatureSorter() {
    }

    public record StepFeatureData(List<PlacedFeature> features, ToIntFunction<PlacedFeature> indexMapping) {
    }

    public static <T> List<StepFeatureData> buildFeaturesPerStep(List<T> sources,
            Function<T, List<HolderSet<PlacedFeature>>> toFeatures, boolean explainCycle) {
        int steps = 0;
        for (T source : sources) steps = Math.max(steps, toFeatures.apply(source).size());
        List<StepFeatureData> result = new ArrayList<>(steps);
        for (int step = 0; step < steps; step++) {
            Map<PlacedFeature, Integer> first = new IdentityHashMap<>();
            Map<PlacedFeature, Set<PlacedFeature>> after = new IdentityHashMap<>();
            Map<PlacedFeature, Integer> before = new IdentityHashMap<>();
            for (T source : sources) {
                List<HolderSet<PlacedFeature>> lists = toFeatures.apply(source);
                if (step >= lists.size()) continue;
                PlacedFeature previous = null;
                for (Holder<PlacedFeature> holder : lists.get(step)) {
                    PlacedFeature feature = holder.value();
                    first.putIfAbsent(feature, first.size());
                    before.putIfAbsent(feature, 0);
                    if (previous != null && after.computeIfAbsent(previous,
                            k -> java.util.Collections.newSetFromMap(new IdentityHashMap<>())).add(feature)) {
                        before.merge(feature, 1, Integer::sum);
                    }
                    previous = feature;
                }
            }
            PriorityQueue<PlacedFeature> ready = new PriorityQueue<>((a, b) -> Integer.compare(first.get(a), first.get(b)));
            before.forEach((feature, count) -> { if (count == 0) ready.add(feature); });
            List<PlacedFeature> ordered = new ArrayList<>(first.size());
            while (!ready.isEmpty()) {
                PlacedFeature feature = ready.poll();
                ordered.add(feature);
                for (PlacedFeature next : after.getOrDefault(feature, Set.of())) {
                    if (before.merge(next, -1, Integer::sum) == 0) ready.add(next);
                }
            }
            if (ordered.size() != first.size()) {
                // With explainCycle, this stub only adds the step and how many features were left
                // unsorted. Minecraft narrows the cycle down to the sources involved and lists
                // them in its message.
                throw new IllegalStateException("Feature order cycle found" + (explainCycle
                        ? " in step " + step + " among " + (first.size() - ordered.size()) + " features" : ""));
            }
            Map<PlacedFeature, Integer> index = new IdentityHashMap<>();
            for (int i = 0; i < ordered.size(); i++) index.put(ordered.get(i), i);
            int current = step;
            result.add(new StepFeatureData(List.copyOf(ordered), feature -> {
                Integer found = index.get(feature);
                if (found == null) throw new IllegalStateException("Feature not sorted in step " + current + ": " + feature);
                return found;
            }));
        }
        return List.copyOf(result);
    }
}
