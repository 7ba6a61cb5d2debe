// Part of the stand-in for Multiverse-Core (not Multiverse-Core): a value that may be absent, as its API returns.
package org.mvplugins.multiverse.core.utils;

import java.util.NoSuchElementException;

public final class Option<T> {
    private static final Option<?> NONE = new Option<>(null);
    private final T value;

    private Option(T value) { this.value = value; }

    public static <T> Option<T> of(T value) { return value == null ? none() : new Option<>(value); }

    @SuppressWarnings("unchecked")
    public static <T> Option<T> none() { return (Option<T>) NONE; }

    public boolean isDefined() { return value != null; }

    public boolean isEmpty() { return value == null; }

    public T get() {
        if (value == null) throw new NoSuchElementException("No value present");
        return value;
    }
}
