/*
 * Checks three utilities on Robolectric's application: TimeExpiringLruCache eviction and expiry,
 * AppUtils' network check, and AppUtils' opening of a store page. Time comes from
 * ShadowSystemClock. The network state and the activities that can be started come from shadows of
 * ConnectivityManager and PackageManager.
 */
package com.solrenex.lib.util;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.ResolveInfo;
import android.net.ConnectivityManager;
import android.net.Uri;

import java.time.Duration;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowSystemClock;

@RunWith(RobolectricTestRunner.class)
public class UtilTest {
    private final Application app = RuntimeEnvironment.getApplication();

    @Test
    public void cacheForgetsExpiredAndLeastRecentlyUsedEntries() {
        // The steps below show what the arguments mean: at most 2 entries, each living 1000 ms.
        TimeExpiringLruCache<Long, String> cache = new TimeExpiringLruCache<>(2, 1000);
        cache.put(1L, "one");
        cache.put(2L, "two");
        // Reading key 1 makes it the more recently used entry, so putting key 3 evicts key 2
        // rather than key 1.
        assertEquals("one", cache.get(1L));
        cache.put(3L, "three");
        assertNull(cache.get(2L));
        assertEquals("one", cache.get(1L));

        // 1001 ms passes the 1000 ms lifetime, so entries put on the earlier clock, key 3
        // included, are gone.
        ShadowSystemClock.advanceBy(Duration.ofMillis(1001));
        assertNull(cache.get(3L));
        cache.remove(1L);
        assertNull(cache.get(1L));
    }

    @Test
    public void networkIsAvailableOnlyWhenConnected() {
        AppUtils appUtils = new AppUtils(app);
        // Robolectric's default active network counts as connected; clearing it must make the
        // check false.
        assertTrue(appUtils.isNetworkAvailable());
        shadowOf((ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE)).setActiveNetworkInfo(null);
        assertFalse(appUtils.isNetworkAvailable());
    }

    @Test
    public void storePageOpensOnTheWebWhenNoStoreAppTakesIt() {
        // The web address the test expects. A browser is registered for exactly this intent, so it
        // is the only one that resolves.
        Intent web = new Intent(Intent.ACTION_VIEW, Uri.parse("https://play.google.com/store/apps/details?id=midania.app"));
        ResolveInfo browser = new ResolveInfo();
        browser.activityInfo = new ActivityInfo();
        browser.activityInfo.packageName = "browser";
        browser.activityInfo.name = "Browser";
        shadowOf(app.getPackageManager()).addResolveInfoForIntent(web, browser);
        // With checkActivities on, starting an intent that no registered activity resolves throws
        // ActivityNotFoundException, so a store-app intent cannot start.
        shadowOf(app).checkActivities(true);

        new AppUtils(app).openPlayStoreDescription("midania.app");
        Intent started = shadowOf(app).getNextStartedActivity();
        assertEquals(web.getData(), started.getData());
        // The start comes from an application context rather than an activity, and that requires
        // NEW_TASK.
        assertTrue((started.getFlags() & Intent.FLAG_ACTIVITY_NEW_TASK) != 0);
    }
}
