/*
 * Checks the MVP base classes with a Presenter that records error messages and reports whether a
 * view is bound. An activity, a FrameLayout and a DialogFragment each create such a presenter.
 * Activity tests build through build(), which records each controller so stopScreens can pause,
 * stop and destroy it after the test; a test that destroys a controller itself removes it from
 * that list. Binding follows the lifecycle: activities bind at start or at create depending on
 * their priority, frames bind while their window is visible, and presenters survive recreation and
 * saved state until they expire.
 */
package com.solrenex.lib.base.mvp;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.os.Bundle;
import android.os.Looper;
import android.os.Parcelable;
import android.util.SparseArray;
import android.view.View;

import com.solrenex.lib.R;
import com.solrenex.lib.base.OnlineView;
import com.solrenex.lib.base.WaitLoadView;
import com.solrenex.lib.rest.RetrofitException;

import java.io.IOException;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowSystemClock;

import rx.Observable;
import rx.Subscription;

@RunWith(RobolectricTestRunner.class)
public class MvpTest {
    static class Presenter extends BasePresenter<WaitLoadView> {
        final List<String> errors = new ArrayList<>();

        /**
         * Treats a non-null viewRef, inherited from BasePresenter, as a bound view.
         */
        boolean bound() {
            return viewRef != null;
        }

        /**
         * Records the message handleError passes on, so tests can read it instead of seeing it
         * shown.
         */
        @Override
        protected void showError(String message, Throwable throwable) {
            errors.add(message);
        }
    }

    public static class Screen extends BaseMVPActivity<Presenter> {
        @Override
        protected void extractExtras(Bundle extras) {
        }

        /**
         * Always returns a new presenter; the tests show that the base class sometimes keeps an
         * earlier one instead.
         */
        @Override
        protected Presenter getPresenter() {
            return new Presenter();
        }
    }

    public static class BoundOnCreateScreen extends Screen {
        @Override
        public ViewBindPriority getViewBindPriority() {
            return ViewBindPriority.ON_CREATE;
        }
    }

    /**
     * Implementing OnlineView is the only difference, and it is what makes dismissing a network
     * error finish the screen.
     */
    public static class OnlineScreen extends Screen implements OnlineView {
    }

    public static class Panel extends BaseMVPFrameLayout<Presenter> {
        public Panel(android.content.Context context) {
            super(context);
            // Android saves and restores a view's state only when the view has an id, and the
            // saved-state test relies on that.
            setId(R.id.btn_retry);
        }

        @Override
        protected Presenter getPresenter() {
            return new Presenter();
        }
    }

    public static class Choice extends BaseMVPDialogFragment<Presenter> {
        @Override
        protected Presenter getPresenter() {
            return new Presenter();
        }
    }

    /**
     * Controllers built by this test, to be ended in stopScreens.
     */
    private final List<ActivityController<?>> started = new ArrayList<>();

    private <A extends Screen> ActivityController<A> build(Class<A> screen) {
        ActivityController<A> controller = Robolectric.buildActivity(screen);
        started.add(controller);
        return controller;
    }

    @After
    public void stopScreens() {
        for (ActivityController<?> controller : started) {
            controller.pause().stop().destroy();
        }
    }

    @Test
    public void presenterIsBoundAtTheScreensPriority() {
        // At the default priority, create alone leaves the presenter unbound; it binds at start
        // and unbinds at stop.
        ActivityController<Screen> onStart = build(Screen.class).create().postCreate(null);
        assertFalse(onStart.get().presenter.bound());
        onStart.start();
        assertTrue(onStart.get().presenter.bound());
        onStart.stop();
        assertFalse(onStart.get().presenter.bound());

        ActivityController<BoundOnCreateScreen> onCreate = build(BoundOnCreateScreen.class).create().postCreate(null);
        assertTrue(onCreate.get().presenter.bound());
        // With ON_CREATE priority, the presenter stays bound through pause and stop and is unbound
        // only when the activity is destroyed.
        onCreate.start().resume().pause().stop();
        assertTrue(onCreate.get().presenter.bound());
        Presenter presenter = onCreate.get().presenter;
        onCreate.destroy();
        // This controller is already destroyed, so it leaves the list that stopScreens ends.
        started.remove(onCreate);
        assertFalse(presenter.bound());
    }

    @Test
    public void presenterOutlivesRecreationUntilItExpires() {
        ActivityController<Screen> controller = build(Screen.class).setup();
        Presenter presenter = controller.get().presenter;
        // Recreation must hand the same presenter to the new activity and mark it as restored.
        controller.recreate();
        assertSame(presenter, controller.get().presenter);
        assertTrue(controller.get().isPresenterRestored);

        Bundle state = new Bundle();
        controller.saveInstanceState(state);
        // After 31 seconds the kept presenter no longer comes back, so an activity restored from
        // the saved state gets a new one.
        ShadowSystemClock.advanceBy(Duration.ofSeconds(31));
        assertNotSame(controller.get().presenter, build(Screen.class).setup(state).get().presenter);
    }

    @Test
    public void unboundPresenterHasANoOpView() {
        Presenter presenter = new Presenter();
        // Before binding, view() returns a no-op view whose context is null and whose calls do
        // nothing; after setup the screen itself is the view.
        assertNull(presenter.view().getContext());
        presenter.view().showProgress("Loading", true);
        Screen screen = build(Screen.class).setup().get();
        assertSame(screen, screen.presenter.view());
    }

    @Test
    public void networkErrorShowsTheDialogWhoseDismissFinishesOnlyOnlineScreens() {
        // Runs once for a plain screen and once for an OnlineView screen; only the second must
        // finish when the dialog is dismissed.
        for (Class<? extends Screen> type : new Class[]{Screen.class, OnlineScreen.class}) {
            Screen screen = build(type).setup().get();
            screen.presenter.handleError(RetrofitException.networkError(new IOException("offline")));
            AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
            assertEquals(screen.getString(R.string.network_error), shadowOf(dialog).getMessage());
            dialog.getButton(Dialog.BUTTON_NEGATIVE).performClick();
            shadowOf(Looper.getMainLooper()).idle();
            assertEquals(type == OnlineScreen.class, screen.isFinishing());
            // Network errors go to the dialog and never to showError.
            assertTrue(screen.presenter.errors.isEmpty());
        }
    }

    @Test
    public void otherErrorsAreShownWithTheirMessageWhenHandled() {
        Presenter presenter = build(Screen.class).setup().get().presenter;
        presenter.handleError(RetrofitException.unexpectedError(new IllegalStateException("bad json")));
        presenter.handleError(new IllegalArgumentException("bug"));
        // An unexpected RetrofitException passes on its cause's message, while any other Throwable
        // reaches showError with a null message.
        assertEquals("[bad json, null]", presenter.errors.toString());
    }

    @Test
    public void framePresenterIsBoundWhileVisibleAndKeptAcrossSavedState() {
        Screen screen = build(Screen.class).setup().get();
        Panel panel = new Panel(screen);
        // Window visibility is dispatched directly, so the panel binds and unbinds without being
        // attached to the activity.
        panel.dispatchWindowVisibilityChanged(View.VISIBLE);
        assertTrue(panel.presenter.bound());
        panel.dispatchWindowVisibilityChanged(View.GONE);
        assertFalse(panel.presenter.bound());

        SparseArray<Parcelable> state = new SparseArray<>();
        // The saved hierarchy state holds enough for a new panel, once restored and visible, to
        // get the same presenter back and bind it.
        panel.saveHierarchyState(state);
        Panel restored = new Panel(screen);
        restored.restoreHierarchyState(state);
        restored.dispatchWindowVisibilityChanged(View.VISIBLE);
        assertSame(panel.presenter, restored.presenter);
        assertTrue(restored.presenter.bound());
    }

    @Test
    public void frameGoneBeforeItWasBoundIsHarmlessAndWorksAgainOnceVisible() {
        Screen screen = build(Screen.class).setup().get();
        Panel panel = new Panel(screen);
        // Going GONE before any binding, and again right after setPresenter, must not throw.
        panel.dispatchWindowVisibilityChanged(View.GONE);
        panel.setPresenter(new Presenter());
        panel.dispatchWindowVisibilityChanged(View.GONE);

        panel.dispatchWindowVisibilityChanged(View.VISIBLE);
        panel.dispatchWindowVisibilityChanged(View.GONE);
        panel.dispatchWindowVisibilityChanged(View.VISIBLE);
        // An unsubscribed CompositeSubscription unsubscribes anything added to it later, so this
        // proves that becoming visible again leaves the panel with a live subscription.
        Subscription work = Observable.never().subscribe();
        panel.compositeSubscription.add(work);
        assertFalse(work.isUnsubscribed());
    }

    @Test
    public void dialogFragmentHasSkipAndContinueAndPassesProgressAndErrorsToItsHost() {
        Screen host = build(Screen.class).setup().get();
        List<String> clicked = new ArrayList<>();
        Choice choice = new Choice();
        // The negative button is shown only when this flag is set before the fragment is shown.
        choice.showNegativeButton = true;
        choice.setNegativeActionButtonClickListener(view -> clicked.add("skip"));
        choice.setPositiveActionButtonClickListener(view -> clicked.add("continue"));
        choice.show(host.getSupportFragmentManager(), "choice");
        // show commits the fragment asynchronously; idling runs the transaction and creates the
        // fragment's view and buttons.
        shadowOf(Looper.getMainLooper()).idle();

        assertTrue(choice.presenter.bound());
        assertEquals(host.getString(R.string.action_skip), choice.negativeActionButton.getText());
        assertEquals(host.getString(R.string.action_continue), choice.positiveActionButton.getText());
        choice.negativeActionButton.performClick();
        choice.positiveActionButton.performClick();
        assertEquals("[skip, continue]", clicked.toString());

        // The fragment must pass progress and errors on to its host activity's dialogs.
        choice.showProgress("Sending", false);
        assertTrue(ShadowAlertDialog.getLatestDialog() instanceof ProgressDialog && ShadowAlertDialog.getLatestDialog().isShowing());
        choice.setError("Refused");
        assertEquals("Refused", shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage());
    }
}
