/*
 * A ViewPager whose pages are views added in order through addPage. An inner adapter attaches a
 * page when the pager asks for its position and detaches it when the page leaves the kept range. A
 * page-change listener records the scroll state so that isPageMoving can answer without asking the
 * pager. The pager's left edge glow is exposed by reflection for the swipe panels.
 */
package com.android.launcher3;

import android.content.Context;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EdgeEffect;

import java.lang.reflect.Field;
import java.util.ArrayList;

/**
 * The home screen's horizontal pages, one panel each.
 */
public class Workspace extends ViewPager {
    /**
     * The pages in display order, read by position in the adapter. Changes must go through addPage
     * so that the adapter is notified.
     */
    private final ArrayList<View> pages = new ArrayList<View>();

    public Workspace(Context context, AttributeSet attrs) {
        super(context, attrs);
        setAdapter(new PagerAdapter() {
            @Override
            public int getCount() {
                return pages.size();
            }

            @Override
            public boolean isViewFromObject(View view, Object object) {
                // Each page is its own key, because instantiateItem returns the page view itself.
                return view == object;
            }

            @Override
            public Object instantiateItem(ViewGroup container, int position) {
                // The page must have no parent here. destroyItem removes it before the pager can
                // ask for the same position again.
                container.addView(pages.get(position));
                return pages.get(position);
            }

            @Override
            public void destroyItem(ViewGroup container, int position, Object object) {
                container.removeView((View) object);
            }
        });
    }

    public void addPage(View page) {
        pages.add(page);
        // Without this call, ViewPager throws an IllegalStateException when it notices that the
        // adapter's count has changed.
        getAdapter().notifyDataSetChanged();
    }

    // ---- what the swipe panels (extend.launch.SwipePanelController) ask of the pages ----
    private int scrollState = SCROLL_STATE_IDLE;
    private EdgeEffect edgeGlowLeft;

    {
        addOnPageChangeListener(new SimpleOnPageChangeListener() {
            @Override
            public void onPageScrollStateChanged(int state) {
                scrollState = state;
            }
        });
    }

    /** No folder opens over these pages. */
    public View getOpenFolder() {
        return null;
    }

    /** While the pages are dragged or settle. */
    public boolean isPageMoving() {
        return scrollState != SCROLL_STATE_IDLE;
    }

    public int getCurrentPage() {
        return getCurrentItem();
    }

    /** The glow the pager draws while its first page is pulled past the left edge. */
    public EdgeEffect getEdgeGlowLeft() {
        // The lookup runs once and the result is cached. Reading ViewPager's own mLeftEdge field
        // returns the glow the pager actually draws. If the field can't be reached, a new
        // EdgeEffect is returned instead; the pager never draws that one.
        if (edgeGlowLeft == null) {
            try {
                Field leftEdge = ViewPager.class.getDeclaredField("mLeftEdge");
                leftEdge.setAccessible(true);
                edgeGlowLeft = (EdgeEffect) leftEdge.get(this);
            } catch (ReflectiveOperationException e) {
                edgeGlowLeft = new EdgeEffect(getContext());
            }
        }
        return edgeGlowLeft;
    }
}
