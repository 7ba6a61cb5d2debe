// Part of the stand-in for Paper 26.2 (not Paper): conversion between Bukkit biomes and internal biome holders.
package org.bukkit.craftbukkit.block;

import java.util.HashMap;
import java.util.Map;
import net.minecraft.core.Holder;
import net.minecraft.core.RegistryAccess;
import net.minecraft.resources.Identifier;
import net.minecraft.resources.ResourceKey;
import org.bukkit.NamespacedKey;
import org.bukkit.block.Biome;

public final class CraftBiome {
    private static final Map<NamespacedKey, Biome> BY_KEY = new HashMap<>();
    private static final Map<Biome, Holder<net.minecraft.world.level.biome.Biome>> HOLDERS = new java.util.concurrent.ConcurrentHashMap<>();

    static {
        for (Biome biome : Biome.VALUES) BY_KEY.put(biome.getKey(), biome);
    }

    private CraftBiome() {
    }

    /** The Bukkit biome of a registered biome holder (null for a direct or unknown one). */
    public static Biome minecraftHolderToBukkit(Holder<net.minecraft.world.level.biome.Biome> holder) {
        if (holder == null) return null;
        return holder.unwrapKey().map(key -> BY_KEY.get(new NamespacedKey(key.identifier().namespace(), key.identifier().path())))
                .orElse(null);
    }

    /** The registered holder of a Bukkit biome (null when the registry lacks it). */
    public static Holder<net.minecraft.world.level.biome.Biome> bukkitToMinecraftHolder(Biome biome) {
        if (biome == null) return null;
        Holder<net.minecraft.world.level.biome.Biome> known = HOLDERS.get(biome);
        if (known != null) return known;
        ResourceKey<net.minecraft.world.level.biome.Biome> key = ResourceKey.create("worldgen/biome",
                new Identifier(biome.getKey().getNamespace(), biome.getKey().getKey()));
        Holder<net.minecraft.world.level.biome.Biome> holder = RegistryAccess.BUILTIN.get(key).orElse(null);
        if (holder != null) HOLDERS.put(biome, holder);
        return holder;
    }
}
