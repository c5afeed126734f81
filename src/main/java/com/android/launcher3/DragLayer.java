package com.android.launcher3;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.widget.FrameLayout;

import extend.ui.Mask;

/**
 * The home screen's top layer: the workspace, and over it the mask while one is shown.
 */
public class DragLayer extends FrameLayout {

    public DragLayer(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    /** The mask shown over the workspace, or null. */
    public View getMask() {
        for (int i = getChildCount() - 1; i >= 0; i--) {
            if (getChildAt(i) instanceof Mask) {
                return getChildAt(i);
            }
        }
        return null;
    }

    public void removeMask() {
        View mask = getMask();
        if (mask != null) {
            removeView(mask);
        }
    }
}
