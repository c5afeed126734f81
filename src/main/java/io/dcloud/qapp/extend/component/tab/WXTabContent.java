/*
 * Builds a tab page area on WXSlider: each child becomes one ViewPager page, and infinite looping
 * is turned off. Children other than refresh or list components are wrapped in a vertical
 * WXScrollView, whose scroll callbacks are forwarded to the instance's registered scroll
 * listeners. Page selections, whether from swiping or from setIndex, reach
 * PageChangeListener.onPageSelected, which calls WXTabs.fireChange so the tab bar and the change
 * event follow. ContentDomObject wraps each child DOM node in a column wrapper and makes the
 * content area grow to fill the remaining space.
 */
package io.dcloud.qapp.extend.component.tab;

import android.content.Context;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;

import com.taobao.weex.WXEnvironment;
import com.taobao.weex.WXSDKInstance;
import com.taobao.weex.dom.WXDomObject;
import com.taobao.weex.dom.flex.CSSFlexDirection;
import com.taobao.weex.dom.flex.CSSNode;
import com.taobao.weex.ui.component.WXComponent;
import com.taobao.weex.ui.component.WXSlider;
import com.taobao.weex.ui.component.WXVContainer;
import com.taobao.weex.ui.component.list.WXListComponent;
import com.taobao.weex.ui.view.WXScrollView;
import com.taobao.weex.utils.WXLogUtils;

import io.dcloud.qapp.extend.component.refresh.WXMiRefresh;

import java.util.ArrayList;
import java.util.List;

public class WXTabContent extends WXSlider {
    public WXTabContent(WXSDKInstance instance, WXDomObject dom, WXVContainer parent) {
        super(instance, dom, parent);
    }

    @Deprecated
    public WXTabContent(WXSDKInstance instance, WXDomObject dom, WXVContainer parent, String instanceId, boolean isLazy) {
        this(instance, dom, parent);
    }

    @Override
    protected FrameLayout initComponentHostView(Context context) {
        // The listener is swapped in before super.initComponentHostView runs, so the host view
        // built there gets this subclass's listener.
        if (!(mPageChangeListener instanceof WXTabContent.PageChangeListener)) {
            mPageChangeListener = new WXTabContent.PageChangeListener();
        }
        // Looping is forced off, so the first and last tabs are hard ends.
        getDomObject().getAttrs().put("infinite", false);
        // This cast requires the direct parent to be a WXTabs; addSubView later reads its index.
        tabs = (WXTabs) getParent();
        return super.initComponentHostView(context);
    }

    @Override
    protected void onHostViewInitialized(FrameLayout host) {
        super.onHostViewInitialized(host);
        if (getParent() instanceof WXTabs) {
            ((WXTabs) getParent()).setTabContent(this);
        }
    }

    @Override
    public void onActivityDestroy() {
        super.onActivityDestroy();
        if (mListeners == null)
            getInstance().removeWXScrollViewListener(mListeners);
    }

    private WXTabs tabs;


    /**
     * Turns a ViewPager selection into a WXTabs.fireChange with the real child index.
     */
    protected class PageChangeListener implements ViewPager.OnPageChangeListener {

        /**
         * Starting at -1 lets the first selection, including index 0, always get through.
         */
        private int lastPosition = -1;

        @Override
        public void onPageScrolled(int arg0, float arg1, int arg2) {

        }

        @Override
        public void onPageSelected(final int position) {
            // A repeat of the last real position is dropped. When setIndex(0) fires this by hand
            // and the ViewPager then reports 0 as well, only one change is sent.
            if (mAdapter.getRealPosition(position) == lastPosition) {
                return;
            }
            if (WXEnvironment.isApkDebugable()) {
                WXLogUtils.d("onPageSelected >>>>" + mAdapter.getRealPosition(position) + " lastPos: " + lastPosition);
            }

            if (mAdapter == null || mAdapter.getRealCount() == 0) {
                return;
            }

            final int current = mAdapter.getRealPosition(position);
            // The position must map to an existing child; lastPosition is updated only after the
            // change has been dispatched.
            if (mChildren != null && current < mChildren.size()) {
                WXVContainer parent = getParent();
                if (parent instanceof WXTabs) {
                    ((WXTabs) parent).fireChange(current);
                }
                getRealView().requestLayout();
                getHostView().invalidate();
                lastPosition = mAdapter.getRealPosition(position);
            }
        }

        @Override
        public void onPageScrollStateChanged(int state) {
            FrameLayout hostView = getHostView();
            if (hostView != null) {
                hostView.invalidate();
            }
        }
    }

    /**
     * Holds one listener per wrapped page, in the order the pages were added.
     */
    private List<WXScrollView.WXScrollViewListener> mListeners;

    @Override
    public void addSubView(View child, final int index) {
        if (child == null || mAdapter == null) {
            return;
        }
        WXComponent component = getChild(index);
        // A View can have only one parent, so it is detached from any previous group before it is
        // re-added.
        if (child.getParent() != null) {
            ViewGroup group = (ViewGroup) child.getParent();
            group.removeView(child);
        }

        // Refresh and list components are added directly; every other child is wrapped in a
        // vertical scroll view without overscroll or a scrollbar.
        if (component instanceof WXMiRefresh || component instanceof WXListComponent) {
            super.addSubView(child, index);
        } else {
            WXScrollView wxScrollView = new WXScrollView(child.getContext());
            wxScrollView.setOverScrollMode(View.OVER_SCROLL_NEVER);
            wxScrollView.setVerticalScrollBarEnabled(false);
            wxScrollView.addView(child);

            if (mListeners == null) {
                mListeners = new ArrayList<>();
            }
            // One listener is appended per wrapped page and given to that page's scroll view.
            mListeners.add(getScrollViewListener());
            wxScrollView.addScrollViewListener(mListeners.get(mListeners.size() - 1));
            super.addSubView(wxScrollView, index);
            // Reapplies the WXTabs index each time a wrapped page is added. The selected page is
            // therefore shown as soon as it exists, for example at the third addition when the
            // index is 2.
            setIndex(tabs.getIndex());
        }
    }

    @Override
    public void setIndex(int index) {
        super.setIndex(index);
        if (index == 0) {//索引为0时不会触发页面切换, 手动触发onPageSelected
            // Sets page 0 without animation, then invokes the listener directly.
            getViewPager().setCurrentItem(index, false);
            mPageChangeListener.onPageSelected(index);
        }
    }

    public static class ContentDomObject extends WXDomObject {
        @Override
        public void addChildAt(CSSNode child, int index) {
            // A child with no explicit height gets a minimum height of 100%, so a short page still
            // fills the area.
            if (!((WXDomObject) child).getStyles().containsKey("height")) {
                child.setMinHeightPercent(100);
            }
            // The page node placed at index becomes a column wrapper that copies this node's style
            // and holds the child at its position 0.
            WXDomObject wrapper = new WXDomObject();
            wrapper.setFlexDirection(CSSFlexDirection.COLUMN);
            wrapper.copyStyle(this);
            wrapper.addChildAt(child, wrapper.getChildCount());
            super.addChildAt(wrapper, index);
        }

        @Override
        public void layoutBefore() {
            super.layoutBefore();
            // Runs on every layout pass, so column direction and flex 1 override any author values
            // here.
            setFlexDirection(CSSFlexDirection.COLUMN);
            setFlex(1);
        }
    }

    /**
     * Returns a new forwarder on each call. Every callback reads the instance's listener list at
     * event time, so listeners registered later are reached too, and a null list does nothing.
     */
    public WXScrollView.WXScrollViewListener getScrollViewListener() {
        return new WXScrollView.WXScrollViewListener() {
            @Override
            public void onScrollChanged(WXScrollView scrollView, int x, int y, int oldX, int oldY) {
                List<WXScrollView.WXScrollViewListener> listeners = getInstance().getWXScrollViewListeners();
                if (listeners != null)
                    for (WXScrollView.WXScrollViewListener listener : listeners) {
                        listener.onScrollChanged(scrollView, x, y, oldX, oldY);
                    }
            }

            @Override
            public void onScrollToBottom(WXScrollView scrollView, int x, int y) {
                List<WXScrollView.WXScrollViewListener> listeners = getInstance().getWXScrollViewListeners();
                if (listeners != null)
                    for (WXScrollView.WXScrollViewListener listener : listeners) {
                        listener.onScrollToBottom(scrollView, x, y);
                    }
            }

            @Override
            public void onScrollStopped(WXScrollView scrollView, int x, int y) {
                List<WXScrollView.WXScrollViewListener> listeners = getInstance().getWXScrollViewListeners();
                if (listeners != null)
                    for (WXScrollView.WXScrollViewListener listener : listeners) {
                        listener.onScrollStopped(scrollView, x, y);
                    }
            }

            @Override
            public void onScroll(WXScrollView scrollView, int x, int y) {
                List<WXScrollView.WXScrollViewListener> listeners = getInstance().getWXScrollViewListeners();
                if (listeners != null)
                    for (WXScrollView.WXScrollViewListener listener : listeners) {
                        listener.onScroll(scrollView, x, y);
                    }
            }

            @Override
            public void onScrollToTop(WXScrollView scrollView, int x, int y) {
                List<WXScrollView.WXScrollViewListener> listeners = getInstance().getWXScrollViewListeners();
                if (listeners != null)
                    for (WXScrollView.WXScrollViewListener listener : listeners) {
                        listener.onScrollToTop(scrollView, x, y);
                    }
            }
        };
    }


    @Override
    public ViewGroup.LayoutParams getChildLayoutParams(WXComponent child, View childView, int width, int height, int left, int top, int right, int bottom) {
        // Both layout overrides delegate to the slider unchanged.
        return super.getChildLayoutParams(child, childView, width, height, left, top, right, bottom);
    }

    @Override
    protected void setHostLayoutParams(FrameLayout container, int width, int height, int left, int right, int top, int bottom) {
        super.setHostLayoutParams(container, width, height, left, right, top, bottom);
    }
}
