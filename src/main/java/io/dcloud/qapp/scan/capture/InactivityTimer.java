package io.dcloud.qapp.scan.capture;

import android.app.Activity;
import android.os.Handler;
import android.os.Looper;

/**
 * Finishes the scan activity after five minutes without a scan, so an idle camera doesn't stay on.
 * Counts only while the activity is resumed.
 */
public final class InactivityTimer {

    private static final long INACTIVITY_DELAY_MS = 5 * 60 * 1000L;

    private final Handler handler = new Handler(Looper.getMainLooper());
    private final Runnable finisher;

    public InactivityTimer(final Activity activity) {
        finisher = new Runnable() {
            @Override
            public void run() {
                activity.finish();
            }
        };
    }

    /**
     * Starts the count again.
     */
    public void onActivity() {
        handler.removeCallbacks(finisher);
        handler.postDelayed(finisher, INACTIVITY_DELAY_MS);
    }

    public void onResume() {
        onActivity();
    }

    public void onPause() {
        handler.removeCallbacks(finisher);
    }

    public void shutdown() {
        onPause();
    }
}
