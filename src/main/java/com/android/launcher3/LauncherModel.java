package com.android.launcher3;

import android.os.Handler;
import android.os.HandlerThread;

/**
 * The launcher's data; its work runs on one background thread.
 */
public class LauncherModel {
    private static final HandlerThread sWorkerThread = new HandlerThread("launcher-loader");
    private static final Handler sWorker;

    static {
        sWorkerThread.start();
        sWorker = new Handler(sWorkerThread.getLooper());
    }

    /** The handler of the launcher's background thread. */
    public static Handler getWorkerHandler() {
        return sWorker;
    }
}
