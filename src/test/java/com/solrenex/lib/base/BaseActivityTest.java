/*
 * Checks BaseActivity's dialog helpers on a bare subclass that has been set up to the resumed
 * state. Progress calls must reuse one ProgressDialog. Message dialogs must get a dismiss button
 * and an optional action, and dialogs built from a descriptor must run each button's runnable.
 * ShadowAlertDialog gives the latest dialog shown, and idling the main looper lets the handlers
 * that a button click posts run before the assertions.
 */
package com.solrenex.lib.base;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.os.Looper;
import android.view.View;

import com.solrenex.lib.R;

import java.util.ArrayList;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;

@RunWith(RobolectricTestRunner.class)
public class BaseActivityTest {
    /**
     * A public static concrete subclass that Robolectric can build; it adds nothing to
     * BaseActivity.
     */
    public static class Screen extends BaseActivity {
    }

    /**
     * JUnit creates a new test instance for every method, so each test gets its own activity;
     * setup() takes it through create, start, postCreate, resume and visible.
     */
    private final Screen activity = Robolectric.buildActivity(Screen.class).setup().get();

    @Test
    public void oneProgressDialogShowsTheLoadingTextOrTheMessageUntilDismissed() {
        activity.showProgress();
        // showProgress with no text must use the loading string and stay cancelable.
        ProgressDialog progress = (ProgressDialog) ShadowAlertDialog.getLatestDialog();
        assertEquals(activity.getString(R.string.message_loading), shadowOf(progress).getMessage());
        assertTrue(shadowOf(progress).isCancelable());

        // The same instance must come back: the second call reuses the open dialog and changes
        // only its message and whether it can be cancelled.
        activity.showNonCancellableProgress("Saving");
        assertSame(progress, ShadowAlertDialog.getLatestDialog());
        assertEquals("Saving", shadowOf(progress).getMessage());
        assertFalse(shadowOf(progress).isCancelable());
        activity.dismissProgress();
        assertFalse(progress.isShowing());
    }

    @Test
    public void messageDialogsHaveADismissButtonAndTheirActionRunsItsRunnable() {
        List<String> clicked = new ArrayList<>();
        AlertDialog plain = (AlertDialog) activity.showDialog("Saved");
        // A plain message dialog shows only the dismiss text on its negative button; the positive
        // button exists but is GONE.
        assertEquals(activity.getString(R.string.dialog_button_dismiss), plain.getButton(Dialog.BUTTON_NEGATIVE).getText());
        assertEquals(View.GONE, plain.getButton(Dialog.BUTTON_POSITIVE).getVisibility());

        // Opening a second dialog must close the first, and the last argument becomes the title.
        AlertDialog action = (AlertDialog) activity.showDialog("Saved", "Open", () -> clicked.add("open"), "Done");
        assertFalse(plain.isShowing());
        assertEquals("Done", shadowOf(action).getTitle());
        action.getButton(Dialog.BUTTON_POSITIVE).performClick();
        // AlertDialog dispatches its click listener and the dismissal through a handler message,
        // so the looper must be idled before checking.
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("[open]", clicked.toString());
        assertFalse(action.isShowing());
    }

    @Test
    public void descriptorButtonsRunTheirRunnablesAndDismissDialogClosesIt() {
        List<String> clicked = new ArrayList<>();
        activity.showDialog(new DialogDescriptor.Builder().withMessage("Delete?")
                .withNegativeButtonText("No").withNegativeButtonClickRunnable(() -> clicked.add("no"))
                .withNeutralButtonText("Later").withNeutralButtonClickRunnable(() -> clicked.add("later"))
                .withPositiveButtonText("Yes").withPositveButtonClickRunnable(() -> clicked.add("yes")).build());
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        // A click dismisses the dialog, so it is shown again before each button is pressed. The
        // list order proves that each runnable ran once, for its own button.
        for (int button : new int[]{Dialog.BUTTON_NEGATIVE, Dialog.BUTTON_NEUTRAL, Dialog.BUTTON_POSITIVE}) {
            dialog.show();
            dialog.getButton(button).performClick();
            shadowOf(Looper.getMainLooper()).idle();
        }
        assertEquals("[no, later, yes]", clicked.toString());

        activity.showDialog("Saved");
        AlertDialog shown = ShadowAlertDialog.getLatestAlertDialog();
        // dismissDialog must close whichever dialog the activity showed last.
        activity.dismissDialog();
        assertFalse(shown.isShowing());
    }
}
