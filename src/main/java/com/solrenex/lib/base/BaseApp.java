/*
 * Stores the application in a static field during onCreate; getBaseApp returns null until that has
 * run.
 */
package com.solrenex.lib.base;

import android.app.Application;

public abstract class BaseApp extends Application {
    static BaseApp instance;

    @Override
    public void onCreate() {
        super.onCreate();
        instance = this;
    }

    public static BaseApp getBaseApp() {
        return instance;
    }

    public abstract boolean isInDebugMode();
}
