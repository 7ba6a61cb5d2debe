// Part of the stand-in for Paper 26.2 (not Paper): access to registry entries by key.
package net.minecraft.core;

import java.util.Optional;
import net.minecraft.resources.ResourceKey;

public interface HolderGetter<T> {
    Optional<Holder.Reference<T>> get(ResourceKey<T> key);

    /** Looks entries of every registry up by key. */
    interface Provider {
        <T> Optional<Holder.Reference<T>> get(ResourceKey<T> key);

        default <T> Holder.Reference<T> getOrThrow(ResourceKey<T> key) {
            return get(key).orElseThrow(() -> new IllegalStateException("Missing registry entry " + key));
        }
    }
}
