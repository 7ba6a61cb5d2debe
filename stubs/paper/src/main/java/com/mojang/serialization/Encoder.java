// Part of the stand-in for Paper 26.2 (not Paper): writes values of type A into any DynamicOps format.
package com.mojang.serialization;

public interface Encoder<A> {
    <T> DataResult<T> encodeStart(DynamicOps<T> ops, A input);
}
