/*
 * Screen shown while connectivity is lost; it closes itself, with no transition animation, when
 * the user taps retry or when a connectivity-change broadcast is followed two seconds later by the
 * network reporting available. The broadcast subscription is made in onCreate and released in
 * onDestroy.
 */
package com.solrenex.lib.base;

import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v7.app.AppCompatActivity;

import com.cantrowitz.rxbroadcast.RxBroadcast;
import com.solrenex.lib.R;
import com.solrenex.lib.util.AppUtils;

import java.util.concurrent.TimeUnit;

import rx.Subscription;

public class LostInternetActivity extends AppCompatActivity {

    Dialog alertDialog;
    private Subscription connectivitySubscription;

    public static Intent getStartIntent(Context context) {
        Intent intent = new Intent(context, LostInternetActivity.class);
        return intent;
    }

    @Override
    protected void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_lost_internet);

        // Each broadcast is handed on only after a two-second delay, so the filter checks network
        // availability as it stands after that delay; broadcasts that still find no network are
        // dropped.
        connectivitySubscription = RxBroadcast.fromBroadcast(this, new IntentFilter("android.net.conn.CONNECTIVITY_CHANGE"))
                .delay(2, TimeUnit.SECONDS)
                .filter(intent -> {
                    AppUtils appUtils = new AppUtils(this);
                    return appUtils.isNetworkAvailable();
                }).subscribe(intent -> {
                    // Auto-close is skipped while alertDialog exists and is showing.
                    if (alertDialog == null || !alertDialog.isShowing()) {
                        finishWithoutAnimating();
                    }
                });


        findViewById(R.id.btn_retry).setOnClickListener(view -> {
            finishWithoutAnimating();
        });
    }

    private void finishWithoutAnimating() {
        finish();
        // Passing 0 for both animations turns off the exit transition that finish would otherwise
        // play.
        overridePendingTransition(0, 0);
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        if (connectivitySubscription != null && !connectivitySubscription.isUnsubscribed()) {
            connectivitySubscription.unsubscribe();
        }
    }


}
