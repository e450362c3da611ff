/*
 * Wraps the FrameLayout's saved state in a Bundle under one key and unwraps it on restore, so a
 * subclass can call super.onSaveInstanceState(), add its own entries to the returned Bundle and
 * read them back before handing the state up.
 */
package com.solrenex.lib.base;

import android.content.Context;
import android.os.Bundle;
import android.os.Parcelable;
import android.util.AttributeSet;
import android.widget.FrameLayout;

/**
 * FrameLayout whose saved state is a {@link Bundle} carrying the FrameLayout's own state, so that
 * subclasses can add their own entries to it (e.g. the presenter id of PresenterManager).
 */
public class BaseFrameLayout extends FrameLayout {
    private static final String KEY_SUPER_STATE = "super_state";

    public BaseFrameLayout(Context context) {
        super(context);
    }

    public BaseFrameLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    @Override
    protected Parcelable onSaveInstanceState() {
        Bundle state = new Bundle();
        state.putParcelable(KEY_SUPER_STATE, super.onSaveInstanceState());
        return state;
    }

    @Override
    protected void onRestoreInstanceState(Parcelable state) {
        // Restore expects the Bundle built by onSaveInstanceState, and the FrameLayout only ever
        // sees its own state, taken back out under KEY_SUPER_STATE.
        super.onRestoreInstanceState(((Bundle) state).getParcelable(KEY_SUPER_STATE));
    }
}
