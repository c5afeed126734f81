/*
 * Pull-to-refresh layout that gives way to sideways drags. On each gesture it records the
 * touch-down point. Once a move goes farther horizontally than vertically and past the system
 * touch slop, it stops intercepting for the rest of that gesture, so children receive the
 * horizontal drag.
 */
package io.dcloud.qapp.extend.component.refresh;

import android.content.Context;
import android.support.v4.widget.SwipeRefreshLayout;
import android.view.MotionEvent;
import android.view.ViewConfiguration;

/**
 * SwipeRefreshInterceptLayout 拦截事件布局
 *
 */

public class SwipeRefreshInterceptLayout extends SwipeRefreshLayout {
    private float downY, downX;
    private int touchSlop;
    /**
     * Set once a gesture counts as horizontal and cleared on down, up and cancel, so each gesture
     * is judged afresh.
     */
    private boolean horizontalDragActive;

    public SwipeRefreshInterceptLayout(Context context) {
        super(context);
        touchSlop = ViewConfiguration.get(context).getScaledTouchSlop();
    }

    @Override
    public boolean onInterceptTouchEvent(MotionEvent event) {
        switch (event.getAction()) {
            case MotionEvent.ACTION_DOWN:
                downY = event.getY();
                downX = event.getX();
                horizontalDragActive = false;
                break;
            case MotionEvent.ACTION_CANCEL:
            case MotionEvent.ACTION_UP:
                horizontalDragActive = false;
                break;
            case MotionEvent.ACTION_MOVE:
                if (!horizontalDragActive) {
                    float mY = event.getY();
                    float mX = event.getX();
                    float distanceX = Math.abs(mX - downX);
                    float distanceY = Math.abs(mY - downY);
                    // Example with a slop of 16: a move of dx 30 and dy 10 locks the gesture as
                    // horizontal; dx 30 and dy 40 goes to the refresh layout's own handling.
                    if (distanceX > touchSlop && distanceX > distanceY) {
                        horizontalDragActive = true;
                        return false;
                    }
                }else {
                    // Once locked, every later move is left to the children until the gesture
                    // ends.
                    return false;
                }
                break;
            default:
                break;
        }
        return super.onInterceptTouchEvent(event);
    }
}
