// Stand-in for the host chat app's mutable holder (also used as a monitor).
package com.quaviro.sled.util;

public class OObject<T> {
    private volatile T value;

    public T get() {
        return value;
    }

    public void set(T value) {
        this.value = value;
    }
}
