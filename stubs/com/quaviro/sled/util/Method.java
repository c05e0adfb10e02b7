// Stand-in for the host chat app's callback interfaces.
package com.quaviro.sled.util;

public class Method {

    public interface Func1<T, R> {
        R invoke(T t);
    }

    public interface Action {
        void invoke();
    }

    public interface Action1<T> {
        void invoke(T t);
    }
}
