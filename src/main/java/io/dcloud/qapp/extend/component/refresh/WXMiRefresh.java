/*
 * Weex refresh component that hosts its children inside a pull-to-refresh layout. The host view
 * wraps one full-size frame layout, and child views go into that frame rather than straight into
 * the refresh layout. Template attributes set the refreshing state, the indicator colors and the
 * pull end distance. A registered refresh event reports each pull back to script with refreshing
 * set to true. Removal searches both the real view and its direct view-group children, because
 * child views sit one level down inside the frame.
 */
package io.dcloud.qapp.extend.component.refresh;

import android.content.Context;
import android.support.v4.widget.SwipeRefreshLayout;
import android.text.TextUtils;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;

import com.taobao.weex.WXSDKInstance;
import com.taobao.weex.dom.WXDomObject;
import com.taobao.weex.ui.component.WXComponent;
import com.taobao.weex.ui.component.WXVContainer;
import com.taobao.weex.utils.WXResourceUtils;
import com.taobao.weex.utils.WXUtils;

import java.util.HashMap;
import java.util.Map;

/**
 * refresh组件
 */
public class WXMiRefresh extends WXVContainer<SwipeRefreshInterceptLayout> {

    protected static final String WIDGET_NAME = "refresh";
    private static final String DEFAULT_OFFSET = "132px";
    private static final String DEFAULT_BACKGROUND_COLOR = "white";
    private static final String DEFAULT_PROGRESS_COLOR = "black";

    /**
     * Holds every child view. It is created in initComponentHostView, so addSubView drops any
     * child that arrives before the host exists.
     */
    private FrameLayout mRootView;

    public WXMiRefresh(WXSDKInstance instance, WXDomObject dom, WXVContainer parent, boolean lazy) {
        super(instance, dom, parent, lazy);
    }

    public WXMiRefresh(WXSDKInstance instance, WXDomObject dom, WXVContainer parent, String instanceId, boolean isLazy) {
        super(instance, dom, parent, instanceId, isLazy);
    }

    public WXMiRefresh(WXSDKInstance instance, WXDomObject dom, WXVContainer parent) {
        super(instance, dom, parent);
    }

    @Override
    protected SwipeRefreshInterceptLayout initComponentHostView(Context context) {
        SwipeRefreshInterceptLayout refreshLayout = new SwipeRefreshInterceptLayout(context);
        mRootView = new FrameLayout(context);
        ViewGroup.LayoutParams layoutParams = new ViewGroup.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
        // SwipeRefreshLayout moves a single target child during a pull, so all content is gathered
        // into this one frame.
        refreshLayout.addView(mRootView, layoutParams);
        return refreshLayout;
    }

    @Override
    public void addSubView(View child, int index) {
        if (mRootView != null) {
            // The index is passed unchanged, so it counts positions among the frame's children,
            // not the refresh layout's.
            mRootView.addView(child, index);
        }
    }

    @Override
    protected boolean setProperty(String key, Object param) {
        switch (key) {
            case "refreshing":
                setRefreshing(WXUtils.getBoolean(param, false));
                return true;
            case "backgroundColor":
                setBackgroundColor(WXUtils.getString(param, DEFAULT_BACKGROUND_COLOR));
                return true;
            case "progressColor":
                setProgressColor(WXUtils.getString(param, DEFAULT_PROGRESS_COLOR));
                return true;
            case "offset":
                // The resulting integer reaches setProgressViewEndTarget unchanged, and that
                // method takes a pixel distance.
                setOffset(WXUtils.getInteger(param, WXUtils.getInt(DEFAULT_OFFSET)));
                return true;
        }
        // All other keys, including standard styles, are handled by the base class.
        return super.setProperty(key, param);
    }

    @Override
    public void addEvent(String type) {
        switch (type) {
            case "refresh":
                // Only one listener is held, so registering again replaces it. The spinner keeps
                // running after the event fires until the refreshing attribute is set to false.
                getHostView().setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {
                    @Override
                    public void onRefresh() {
                        Map<String, Object> params = new HashMap<>();
                        params.put("refreshing", true);
                        // The event is addressed by this component's DOM ref and always carries
                        // refreshing true.
                        getInstance().fireEvent(getDomObject().getRef(), "refresh", params);
                    }
                });
                return;
        }
        super.addEvent(type);
    }

    public void setRefreshing(boolean refreshing) {
        if (getHostView() != null) {
            getHostView().setRefreshing(refreshing);
        }
    }

    /**
     * Overrides the base background handling: the color is applied to the spinner's disc, not to
     * the view background.
     */
    @Override
    public void setBackgroundColor(String color) {
        if (!TextUtils.isEmpty(color) && getHostView() != null) {
            int bgColor = WXResourceUtils.getColor(color);
            getHostView().setProgressBackgroundColorSchemeColor(bgColor);
        }
    }

    public void setOffset(int offset) {
        // Zero is ignored and leaves the current end target in place.
        if (offset != 0 && getHostView() != null) {
            // While the spinner is showing, it is hidden, moved and shown again so the new end
            // position takes effect at once.
            if (getHostView().isRefreshing()) {
                getHostView().setRefreshing(false);
                getHostView().setProgressViewEndTarget(false, offset);
                getHostView().setRefreshing(true);
            } else {
                getHostView().setProgressViewEndTarget(false, offset);
            }
        }
    }

    public void setProgressColor(String color) {
        if (!TextUtils.isEmpty(color) && getHostView() != null) {
            int progressColor = WXResourceUtils.getColor(color);
            // Only one color is passed, so the spinner does not cycle through colors.
            getHostView().setColorSchemeColors(progressColor);
        }
    }

    @Override
    public void remove(WXComponent child, boolean destroy) {
        // If the child is null or there are no children, nothing happens, and super.remove is
        // skipped too.
        if (child != null && mChildren != null && mChildren.size() != 0) {

            if (mChildren.contains(child)) {
                mChildren.remove(child);
            }

            // Child views normally sit in mRootView, one level below, so the direct lookup fails.
            // The loop then checks each direct view-group child and removes the view from the
            // first one that holds it.
            if (-1 == getRealView().indexOfChild(child.getHostView())){
                ViewGroup rootView = getRealView();
                for (int i = 0; i < rootView.getChildCount(); i++){
                    View childView = rootView.getChildAt(i);
                    if (childView instanceof ViewGroup){
                        if (-1 != ((ViewGroup) childView).indexOfChild(child.getHostView())){
                            ((ViewGroup) childView).removeView(child.getHostView());
                            break;
                        }
                    }
                }
            }else {
                getRealView().removeView(child.getHostView());
            }

            // The base class finishes the removal and any destruction after the child has already
            // left mChildren.
            super.remove(child, destroy);
        }
    }

}
