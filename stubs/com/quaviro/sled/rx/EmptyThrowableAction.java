// Stand-in for the host chat app's onError consumer that ignores the error.
package com.quaviro.sled.rx;

import io.reactivex.functions.Consumer;

public class EmptyThrowableAction implements Consumer<Throwable> {
    @Override
    public void accept(Throwable e) {
    }
}
