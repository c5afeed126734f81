/*
 * Static helpers for the launcher classes. The only one here passes dp-to-pixel conversion on to
 * PdrUtil.
 */
package com.android.launcher3;

import android.util.DisplayMetrics;

import io.dcloud.common.util.PdrUtil;

/**
 * Various utilities shared amongst the launcher's classes.
 */
public final class Utilities {

    /** Density-independent pixels to whole device pixels, rounded (as PdrUtil.pxFromDp). */
    public static int pxFromDp(float size, DisplayMetrics metrics) {
        return PdrUtil.pxFromDp(size, metrics);
    }
}
