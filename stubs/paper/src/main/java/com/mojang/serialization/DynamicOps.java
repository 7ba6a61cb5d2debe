// Part of the stand-in for Paper 26.2 (not Paper): a target format that codecs write into (Mojang's DataFixerUpper API).
package com.mojang.serialization;

import java.util.List;
import java.util.Map;

public interface DynamicOps<T> {
    T empty();
    T createString(String value);
    T createNumeric(Number value);
    T createBoolean(boolean value);
    T createList(List<T> values);
    T createMap(Map<String, T> values);
}
