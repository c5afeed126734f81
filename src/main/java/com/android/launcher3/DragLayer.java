/*
 * Hosts the workspace and any Mask views added over it. It lets the swipe controller that Launcher
 * installs claim touches before FrameLayout handles them.
 */
package com.android.launcher3;

import android.content.Context;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import android.widget.FrameLayout;

import extend.launch.SwipePanelController;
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
        // Searches from the topmost child down, so with several masks the top one is returned and
        // removeMask takes off only that one.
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

    // ---- the swipes that pull in the scanner and browser panels see the touches first ----
    private SwipePanelController swipePanelController;

    public void setSwipePanelController(SwipePanelController controller) {
        swipePanelController = controller;
    }

    @Override
    public boolean onInterceptTouchEvent(MotionEvent ev) {
        // A controller that returns true takes the event, and FrameLayout's own handling is
        // skipped. Until setSwipePanelController is called, the layer behaves like a plain
        // FrameLayout.
        return swipePanelController != null && swipePanelController.onInterceptTouchEvent(ev) || super.onInterceptTouchEvent(ev);
    }

    @Override
    public boolean onTouchEvent(MotionEvent ev) {
        return swipePanelController != null && swipePanelController.onTouchEvent(ev) || super.onTouchEvent(ev);
    }
}
