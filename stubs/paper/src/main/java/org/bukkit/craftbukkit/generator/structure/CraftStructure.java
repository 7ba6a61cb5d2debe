// Part of the stand-in for Paper 26.2 (not Paper): a structure kind by its registry key.
package org.bukkit.craftbukkit.generator.structure;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import org.bukkit.NamespacedKey;
import org.bukkit.generator.structure.Structure;

public final class CraftStructure extends Structure {
    private static final Map<String, CraftStructure> BY_ID = new ConcurrentHashMap<>();
    private final NamespacedKey key;

    private CraftStructure(NamespacedKey key) { this.key = key; }

    /** The structure of an id such as "minecraft:village_plains". */
    public static CraftStructure of(String id) {
        return BY_ID.computeIfAbsent(id, k -> new CraftStructure(NamespacedKey.fromString(k)));
    }

    @SuppressWarnings("removal")
    @Override public NamespacedKey getKey() { return key; }
    @Override public String toString() { return "CraftStructure{" + key + "}"; }
}
