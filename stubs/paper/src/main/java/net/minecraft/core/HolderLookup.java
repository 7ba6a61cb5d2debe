// Part of the stand-in for Paper 26.2 (not Paper): registries that can also be listed.
package net.minecraft.core;

import java.util.stream.Stream;

public interface HolderLookup<T> extends HolderGetter<T> {
    interface Provider extends HolderGetter.Provider {
        /** Every entry of the registry with the given id (e.g. "worldgen/biome"). */
        <T> Stream<Holder.Reference<T>> listElements(String registry);
    }
}
