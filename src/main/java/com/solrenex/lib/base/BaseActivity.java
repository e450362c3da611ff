package com.solrenex.lib.base;

import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.support.v7.app.ActionBar;
import android.support.v7.app.AppCompatActivity;
import android.view.MenuItem;
import android.view.View;

import com.solrenex.lib.R;

import rx.Subscription;

import timber.log.Timber;

/**
 * Base activity offering progress and message dialogs, view visibility helpers
 * and a hook for lost internet connectivity events.
 */
public abstract class BaseActivity extends AppCompatActivity {

    private static final int REQUEST_LOST_INTERNET_ACTIVITY = 101;

    private static final String LOG_TAG = BaseActivity.class.getSimpleName();
    private ProgressDialog progressDialog;
    private AlertDialog messageDialog;
    private Subscription lostConnectivitySubscription;

    /**
     * Show a non-cancellable wait dialog
     */
    public void showNonCancellableProgress() {
        showProgress(true, null, false);
    }

    /**
     * Show a wait dialog
     */
    public void showProgress() {
        showProgress(true, null, true);
    }

    /**
     * Show a non-cancellable wait dialog with a message
     *
     * @param message The message
     */
    public void showNonCancellableProgress(@Nullable String message) {
        showProgress(true, message, false);
    }

    /**
     * Show a cancellable wait dialog with a message
     *
     * @param message The message
     */
    public void showProgress(@Nullable String message) {
        showProgress(true, message, true);
    }

    /**
     * Show a wait dialog with a message.  The windows may be cancelled if the params is true
     *
     * @param message     The message
     * @param cancellable Is the window cancellable
     */
    public void showProgress(@Nullable String message, boolean cancellable) {
        showProgress(true, message, cancellable);
    }

    /**
     * Configure the toolbar
     *
     * @param actionbar to configure
     */
    protected void setupActionBar(ActionBar actionbar) {
        if (actionbar != null) {
            actionbar.setDisplayHomeAsUpEnabled(true);
            actionbar.setHomeButtonEnabled(true);
        }
    }

    /**
     * Dismisses the progress dialog
     */
    public void dismissProgress() {
        showProgress(false, null, false);
    }

    /**
     * One ProgressDialog is created lazily and reused by every call. Its cancellable flag and
     * message are reset each time it is shown.
     */
    private void showProgress(boolean show, @Nullable String message, boolean cancellable) {
        if (show) {
            if (progressDialog == null) {
                progressDialog = new ProgressDialog(this);
                progressDialog.setIndeterminate(true);
            }
            progressDialog.setCancelable(cancellable);
            // A null message falls back to the default loading text, so the dialog never shows a
            // blank message.
            progressDialog.setMessage(message == null ? getString(R.string.message_loading) : message);
            progressDialog.show();
        } else if (progressDialog != null && progressDialog.isShowing()) {
            progressDialog.dismiss();
        }
    }

    /**
     * Show a dialog with the message.  There will be one dismiss button that will close
     * the dialog
     *
     * @param message The message to show
     */
    public Dialog showDialog(@NonNull String message) {
        showDialog(true, message, null, null, null, true);
        return messageDialog;
    }

    /**
     * Show a dialog with the message.  There will be an additional action button labeled buttonText
     * that closes the dialog when pressed
     *
     * @param message    The message
     * @param buttonText The buttonText to label the action button
     */
    public Dialog showDialog(@NonNull String message, String buttonText) {
        showDialog(true, message, buttonText, null, null, true);
        return messageDialog;
    }

    /**
     * Show a dialog with the message.  There will be a single action button labeled buttonText.
     * when the buttonText is pressed the dialog will be closed and the run action will be executed
     *
     * @param message            The message
     * @param buttonText         The buttonText to label the action button
     * @param buttonClickHandler Code to execute when the button is clicked
     * @param title              The Title of the dialog
     */
    public Dialog showDialog(@NonNull String message, String buttonText, Runnable buttonClickHandler, String title) {
        showDialog(true, message, buttonText, buttonClickHandler, title, true);
        return messageDialog;
    }

    public void showDialog(DialogDescriptor dialogDescriptor) {
        showDialogInternal(dialogDescriptor, true);
    }

    /**
     * Dismisses the dialog window
     */
    public void dismissDialog() {
        // The descriptor built on this path is ignored. Only show=false matters.
        showDialog(false, null, null, null, null, true);
    }

    /**
     * Only one message dialog exists at a time. Showing a new one first dismisses the visible one.
     */
    private void showDialogInternal(DialogDescriptor dialogDescriptor, boolean show) {
        if (show) {
            if (messageDialog != null && messageDialog.isShowing()) {
                messageDialog.dismiss();
                messageDialog = null;
            }
            AlertDialog.Builder builder = new AlertDialog.Builder(this);

            // A negative button is always added. Without custom text it is a plain dismiss button
            // with no handler.
            if (dialogDescriptor.getNegativeButtonText() != null) {
                builder.setNegativeButton(dialogDescriptor.getNegativeButtonText(), (dialog, which) -> dialogDescriptor.getNegativeButtonClickRunnable().run());
            } else {
                builder.setNegativeButton(R.string.dialog_button_dismiss, null);
            }
            if (dialogDescriptor.getNeutralButtonText() != null) {
                // The click runnables are assumed non-null. Descriptors from
                // DialogDescriptor.Builder replace a null runnable with a no-op.
                builder.setNeutralButton(dialogDescriptor.getNeutralButtonText(), (dialog, which) -> dialogDescriptor.getNeutralButtonClickRunnable().run());
            }
            if (dialogDescriptor.getPositiveButtonText() != null) {
                builder.setPositiveButton(dialogDescriptor.getPositiveButtonText(), (dialog, which) -> dialogDescriptor.getPositveButtonClickRunnable().run());
            }
            builder.setCancelable(dialogDescriptor.isCancelable());
            if (dialogDescriptor.getMessage() != null) {
                builder.setMessage(dialogDescriptor.getMessage());
            }
            if (dialogDescriptor.getTitle() != null) {
                builder.setTitle(dialogDescriptor.getTitle());
            }

            messageDialog = builder.create();
            // A finishing activity skips show(), but the dialog is still kept in messageDialog.
            if (!isFinishing()) {
                messageDialog.show();
            } else {
                Timber.w("::Activity finishing ignoring dialog show::");
            }
        } else {
            if (messageDialog != null && messageDialog.isShowing()) {
                messageDialog.dismiss();
                messageDialog = null;
            }
        }


    }

    /**
     * A null buttonText gives a dialog with only the dismiss button.
     */
    private void showDialog(boolean show, @Nullable String message, String buttonText, Runnable buttonClickHandler, @Nullable String title, boolean cancellable) {

        Timber.v("::showDialog:: " +
                "show = [" + show + "], " +
                "message = [" + message + "], " +
                "buttonText = [" + buttonText + "], " +
                "buttonClickHandler = [" + buttonClickHandler + "], " +
                "title = [" + title + "], " +
                "cancellable = [" + cancellable + "]");
        DialogDescriptor.Builder builder = new DialogDescriptor.Builder();
        builder.withTitle(title)
                .withMessage(message)
                .withCancelable(cancellable)
                .withPositiveButtonText(buttonText)
                .withPositveButtonClickRunnable(buttonClickHandler);
        showDialogInternal(builder.build(), show);
    }


    /**
     * Dismisses showing dialogs so their windows are not left attached to a destroyed activity.
     */
    @Override
    protected void onDestroy() {
        super.onDestroy();
        if (progressDialog != null && progressDialog.isShowing())
            progressDialog.dismiss();
        if (messageDialog != null && messageDialog.isShowing())
            messageDialog.dismiss();
    }

    @Override
    protected void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

    }

    @Override
    protected void onStart() {
        super.onStart();
        // A new subscription is taken on every onStart and released in onStop. Events posted while
        // stopped are not delivered.
        lostConnectivitySubscription = LostInternetEvent.getInstance()
                .receive()
                .subscribe(lostConnection -> {
                    Timber.w("we lost connectivity. %s", this);
                    handleInternetDisconnection();
                });
    }

    /**
     * Empty hook that subclasses override to react to a lost connection.
     */
    protected void handleInternetDisconnection() {

    }

    @Override
    protected void onStop() {
        super.onStop();
        if (lostConnectivitySubscription != null && !lostConnectivitySubscription.isUnsubscribed()) {
            lostConnectivitySubscription.unsubscribe();
            lostConnectivitySubscription = null;
        }
    }

    /**
     * INVISIBLE keeps each view's layout space. Use remove() to free it.
     */
    protected void hide(View... views) {
        for (View view : views) {
            view.setVisibility(View.INVISIBLE);
        }
    }

    protected void show(View... views) {
        for (View view : views) {
            view.setVisibility(View.VISIBLE);
        }
    }

    protected void remove(View... views) {
        for (View view : views) {
            view.setVisibility(View.GONE);
        }
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {

        boolean result = true;
        Timber.v("::onOptionsItemSelected::");

        // The home/up item is always consumed. The activity finishes unless onHomeUpPressed
        // returns true.
        if (item.getItemId() == android.R.id.home) {
            Timber.v("::onOptionsItemSelected:: home button");
            if (!onHomeUpPressed()) {
                finish();
            }
        } else {
            result = super.onOptionsItemSelected(item);
        }

        return result;
    }

    /**
     * Return true to handle up navigation yourself and keep the activity open.
     */
    protected boolean onHomeUpPressed() {
        return false;
    }
}
