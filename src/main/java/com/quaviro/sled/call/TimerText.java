/*
 * Builds a cold RxJava stream that ticks once per second and emits the elapsed call time as
 * seconds plus an "mm:ss" label, counting up from a given offset (0 when null).
 */
package com.quaviro.sled.call;

import android.util.Pair;

import io.reactivex.Observable;
import io.reactivex.functions.Function;

import java.util.concurrent.TimeUnit;

public class TimerText {

    public static Observable<Pair<Long, String>> createTimerObservable(Long startTime) {
        final Long finalStartTime = startTime != null ? startTime : 0;
        // The first tick comes at once, so a subscriber sees the start time right away; with start
        // 125 the items are (125, "02:05"), (126, "02:06") and so on.
        return Observable.interval(0, 1L, TimeUnit.SECONDS)
                .map(new Function<Long, Pair<Long, String>>() {
                    @Override
                    public Pair<Long, String> apply(Long elapsedSeconds) throws Exception {
                        Long time = finalStartTime + elapsedSeconds;
                        // This is long division, so the floor changes nothing; past 99 minutes the
                        // label widens, e.g. 6000 gives "100:00".
                        int min = (int) Math.floor(time / 60);
                        int sec = (int) (time % 60);
                        String timeString = String.format("%02d:%02d", min, sec);
                        return new Pair(time, timeString);
                    }
                });
    }
}
