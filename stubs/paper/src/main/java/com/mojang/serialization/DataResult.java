// Part of the stand-in for Paper 26.2 (not Paper): the result of encoding, a value or an error message.
package com.mojang.serialization;

import java.util.function.Supplier;

public interface DataResult<R> {
    /** The value, or an IllegalStateException carrying the error. */
    R getOrThrow();

    static <R> DataResult<R> success(R value) { return () -> value; }

    static <R> DataResult<R> error(Supplier<String> message) {
        return () -> { throw new IllegalStateException(message.get()); };
    }
}
