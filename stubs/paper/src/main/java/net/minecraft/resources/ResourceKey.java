// Part of the stand-in for Paper 26.2 (not Paper): the key of a registry entry (registry id + entry id).
package net.minecraft.resources;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

public final class ResourceKey<T> {
    private static final Map<String, ResourceKey<?>> KEYS = new ConcurrentHashMap<>();
    private final Identifier registry;
    private final Identifier identifier;

    private ResourceKey(Identifier registry, Identifier identifier) {
        this.registry = registry;
        this.identifier = identifier;
    }

    /** The interned key of an entry in the registry with the given id (e.g. "worldgen/biome"). */
    @SuppressWarnings("unchecked")
    public static <T> ResourceKey<T> create(String registry, Identifier identifier) {
        Identifier owner = Identifier.parse(registry);
        return (ResourceKey<T>) KEYS.computeIfAbsent(owner + " / " + identifier, k -> new ResourceKey<>(owner, identifier));
    }

    public Identifier identifier() { return identifier; }
    public Identifier registry() { return registry; }
    @Override public String toString() { return "ResourceKey[" + registry + " / " + identifier + "]"; }
}
