package com.solrenex.lib.base.mvp;

import com.solrenex.lib.base.ContextWrapperView;

/**
 * Each bindView is followed by exactly one unbindView before the next bindView.
 */
public interface IPresenter<V extends ContextWrapperView> {

    /**
     * Binds the view, e.g. {@link BaseMVPActivity} calls this method in onStart or onPostCreate
     */
    void bindView(V view);

    /**
     * Unbinds the view, e.g. {@link BaseMVPActivity} calls this method in onStop or onDestroy
     */
    void unbindView();
}
