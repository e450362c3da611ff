package com.solrenex.lib.base.mvp;

import android.app.Dialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.v4.app.DialogFragment;
import android.support.v7.app.AlertDialog;
import android.view.View;
import android.widget.Button;

import com.solrenex.lib.R;
import com.solrenex.lib.base.ContextWrapperView;
import com.solrenex.lib.base.WaitLoadView;

import timber.log.Timber;

/**
 * Base MVP dialog fragment which keeps its presenter across configuration changes
 * and binds it in {@link #onStart()} / unbinds it in {@link #onStop()}
 * via {@link IPresenter#bindView(ContextWrapperView)} and {@link IPresenter#unbindView()}.
 * Progress and error calls are forwarded to the hosting {@link WaitLoadView}.
 */
public abstract class BaseMVPDialogFragment<P extends BasePresenter> extends DialogFragment implements WaitLoadView {
    private static final String LOG_TAG = BaseMVPDialogFragment.class.getSimpleName();

    /**
     * Dismiss interface
     */
    public interface DismissListener {
        void onDismiss(ContextWrapperView contextWrapperView);
    }

    protected DismissListener dismissListener;
    protected P presenter;

    protected Button positiveActionButton;
    protected Button negativeActionButton;
    private View.OnClickListener negClickListener;
    private View.OnClickListener posClickLisetner;
    protected AlertDialog dialog;

    /**
     * Set user implemented listener on positive button
     *
     * @param listener
     */
    protected void setPositiveActionButtonClickListener(View.OnClickListener listener) {
        posClickLisetner = listener;
    }

    /**
     * Controls whether the negative button is shown,
     * by default it's not shown
     */
    protected boolean showNegativeButton = false;

    /**
     * Controls whether the positive button is shown,
     * by default it's shown
     */
    protected boolean showPositiveButton = true;

    /**
     * Set user implemented listener on negative button
     *
     * @param listener
     */
    public void setNegativeActionButtonClickListener(View.OnClickListener listener) {
        this.negClickListener = listener;
    }

    /**
     * Implemented to notify user of any results
     *
     * @param dismissListener
     */
    public void setDismissListener(DismissListener dismissListener) {
        this.dismissListener = dismissListener;
    }

    protected abstract P getPresenter();

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The presenter is taken from the cache when one was saved and has not expired. Otherwise
        // getPresenter() creates a new one.
        presenter = PresenterManager.getInstance().restorePresenter(savedInstanceState);
        if (presenter == null) presenter = getPresenter();
        // do not cancel dialog, if you d'like to cancel it use setDismissListener instead
        setCancelable(false);
    }

    /**
     * Builds your specific alert dialog, for example
     * <code>
     *     AlertDialog.Builder builder = new AlertDialog.Builder(getContext());
     *         builder.setTitle(R.string.clear_data_request_title)
     *                 .setView(dialogLayout)
     *                 .setCancelable(true)
     *                 .setPositiveButton(R.string.cancel, (dialog, which) -> {
     *                 });
     * </code>
     * Then simply for example add your view just like this method below.
     * Let's imagine dialogLayout view (change it to your view)
     * <br/>
     * <code>
     * @Bind(R.id.text) protected TextView text;
     * @Bind(R.id.pic) protected ImageView pic;
     * <p/>
     * @Override protected void dispatchBuild(AlertDialog.Builder builder) {
     * dialogLayout = LayoutInflater.from(builder.getContext()).inflate(R.layout.dialog_clear_request, null, false);
     * ButterKnife.bind(BaseAlertDialogFragment.this, dialogLayout);
     * }
     * </code>
     *
     * @param builder {@link AlertDialog.Builder}
     */
    public void dispatchBuild(AlertDialog.Builder builder) {
    }

    @NonNull
    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        // the real click listeners are set on the buttons in onStart
        DialogInterface.OnClickListener empty = (dialogInterface, i) -> {
        };
        // The buttons are added here with empty listeners only so that they exist. Their real
        // click handling is attached in onStart.
        AlertDialog.Builder builder = new AlertDialog.Builder(getContext());
        Timber.v("::onCreateDialog:: show positive button: %s negative: %s", showPositiveButton, showNegativeButton);
        if (showNegativeButton)
            builder.setNegativeButton(R.string.action_skip, empty);
        if (showPositiveButton)
            builder.setPositiveButton(R.string.action_continue, empty);
        // This runs after the default buttons are added, so a subclass can replace their text or
        // add a custom view.
        dispatchBuild(builder);
        dialog = builder.create();
        // Subclasses get the created dialog here before it is returned and shown.
        dispatchDialog(dialog);
        return dialog;
    }

    protected void dispatchDialog(AlertDialog dialog) {

    }

    @Override
    public void onStart() {
        super.onStart();
        AlertDialog alertDialog = (AlertDialog) getDialog();
        if (alertDialog != null) {
            // You add click listener to button
            // here because otherwise even if you
            // call dialog.dismiss() it won't dismiss
            // and you will have to implement a
            // separate workaround.
            // Note that BUTTON_POSTIVE is a constant
            // with value -1.
            positiveActionButton = alertDialog.getButton(Dialog.BUTTON_POSITIVE);
            negativeActionButton = alertDialog.getButton(Dialog.BUTTON_NEGATIVE);
            // A listener left unset means setting null, so clicking that button neither runs
            // anything nor dismisses the dialog.
            positiveActionButton.setOnClickListener(posClickLisetner);
            negativeActionButton.setOnClickListener(negClickListener);
        }
        // The presenter is bound only after the button listeners are in place.
        presenter.bindView(this);
    }

    @Override
    public void onStop() {
        super.onStop();
        // This is paired with the bind in onStart.
        presenter.unbindView();
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        Timber.v("::onSaveInstanceState::");
        super.onSaveInstanceState(outState);
        PresenterManager.getInstance().savePresenter(presenter, outState);
    }

    /**
     * Progress and error calls go to the host context, which must implement WaitLoadView, for
     * example a BaseMVPActivity.
     */
    @Override
    public void showProgress(String message, boolean cancelable) {
        ((WaitLoadView) getContext()).showProgress(message, cancelable);
    }

    @Override
    public void dismissProgress() {
        ((WaitLoadView) getContext()).dismissProgress();
    }

    @Override
    public void setError(String message) {
        Timber.v("::setError:: %s", message);
        ((WaitLoadView) getContext()).setError(message);
    }

    @Override
    public void setNetworkError(WaitLoadView view) {
        // The fragment passes itself instead of the given view, so the host decides whether to
        // finish by checking whether this fragment is an OnlineView.
        Timber.v("::setNetworkError::");
        ((WaitLoadView) getContext()).setNetworkError(BaseMVPDialogFragment.this);
    }
}
