// Part of the stand-in for Paper 26.2 (not Paper): the one implementation of Biome (a vanilla biome by key).
package org.bukkit.block;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import org.bukkit.NamespacedKey;

final class BiomeImpl implements Biome {
    private static final List<Biome> ALL = new ArrayList<>();
    private final NamespacedKey key;
    private final int ordinal;

    private BiomeImpl(String key, int ordinal) {
        this.key = NamespacedKey.minecraft(key);
        this.ordinal = ordinal;
    }

    static synchronized Biome of(String key) {
        Biome biome = new BiomeImpl(key, ALL.size());
        ALL.add(biome);
        return biome;
    }

    static List<Biome> all() { return List.copyOf(ALL); }

    @Override public NamespacedKey getKey() { return key; }
    @Override public String name() { return key.getKey().toUpperCase(Locale.ROOT); }
    @Override public int ordinal() { return ordinal; }
    @Override public int compareTo(Biome o) { return Integer.compare(ordinal, o.ordinal()); }
    @Override public String toString() { return name(); }
}
