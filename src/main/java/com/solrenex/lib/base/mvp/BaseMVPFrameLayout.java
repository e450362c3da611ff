package com.solrenex.lib.base.mvp;

import android.content.Context;
import android.os.Parcelable;
import android.util.AttributeSet;

import com.solrenex.lib.base.BaseFrameLayout;
import com.solrenex.lib.base.ContextWrapperView;

import rx.subscriptions.CompositeSubscription;

/**
 * FrameLayout with its own {@link #presenter} attached to it as a {@link ContextWrapperView}.
 * The presenter is bound when the window becomes visible and unbound when it becomes gone,
 * with {@link #onAttached()} and {@link #onDetached()} called around that.
 */
public abstract class BaseMVPFrameLayout<P extends BasePresenter> extends BaseFrameLayout implements ContextWrapperView {

    public BaseMVPFrameLayout(Context context) {
        super(context);
        init(context, null);
    }

    public BaseMVPFrameLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
        init(context, attrs);
    }

    private void init(Context context, AttributeSet attrs) {

    }

    protected P presenter;
    protected CompositeSubscription compositeSubscription = new CompositeSubscription();

    @Override
    protected void onRestoreInstanceState(Parcelable state) {
        super.onRestoreInstanceState(state);
        // In the layout editor preview no presenter is restored, created or bound.
        if (!isInEditMode())
            presenter = PresenterManager.getInstance().restorePresenter(state);
    }

    @Override
    protected Parcelable onSaveInstanceState() {
        Parcelable parcelable = super.onSaveInstanceState();
        // The presenter's cache id is written into the state returned by super, so
        // onRestoreInstanceState can look it up again.
        PresenterManager.getInstance().savePresenter(presenter, parcelable);
        return parcelable;
    }

    protected abstract P getPresenter();

    @Override
    protected void onWindowVisibilityChanged(int visibility) {
        super.onWindowVisibilityChanged(visibility);
        if (!isInEditMode())
            switch (visibility) {
                case VISIBLE:
                    // A presenter that was restored or set through setPresenter is reused.
                    // getPresenter() is called only when there is none.
                    if (presenter == null)
                        presenter = getPresenter();
                    // onAttached runs before bindView, and on GONE onDetached runs before
                    // unbindView.
                    onAttached();
                    presenter.bindView(this);
                    break;
                // INVISIBLE neither binds nor unbinds, so the presenter stays bound.
                case GONE:
                    // A presenter that was never bound, or none at all, has nothing to unbind.
                    if (presenter == null || presenter.sub == null)
                        break;
                    onDetached();
                    presenter.unbindView();
                    // clear() keeps the holder usable for the subscriptions of the next VISIBLE.
                    compositeSubscription.clear();
                    break;
            }
    }

    /**
     * Sets the presenter to be bound instead of creating one with {@link #getPresenter()}
     *
     * @param presenter
     */
    public void setPresenter(P presenter) {
        this.presenter = presenter;
    }

    /**
     * Called when this FrameLayout becomes visible,
     * pseudo onCreate/onStart of activity
     */
    public void onAttached() {

    }

    /**
     * Called when this FrameLayout becomes gone,
     * pseudo onStop of activity
     */
    public void onDetached() {

    }
}
