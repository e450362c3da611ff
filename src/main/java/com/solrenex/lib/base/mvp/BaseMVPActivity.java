package com.solrenex.lib.base.mvp;

import android.content.Context;
import android.os.Bundle;
import android.support.annotation.Nullable;

import com.solrenex.lib.R;
import com.solrenex.lib.base.BaseActivity;
import com.solrenex.lib.base.DialogDescriptor;
import com.solrenex.lib.base.OnlineView;
import com.solrenex.lib.base.WaitLoadView;

import rx.subscriptions.CompositeSubscription;

import timber.log.Timber;

/**
 * Base activity that keeps its Presenter across re-creation (e. g. screen rotation).
 * <p>
 * The presenter is stored by {@link PresenterManager} in {@link #onSaveInstanceState(Bundle)}
 * and restored in {@link #onCreate(Bundle)}.
 * A time expiring LRU cache is used, with a default expiration time of 30 seconds.
 * If the activity is not able to get its Presenter back in this time, a new one is created.
 * </p>
 * <p>
 * Check current activity {@link ViewBindPriority} and use it to control Presenter's "View"
 * {@link IPresenter#bindView(ContextWrapperView)} can be binded both in onCreate or onStart
 * </p>
 */
public abstract class BaseMVPActivity<P extends BasePresenter> extends BaseActivity implements WaitLoadView {
    private static final String LOG_TAG = BaseMVPActivity.class.getSimpleName();

    /**
     * Lifecycle stage at which the view is bound to the {@link BasePresenter}
     */
    public enum ViewBindPriority {
        ON_CREATE, ON_START
    }

    /**
     * In what priority to bind Presenter {@link IPresenter#bindView(ContextWrapperView)}
     */
    private ViewBindPriority viewBindPriority = ViewBindPriority.ON_START;

    /**
     * Determine if presenter restored from cache
     */
    protected boolean isPresenterRestored = false;

    protected P presenter;
    protected CompositeSubscription sub;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // extras come from the intent on a first onCreate, otherwise from the saved state
        extractExtras(savedInstanceState != null ? savedInstanceState : getIntent().getExtras());
        // Extras are extracted before super.onCreate, so they are already set when the base
        // activity's own onCreate runs.
        super.onCreate(savedInstanceState);
        // This is null on first creation, when the saved state holds no presenter id, or when the
        // cached entry expired or was evicted. In all of those cases a new presenter comes from
        // getPresenter().
        presenter = PresenterManager.getInstance().restorePresenter(savedInstanceState);
        if (presenter == null) {
            presenter = getPresenter();
            isPresenterRestored = false;
        } else {
            isPresenterRestored = true;
        }
        Timber.v("::onCreate:: isPresenterRestored: %s", isPresenterRestored);
    }

    @Override
    protected void onPostCreate(@Nullable Bundle savedInstanceState) {
        super.onPostCreate(savedInstanceState);
        // If explicitly asked then attach the Presenter before the Activity is started
        if (getViewBindPriority() == ViewBindPriority.ON_CREATE) {
            initPresenter();
        }
    }

    /**
     * Use this method to obtain current Activity {@link com.solrenex.lib.base.mvp.BaseMVPActivity.ViewBindPriority}.
     * It tells on which lifecycle callback {@link IPresenter#bindView(ContextWrapperView)} is called.
     *
     * @return Activity {@link ViewBindPriority}. By default activities
     * bind presenter on {@link ViewBindPriority#ON_START}
     */
    public ViewBindPriority getViewBindPriority() {
        return viewBindPriority;
    }

    @Override
    protected void onStart() {
        super.onStart();
        if (getViewBindPriority() == ViewBindPriority.ON_START) {
            initPresenter();
        }
    }

    /**
     * A fresh holder is needed on every bind, because deInitPresenter unsubscribes the previous
     * one and sets it to null.
     */
    private void initPresenter() {
        sub = new CompositeSubscription();
        presenter.bindView(this);
    }

    @Override
    protected void onStop() {
        super.onStop();
        // Binding and unbinding are paired by priority: ON_START binds in onStart and unbinds in
        // onStop, while ON_CREATE binds in onPostCreate and unbinds in onDestroy.
        if (getViewBindPriority() == ViewBindPriority.ON_START) {
            deInitPresenter();
        }
    }

    private void deInitPresenter() {
        presenter.unbindView();
        // Until the next initPresenter, sub stays null.
        sub.unsubscribe();
        sub = null;
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        if (getViewBindPriority() == ViewBindPriority.ON_CREATE) {
            deInitPresenter();
        }
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        // Every save caches the presenter under a new id and writes that id into outState for
        // onCreate to read back.
        PresenterManager.getInstance().savePresenter(presenter, outState);
    }

    /**
     * Method for extracting extras from {@link android.content.Intent}
     *
     * @param extras intent extras on a first creation, otherwise the saved instance state
     */
    protected abstract void extractExtras(Bundle extras);

    protected abstract P getPresenter();

    /**
     * This context method is used by presenter, to interact with view,
     * for example to call {@link android.app.Activity} {@code Activity#runOnUiThread(Runnable)}
     * like this {@code ((Activity) getContext()).runOnUiThread(Runnable)}.
     *
     * @return {@link Context}
     */
    @Override
    public Context getContext() {
        // code logic should ensure that activity is valid and active before calling this method
        return this;
    }

    @Override
    public void setError(String message) {
        Timber.v("::setError:: message = [" + message + "]");
        showDialog(message);
    }

    @Override
    protected void handleInternetDisconnection() {
        // The activity passes itself as the view, so the dismiss button finishes it only if this
        // activity is an OnlineView.
        setNetworkError(this);
    }

    @Override
    public void setNetworkError(WaitLoadView view) {
        Timber.v("::setNetworkError:: is online view: %s", view instanceof OnlineView);
        // show dialog with error
        DialogDescriptor.Builder builder = new DialogDescriptor.Builder();
        builder.withMessage(getString(R.string.network_error));
        builder.withNegativeButtonText(getString(R.string.dialog_button_dismiss));
        if (view instanceof OnlineView) {
            // For an OnlineView, dismissing the network error also finishes the activity. For
            // other views the dismiss button only closes the dialog.
            builder.withNegativeButtonClickRunnable(this::finish);
        }
        DialogDescriptor descriptor = builder.build();
        showDialog(descriptor);

    }
}
