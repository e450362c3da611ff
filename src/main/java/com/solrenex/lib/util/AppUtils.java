/*
 * Wraps one Context for queries and for starting other apps' activities. Every launch goes through
 * the private startActivity, which adds the new-task flag when the context is not an Activity.
 * Launches let ActivityNotFoundException through when no app takes the intent, except the store
 * link, which falls back once to the web page.
 */
package com.solrenex.lib.util;

import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;

/**
 * Network state, app version and the intents that hand work to other apps.
 */
public class AppUtils {
    private final Context context;

    public AppUtils(Context context) {
        this.context = context;
    }

    /**
     * True when there is an active network and it is connected.
     */
    public boolean isNetworkAvailable() {
        ConnectivityManager connectivityManager = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        // getActiveNetworkInfo returns null when there is no default network, e.g. in flight mode,
        // and that reads as unavailable.
        NetworkInfo networkInfo = connectivityManager.getActiveNetworkInfo();
        return networkInfo != null && networkInfo.isConnected();
    }

    public String getAppVersionName() {
        try {
            // Flags 0 asks for no extra package details; only versionName is read.
            return context.getPackageManager().getPackageInfo(context.getPackageName(), 0).versionName;
        } catch (PackageManager.NameNotFoundException e) {
            // the running package is always installed
            throw new IllegalStateException(e);
        }
    }

    public void launchEmailClient(String to, String cc) {
        // ACTION_SENDTO with a mailto: Uri limits the choice to email apps and sets the recipient;
        // EXTRA_CC takes a String array, so the single cc is wrapped in one.
        Intent intent = new Intent(Intent.ACTION_SENDTO, Uri.parse("mailto:" + to));
        intent.putExtra(Intent.EXTRA_CC, new String[]{cc});
        startActivity(intent);
    }

    /**
     * Opens the app's page in the store app, or the store's web page when no store app takes it.
     */
    public void openPlayStoreDescription(String packageName) {
        try {
            startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("market://details?id=" + packageName)));
        } catch (ActivityNotFoundException e) {
            startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("https://play.google.com/store/apps/details?id=" + packageName)));
        }
    }

    public void share(String text) {
        Intent intent = new Intent(Intent.ACTION_SEND);
        intent.setType("text/plain");
        intent.putExtra(Intent.EXTRA_TEXT, text);
        // With a chooser the user picks the target each time instead of a saved default; the null
        // title leaves the system's default heading.
        startActivity(Intent.createChooser(intent, null));
    }

    private void startActivity(Intent intent) {
        // Outside an activity (e.g. the application context) a new task is needed.
        if (!(context instanceof Activity)) {
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        }
        context.startActivity(intent);
    }
}
