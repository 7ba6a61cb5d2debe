// Part of the stand-in for Paper 26.2 (not Paper): a codec (the stand-in only encodes).
package com.mojang.serialization;

public interface Codec<A> extends Encoder<A> {
}
