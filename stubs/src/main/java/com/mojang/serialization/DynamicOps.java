// Stand-in for DataFixerUpper's DynamicOps: the few builders convertTo needs, per data format.
package com.mojang.serialization;

import java.util.Map;
import java.util.stream.Stream;

public interface DynamicOps<T> {
    T empty();

    T createNumeric(Number value);

    default T createBoolean(boolean value) {
        return createNumeric((byte) (value ? 1 : 0));
    }

    T createString(String value);

    T createList(Stream<T> items);

    T createMap(Map<String, T> entries);

    /** The same data written with another format's builders. */
    <U> U convertTo(DynamicOps<U> outOps, T input);
}
