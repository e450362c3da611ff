package com.solrenex.lib.base.mvp;

import android.support.annotation.Nullable;

import com.solrenex.lib.base.BaseApp;
import com.solrenex.lib.base.ContextWrapperView;
import com.solrenex.lib.base.LostInternetEvent;
import com.solrenex.lib.rest.RetrofitException;

import java.lang.ref.WeakReference;
import java.lang.reflect.ParameterizedType;
import java.net.UnknownHostException;

import rx.subscriptions.CompositeSubscription;

import timber.log.Timber;

/**
 * The presenter holds its view weakly, so a presenter kept in the PresenterManager cache does not
 * keep a destroyed view alive.
 */
public abstract class BasePresenter<V extends ContextWrapperView> implements IPresenter<V> {
    private static final String LOG_TAG = BasePresenter.class.getSimpleName();

    WeakReference<V> viewRef;
    protected CompositeSubscription sub;

    /**
     * Keeps a weak reference to the view and creates a new subscription holder
     *
     * @param view
     */
    @Override
    public void bindView(V view) {
        viewRef = new WeakReference<V>(view);
        // Each bind gets a new holder, because unbindView unsubscribes the old one and sets it to
        // null.
        sub = new CompositeSubscription();
    }

    @Override
    public void unbindView() {
        if (viewRef != null) {
            viewRef.clear();
            viewRef = null;
        }
        // This must come after bindView, because sub is null until then and again after each
        // unbind.
        sub.unsubscribe();
        sub = null;
    }

    /**
     * Use if you want to logically execute call after bindView, for example
     * because you need to set error on view in threading scenery, which
     * called almost instantly and maybe at that time view is not yet binded.
     * When no view is bound, a no-op implementation of the view interface is returned.
     *
     * @return {@link V view} interface with it's methods for view
     */
    protected V view() {
        V v;
        if (viewRef != null && viewRef.get() != null) {
            v = viewRef.get();
        } else {
            // This reads the first type argument of the direct superclass. It therefore works only
            // when the concrete presenter extends BasePresenter directly with a concrete view
            // type.
            Class<V> cls = (Class<V>) ((ParameterizedType) this.getClass().getGenericSuperclass())
                    .getActualTypeArguments()[0];
            v = NoOp.of(cls);
        }
        return v;
    }

    public void handleError(final Throwable throwable) {
        Timber.w("::handleError:: throwable = [" + throwable.getMessage() + "]");
        if (throwable instanceof RetrofitException
                && ((RetrofitException) throwable).getKind() == RetrofitException.Kind.NETWORK) {
            // Network failures are only posted as a lost-internet event and never reach showError.
            LostInternetEvent.getInstance().post(true);
        } else if (isHandledException(throwable)) {
            Timber.v("::handleError:: Handled exception.");
            // Handled errors print a stack trace in debug mode and are logged in release. In both
            // cases they are then shown with their message.
            if (BaseApp.getBaseApp().isInDebugMode())
                throwable.printStackTrace();
            else
                Timber.e(throwable.getMessage(), throwable);
            showError(throwable.getMessage(), throwable);
        } else {
            Timber.v("::handleError:: Non Handled exception letting app crash.");
            if (BaseApp.getBaseApp().isInDebugMode()) {
                final Thread thread = Thread.currentThread();
                // In debug mode the error goes to the thread's uncaught exception handler. If that
                // handler returns, showError still runs.
                thread.getUncaughtExceptionHandler().uncaughtException(thread, throwable);
            } else {
                Timber.e(throwable.getMessage(), throwable);
            }
            // no message for non handled exceptions
            showError(null, throwable);
        }
    }

    /**
     * Shows an error on the view, subclasses have to override it
     *
     * @param message   can be null
     * @param throwable the error
     */
    protected void showError(@Nullable String message, Throwable throwable) {
        Timber.w("::showError:: You have to override this method.");
    }

    /**
     * Defines wether is handled exception or not
     *
     * @param throwable
     * @return
     */
    private boolean isHandledException(Throwable throwable) {
        return (throwable instanceof RetrofitException) || (throwable instanceof UnknownHostException);
    }
}
