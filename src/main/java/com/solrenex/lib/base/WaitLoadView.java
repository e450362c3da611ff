package com.solrenex.lib.base;

/**
 * A view that can deal with loading status
 */
public interface WaitLoadView extends ContextWrapperView {
    /**
     * Show a progress indicator
     *
     * @param message     Message to show
     * @param cancellable Is it cancellable
     */
    void showProgress(String message, boolean cancellable);

    void dismissProgress();

    void setError(String message);

    /**
     * Receives a WaitLoadView rather than acting only on itself.
     */
    void setNetworkError(WaitLoadView view);
}
