/*
 * Shows a tab strip as an Android TabLayout in which each tab holds the view of one child
 * component, and keeps the children's active pseudo-state in step with the selected tab. As each
 * child view is added it becomes a tab's custom view. When the parent is a WXTabs, a delayed click
 * handler marks that child active and passes its index to the parent, which moves the content
 * pages. Page changes come back through WXTabs.fireChange into setIndex here. TabBarDomObject
 * prepares the layout: a row direction, a default height, and sizing of the children that depends
 * on the mode.
 */
package io.dcloud.qapp.extend.component.tab;

import android.content.Context;
import android.support.design.widget.TabLayout;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;

import com.facebook.yoga.YogaJustify;
import com.taobao.weex.WXSDKInstance;
import com.taobao.weex.dom.WXDomObject;
import com.taobao.weex.ui.component.WXComponent;
import com.taobao.weex.ui.component.WXVContainer;
import com.taobao.weex.utils.WXUtils;

import java.util.HashMap;
import java.util.Map;

public class WXTabBar extends WXVContainer<TabLayout> {
    @Deprecated
    public WXTabBar(WXSDKInstance instance,
                    WXDomObject dom,
                    WXVContainer parent,
                    String instanceId,
                    boolean isLazy) {
        this(instance, dom, parent);
    }

    public WXTabBar(WXSDKInstance instance, WXDomObject dom, WXVContainer parent) {
        super(instance, dom, parent);
    }

    private int index = -1;

    @Override
    protected TabLayout initComponentHostView(Context context) {
        TabLayout tabLayout = new TabLayout(context);
        //去掉底部滑动条
        tabLayout.setSelectedTabIndicatorHeight(0);
        // Fills the parent's width and wraps its content height, as LinearLayout params.
        tabLayout.setLayoutParams(
                new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
        return tabLayout;
    }


    @Override
    public ViewGroup.LayoutParams getChildLayoutParams(WXComponent child, View childView, int width, int height, int left, int top, int right, int bottom) {
        // Left and top become 0 because each child sits alone inside its own tab view, where
        // TabLayout does the horizontal placement; passing the offsets through would shift the
        // child inside its tab.
        return super.getChildLayoutParams(child, childView, width, height, 0, 0, right, bottom);
    }

    @Override
    protected boolean setProperty(String key, Object param) {

        switch (key) {
            case "mode":
                // The match ignores case; any other value, such as "scrollable", gives
                // MODE_SCROLLABLE.
                if (WXUtils.getString(param, "fixed").equalsIgnoreCase("fixed")) {
                    getHostView().setTabMode(TabLayout.MODE_FIXED);
                } else {
                    getHostView().setTabMode(TabLayout.MODE_SCROLLABLE);
                }
                return true;
            default:
                return super.setProperty(key, param);
        }
    }


    @Override
    protected void onHostViewInitialized(TabLayout host) {
        super.onHostViewInitialized(host);
        // Registering with the parent lets WXTabs.fireChange call setIndex on this bar.
        if (getParent() instanceof WXTabs) {
            ((WXTabs) getParent()).setTabBar(this);
        }
    }

    public static class TabBarDomObject extends WXDomObject {
        @Override
        protected Map<String, String> getDefaultStyle() {
            Map<String, String> defaultStyle = new HashMap<>();
            defaultStyle.put("flexDirection", "row");
            // The 100px height is a default only and never replaces a height the author set.
            if (!getStyles().containsKey("height")) {
                defaultStyle.put("height", "100px");
            }
            return defaultStyle;
        }

        @Override
        public void layoutBefore() {
            super.layoutBefore();
            // Unlike setProperty, this compares case-sensitively and tests for "scrollable", so
            // any other value takes the fixed branch below.
            if ("scrollable".equals(WXUtils.getString(getAttrs().get("mode"), "fixed"))) {
                //必须flex-shrink为0, 否则子节点就会自动缩小
                for (int i = 0; i < getChildCount(); ++i) {
                    WXDomObject child = getChild(i);
                    // An explicit flexShrink from the author is kept.
                    if (!child.getStyles().containsKey("flexShrink")) {
                        child.getStyles().put("flexShrink", "0");
                    }
                    markTabBarChildren(child);
                    applyCenterJustify(child);
                }
            } else {
                // Fixed mode gives every non-null child flex 1, so the children share the width
                // equally; with 4 tabs each gets a quarter.
                for (int i = 0, count = getChildCount(); i < count; i++) {
                    WXDomObject domObject = getChild(i);
                    if (domObject != null) {
                        domObject.setFlex(1);
                        applyCenterJustify(domObject);
                        markTabBarChildren(domObject);
                    }
                }
            }
        }

        /**
         * Puts the "tab-bar" attribute on the node and, recursively, on every descendant, at any
         * depth.
         */
        public void markTabBarChildren(WXDomObject dom) {
            dom.getAttrs().put("tab-bar", true);
            for (int i = 0; i < dom.getChildCount(); i++) {
                markTabBarChildren(dom.getChild(i));
            }
        }

        /**
         * Only when alignItems is exactly "center" and justifyContent is unset does this also
         * centre on the main axis, both in the style map and on the Yoga node.
         */
        private void applyCenterJustify(WXDomObject child) {
            if (child.getStyles().containsKey("alignItems")) {
                if (child.getStyles().get("alignItems").equals("center")) {
                    if (!child.getStyles().containsKey("justifyContent")) {
                        child.getStyles().put("justifyContent", "center");
                        child.setJustifyContent(YogaJustify.CENTER);
                    }
                }
            }
        }
    }

    @Override
    public void addSubView(View child, final int index) {
        TabLayout.Tab tab = getHostView().newTab();
        tab.setCustomView(child);
        // The tab is inserted at the child's index without being selected; selection is driven
        // only by setIndex.
        getHostView().addTab(tab, index, false);
        // After setCustomView the child's parent is TabLayout's own tab view; zero minimum width
        // and zero padding let the tab take the child's size.
        final ViewGroup tabContainer = (ViewGroup) child.getParent();
        tabContainer.setMinimumWidth(0);
        tabContainer.setPadding(0, 0, 0, 0);
        final WXVContainer parentContainer = getParent();
        if (parentContainer instanceof WXTabs) {
            //当前选中的tab设置selected=true
            if (((WXTabs) parentContainer).getIndex() == index) {
                updateActivePseudo(getChild(index), true);
            }
            // The listener is attached 200 ms later; the index captured here is the child's
            // position when it was added.
            getHostView().postDelayed(new Runnable() {
                @Override
                public void run() {
                    // If the component has a click event, the selection handler joins that
                    // component's click listeners; otherwise it goes on the whole tab container
                    // view.
                    if (getChild(index).isEventClick()) {
                        getChild(index).addClickListener(new OnClickListener() {
                            @Override
                            public void onHostViewClick() {
                                //选中tabBar时之前的tabBar设置为不选中
                                updateActivePseudo(getChild(index), true);
                                ((WXTabs) parentContainer).setIndex(index);

                            }
                        });
                    } else {
                        tabContainer.setOnClickListener(new View.OnClickListener() {
                            @Override
                            public void onClick(View v) {
                                //选中tabBar时之前的tabBar设置为不选中
                                updateActivePseudo(getChild(index), true);
                                ((WXTabs) parentContainer).setIndex(index);
                            }
                        });
                    }
                }
            }, 200);
        }

    }

    /**
     * Recurses down to leaf components, so only non-container components get their pseudo-state
     * changed; a div holding text and an image updates the text and image but not the div itself.
     */
    public void updateActivePseudo(WXComponent component, boolean isActive) {
        if (component instanceof WXVContainer) {
            WXVContainer container = (WXVContainer) component;
            for (int index = 0; index < container.getChildCount(); ++index) {
                updateActivePseudo(container.getChild(index), isActive);
            }
        } else {
            component.updateActivePseudo(isActive);
        }
    }

    public void setIndex(int selected) {
        // Each child is set active or inactive. An out-of-range index leaves all of them inactive,
        // and getTabAt then returns null, so no tab is selected.
        for (int i = 0; i < getChildCount(); i++) {
            if (selected == i) {
                updateActivePseudo(getChild(i), true);
            } else {
                updateActivePseudo(getChild(i), false);
            }
        }
        TabLayout.Tab query = getHostView().getTabAt(selected);
        //切换至选中的tab
        if (query != null) {
            query.select();
        }
    }
}
