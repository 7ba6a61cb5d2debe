// Part of the stand-in for Paper 26.2 (not Paper): DynamicOps that can also see the registries (entries by key).
package net.minecraft.resources;

import com.mojang.serialization.DynamicOps;
import java.util.List;
import java.util.Map;
import net.minecraft.core.HolderLookup;

public final class RegistryOps<T> implements DynamicOps<T> {
    private final DynamicOps<T> delegate;
    private final HolderLookup.Provider lookup;

    private RegistryOps(DynamicOps<T> delegate, HolderLookup.Provider lookup) {
        this.delegate = delegate;
        this.lookup = lookup;
    }

    public static <T> RegistryOps<T> create(DynamicOps<T> delegate, HolderLookup.Provider lookup) {
        return new RegistryOps<>(delegate instanceof RegistryOps<T> ops ? ops.delegate : delegate, lookup);
    }

    public HolderLookup.Provider lookup() { return lookup; }
    @Override public T empty() { return delegate.empty(); }
    @Override public T createString(String value) { return delegate.createString(value); }
    @Override public T createNumeric(Number value) { return delegate.createNumeric(value); }
    @Override public T createBoolean(boolean value) { return delegate.createBoolean(value); }
    @Override public T createList(List<T> values) { return delegate.createList(values); }
    @Override public T createMap(Map<String, T> values) { return delegate.createMap(values); }
}
