/*
 * Keeps one LauncherProvider for the whole process and builds a new one whenever
 * DCloudApplication.self() returns a different context from the one the current helper was made
 * with.
 */
package com.android.launcher3;

import android.content.Context;

import io.dcloud.application.DCloudApplication;

/**
 * The home screen's state shared by the process: its database.
 */
public class LauncherAppState {
    private static LauncherProvider sProvider;

    /** The database of the running application. */
    public static synchronized LauncherProvider getLauncherProvider() {
        Context context = DCloudApplication.self();
        // The context check compares by identity, so any new application context drops the cached
        // helper. Because the method is synchronized, two threads can't each build their own
        // helper.
        if (sProvider == null || sProvider.context != context) {
            sProvider = new LauncherProvider(context);
        }
        return sProvider;
    }
}
