// Stand-in for the host chat app's onNext consumer that ignores the value.
package com.quaviro.sled.rx;

import io.reactivex.functions.Consumer;

public class EmptyNextAction implements Consumer<Object> {
    @Override
    public void accept(Object o) {
    }
}
