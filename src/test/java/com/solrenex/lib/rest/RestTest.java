/*
 * Checks two REST helpers. RxErrorHandlingCallAdapterFactory must turn failed Retrofit calls into
 * RetrofitExceptions of the right kind, and RxponentialBackoffRetry must retry on a doubling
 * schedule. failure() serves each answer from a JDK HttpServer on a free local port. The backoff
 * test installs a TestScheduler as RxJava's computation scheduler and removes it in finally.
 */
package com.solrenex.lib.rest;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.fail;

import com.sun.net.httpserver.HttpServer;

import java.net.InetSocketAddress;
import java.util.List;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicInteger;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import retrofit2.Retrofit;
import retrofit2.converter.gson.GsonConverterFactory;
import retrofit2.http.GET;
import rx.Observable;
import rx.observers.TestSubscriber;
import rx.plugins.RxJavaHooks;
import rx.schedulers.TestScheduler;

@RunWith(RobolectricTestRunner.class)
public class RestTest {
    /**
     * A single GET whose body Gson must read as a list of strings, so a JSON object fails to
     * convert.
     */
    interface Api {
        @GET("posts")
        Observable<List<String>> posts();
    }

    /**
     * The kind of error that a call answered as the server answers reaches its subscriber with.
     */
    private static RetrofitException.Kind failure(int status, String body) throws Exception {
        // Port 0 lets the OS choose a free port, and the actual port is read back from getAddress.
        HttpServer server = HttpServer.create(new InetSocketAddress("localhost", 0), 0);
        server.createContext("/", exchange -> {
            // The content length is body.length(), which matches the byte count only for ASCII
            // bodies such as the ones used here.
            exchange.sendResponseHeaders(status, body.length());
            exchange.getResponseBody().write(body.getBytes());
            exchange.close();
        });
        server.start();
        String url = "http://localhost:" + server.getAddress().getPort() + "/";
        // A status of 0 means no server answers: it is stopped before the call, so the connection
        // fails and gives a network error.
        if (status == 0) {
            server.stop(0);
        }
        try {
            new Retrofit.Builder().baseUrl(url).addConverterFactory(GsonConverterFactory.create())
                    .addCallAdapterFactory(RxErrorHandlingCallAdapterFactory.create()).build()
                    .create(Api.class).posts().toBlocking().first();
            fail("no error");
            // Never reached after fail, but needed so the method compiles.
            return null;
        } catch (RetrofitException e) {
            return e.getKind();
        } finally {
            // The server stops in every case, so a failed assertion does not leave it running.
            server.stop(0);
        }
    }

    @Test
    public void failedCallsReachTheSubscriberAsRetrofitExceptionsOfTheirKind() throws Exception {
        assertEquals(RetrofitException.Kind.NETWORK, failure(0, ""));
        // A 404 is an HTTP error, and a 200 whose object is not the expected list fails conversion
        // and counts as unexpected.
        assertEquals(RetrofitException.Kind.HTTP, failure(404, "{}"));
        assertEquals(RetrofitException.Kind.UNEXPECTED, failure(200, "{\"not\": \"a list\"}"));
    }

    @Test
    public void backoffRetriesThreeTimesWithDoublingDelaysThenFails() {
        TestScheduler clock = new TestScheduler();
        RxJavaHooks.setOnComputationScheduler(scheduler -> clock);
        try {
            AtomicInteger attempts = new AtomicInteger();
            TestSubscriber<Object> subscriber = new TestSubscriber<>();
            Observable.error(new IllegalStateException("down")).doOnSubscribe(attempts::incrementAndGet)
                    .retryWhen(new RxponentialBackoffRetry().getNotificationHandler()).subscribe(subscriber);
            // Waits 1000, 2000 and 4000 ms in turn: one millisecond short of each delay no new
            // attempt has started, and at the full delay exactly one has.
            for (long delay : new long[]{1000, 2000, 4000}) {
                int before = attempts.get();
                clock.advanceTimeBy(delay - 1, TimeUnit.MILLISECONDS);
                assertEquals(before, attempts.get());
                clock.advanceTimeBy(1, TimeUnit.MILLISECONDS);
                assertEquals(before + 1, attempts.get());
            }
            subscriber.assertError(IllegalStateException.class);
            // One first subscription plus three retries makes four attempts, and once the third
            // retry fails the error reaches the subscriber.
            assertEquals(4, attempts.get());
        } finally {
            RxJavaHooks.reset();
        }
    }
}
