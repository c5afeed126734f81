// Stand-in for the maker's runtime library (io.dcloud.common.adapter.util.UEH): the app's uncaught-exception handler.
package io.dcloud.common.adapter.util;

import android.content.Context;

public class UEH implements Thread.UncaughtExceptionHandler {
	private static final String TAG = "UEH";
	private final Thread.UncaughtExceptionHandler mPrevious;
	private final Context mContext;

	private UEH(Context context, Thread.UncaughtExceptionHandler previous) {
		mContext = context;
		mPrevious = previous;
	}

	/** Installs a handler that logs the crash and hands it on to the handler it replaces. */
	public static void catchUncaughtException(Context context) {
		Thread.UncaughtExceptionHandler current = Thread.getDefaultUncaughtExceptionHandler();
		if (current instanceof UEH) return;
		Thread.setDefaultUncaughtExceptionHandler(new UEH(context, current));
	}

	@Override
	public void uncaughtException(Thread t, Throwable e) {
		Logger.e(TAG, "uncaught in " + t.getName() + " (" + mContext.getPackageName() + "): " + android.util.Log.getStackTraceString(e));
		if (mPrevious != null) mPrevious.uncaughtException(t, e);
	}
}
