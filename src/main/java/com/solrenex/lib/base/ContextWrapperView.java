/*
 * Lets a view contract expose its Android Context to callers.
 */
package com.solrenex.lib.base;

import android.content.Context;

public interface ContextWrapperView {

    Context getContext();
}
