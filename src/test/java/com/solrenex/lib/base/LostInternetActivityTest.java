/*
 * Checks that LostInternetActivity finishes when its retry button is pressed. After a connectivity
 * broadcast it must finish only if the shadowed ConnectivityManager reports a connected network.
 * Any delay the activity schedules on RxJava's computation scheduler runs on a TestScheduler
 * instead, so two seconds pass at once. The hook is reset after every test.
 */
package com.solrenex.lib.base;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Looper;

import com.solrenex.lib.R;

import java.util.concurrent.TimeUnit;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowNetworkInfo;

import rx.plugins.RxJavaHooks;
import rx.schedulers.TestScheduler;

@RunWith(RobolectricTestRunner.class)
public class LostInternetActivityTest {
    private final TestScheduler clock = new TestScheduler();

    @After
    public void resetClock() {
        // Resetting keeps the TestScheduler hook from reaching later tests in the same JVM.
        RxJavaHooks.reset();
    }

    @Test
    public void retryClosesIt() {
        LostInternetActivity activity = Robolectric.buildActivity(LostInternetActivity.class).setup().get();
        activity.findViewById(R.id.btn_retry).performClick();
        assertTrue(activity.isFinishing());
    }

    @Test
    public void closesByItselfOnlyWhenTheNetworkIsBack() {
        // The hook must be set before the activity is built, so its subscriptions use the test
        // clock.
        RxJavaHooks.setOnComputationScheduler(scheduler -> clock);
        LostInternetActivity activity = Robolectric.buildActivity(LostInternetActivity.class).setup().get();
        ConnectivityManager connectivity = (ConnectivityManager) activity.getSystemService(Context.CONNECTIVITY_SERVICE);

        // With no active network, the broadcast must leave the activity open.
        shadowOf(connectivity).setActiveNetworkInfo(null);
        broadcastConnectivityChange();
        assertFalse(activity.isFinishing());

        shadowOf(connectivity).setActiveNetworkInfo(ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED,
                ConnectivityManager.TYPE_WIFI, 0, true, NetworkInfo.State.CONNECTED));
        broadcastConnectivityChange();
        assertTrue(activity.isFinishing());
    }

    private void broadcastConnectivityChange() {
        RuntimeEnvironment.getApplication().sendBroadcast(new Intent(ConnectivityManager.CONNECTIVITY_ACTION));
        // Idling delivers the broadcast to registered receivers, and advancing the clock two
        // seconds then fires any check the activity delayed.
        shadowOf(Looper.getMainLooper()).idle();
        clock.advanceTimeBy(2, TimeUnit.SECONDS);
    }
}
