// Stand-in for the map SDK's com.mapbox.bindgen.Expected: holds either an error or a value.
package com.mapbox.bindgen;

public final class Expected<E, V> {
    public interface Action<T> {
        void run(T t);
    }

    private final E error;
    private final V value;

    Expected(E error, V value) {
        this.error = error;
        this.value = value;
    }

    public V getValue() {
        return value;
    }

    public E getError() {
        return error;
    }

    public Expected<E, V> onError(Action<E> action) {
        if (error != null) action.run(error);
        return this;
    }
}
