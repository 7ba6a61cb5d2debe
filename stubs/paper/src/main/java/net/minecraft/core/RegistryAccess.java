// Part of the stand-in for Paper 26.2 (not Paper): the server's registries (biomes, noise settings, features).
package net.minecraft.core;

import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Optional;
import java.util.stream.Stream;
import net.minecraft.resources.ResourceKey;
import net.minecraft.world.level.biome.OverworldBiomes;
import net.minecraft.world.level.levelgen.NoiseGeneratorSettings;

public interface RegistryAccess extends HolderLookup.Provider {
    /** The built-in registries of the stand-in: every vanilla overworld biome and the overworld noise settings. */
    RegistryAccess BUILTIN = Frozen.builtin();

    final class Frozen implements RegistryAccess {
        private final Map<ResourceKey<?>, Holder.Reference<?>> entries;

        private Frozen(Map<ResourceKey<?>, Holder.Reference<?>> entries) { this.entries = Map.copyOf(entries); }

        private static Frozen builtin() {
            Map<ResourceKey<?>, Holder.Reference<?>> entries = new LinkedHashMap<>();
            for (Holder.Reference<?> biome : OverworldBiomes.all()) entries.put(biome.key(), biome);
            entries.put(NoiseGeneratorSettings.OVERWORLD, new Holder.Reference<>(NoiseGeneratorSettings.OVERWORLD,
                    NoiseGeneratorSettings.overworld()));
            return new Frozen(entries);
        }

        @SuppressWarnings("unchecked")
        @Override
        public <T> Optional<Holder.Reference<T>> get(ResourceKey<T> key) {
            return Optional.ofNullable((Holder.Reference<T>) entries.get(key));
        }

        @SuppressWarnings("unchecked")
        @Override
        public <T> Stream<Holder.Reference<T>> listElements(String registry) {
            // This stub picks a registry by a plain string, matched against either the full id or
            // the path alone. The game looks registries up by a ResourceKey.
            return entries.values().stream().filter(h -> h.key().registry().toString().equals(registry)
                    || h.key().registry().path().equals(registry)).map(h -> (Holder.Reference<T>) h);
        }
    }
}
