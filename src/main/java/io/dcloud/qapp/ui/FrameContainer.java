/*
 * Builds a white, full-size root FrameLayout that fits system windows and holds one full-size
 * content FrameLayout. Callers reach the two frames through the getters.
 */
package io.dcloud.qapp.ui;

import android.content.Context;
import android.graphics.Color;
import android.view.ViewGroup;
import android.widget.FrameLayout;

/**
 * 根容器
 */
public class FrameContainer {
    private FrameLayout rootLayout = null;
    private FrameLayout contentLayout = null;

    public FrameContainer(Context context) {
        rootLayout = new FrameLayout(context);
        // fitsSystemWindows lets the root take padding for the system bars, so the content frame
        // inside starts clear of them.
        rootLayout.setFitsSystemWindows(true);
        FrameLayout.LayoutParams params = new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.MATCH_PARENT);
        rootLayout.setBackgroundColor(Color.parseColor("#FFFFFF"));
        rootLayout.setLayoutParams(params);

        //内容容器
        contentLayout = new FrameLayout(context);
        ViewGroup.LayoutParams contentParams = new ViewGroup.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.MATCH_PARENT);
        contentLayout.setLayoutParams(contentParams);
        // The content frame is the root's only child here.
        rootLayout.addView(contentLayout, contentParams);
    }

    public FrameLayout getContentLayout() {
        return contentLayout;
    }

    public FrameLayout getRootLayout() {
        return rootLayout;
    }
}
