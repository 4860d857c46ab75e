// Stand-in for the map SDK's com.mapbox.bindgen.ExpectedFactory. Every error here is a message, so
// the error type is String, which also lets Kotlin callers infer it.
package com.mapbox.bindgen;

public final class ExpectedFactory {
    public static <V> Expected<String, V> createValue(V value) {
        return new Expected<>(null, value);
    }

    public static <V> Expected<String, V> createError(String error) {
        return new Expected<>(error, null);
    }
}
