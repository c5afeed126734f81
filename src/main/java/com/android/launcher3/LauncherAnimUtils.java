/*
 * Wraps ObjectAnimator.ofPropertyValuesHolder so that launcher code can build an animator over
 * several properties of one view through a single static call.
 */
package com.android.launcher3;

import android.animation.ObjectAnimator;
import android.animation.PropertyValuesHolder;
import android.view.View;

public class LauncherAnimUtils {

    public static ObjectAnimator ofPropertyValuesHolder(View target, PropertyValuesHolder... values) {
        return ObjectAnimator.ofPropertyValuesHolder(target, values);
    }
}
