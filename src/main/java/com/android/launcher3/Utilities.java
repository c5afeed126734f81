package com.android.launcher3;

import android.util.DisplayMetrics;
import android.util.TypedValue;

/**
 * Various utilities shared amongst the launcher's classes.
 */
public final class Utilities {

    /** Density-independent pixels to whole device pixels, rounded. */
    public static int pxFromDp(float size, DisplayMetrics metrics) {
        return Math.round(TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, size, metrics));
    }
}
