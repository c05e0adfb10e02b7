// Stand-in for the host chat app's RxJava helper.
package rx.extension;

import io.reactivex.Observable;

public class RxHelper {

    /**
     * Blocks for the first value and rethrows the error itself, not RxJava's wrapper of a
     * checked one.
     */
    public static <T> T getNextFirstResult(Observable<T> observable) throws Throwable {
        try {
            return observable.blockingFirst();
        } catch (RuntimeException e) {
            if (e.getClass() == RuntimeException.class && e.getCause() != null) {
                throw e.getCause();
            }
            throw e;
        }
    }
}
