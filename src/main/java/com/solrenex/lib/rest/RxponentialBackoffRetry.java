/*
 * Builds the handler that retryWhen uses. Each error is zipped with an attempt number from 1 to
 * MAX_RETRIES + 1 and turned into either a timer or an error, and the results are flattened. Every
 * timer tick resubscribes the source, and the error ends it.
 */
package com.solrenex.lib.rest;

import java.util.concurrent.TimeUnit;

import rx.Observable;
import rx.functions.Func1;

/**
 * Retry policy for {@link Observable#retryWhen(Func1)}: retries a bounded number of times, each
 * time after twice the previous delay, then passes the last error on.
 */
public class RxponentialBackoffRetry {
    private static final int MAX_RETRIES = 3;
    /**
     * Doubled by a left shift on each attempt: 1000 << 2 is 4000 ms for the third retry.
     */
    private static final long INITIAL_DELAY_MS = 1000;

    public Func1<Observable<? extends Throwable>, Observable<?>> getNotificationHandler() {
        return errors -> errors
                .zipWith(Observable.range(1, MAX_RETRIES + 1), (Throwable error, Integer attempt) ->
                        // Delays are 1 s, 2 s, 4 s; the error after the last retry ends the stream.
                        attempt > MAX_RETRIES
                                ? Observable.<Long>error(error)
                                : Observable.timer(INITIAL_DELAY_MS << (attempt - 1), TimeUnit.MILLISECONDS))
                .flatMap(delay -> delay);
    }
}
