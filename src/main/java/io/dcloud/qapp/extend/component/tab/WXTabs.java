/*
 * Links a WXTabBar child and a WXTabContent child, which register themselves through setTabBar and
 * setTabContent when their host views initialize. An index property is forwarded to the content's
 * setIndex. Page changes come back through fireChange, which updates the bar's selection and emits
 * a change event.
 */
package io.dcloud.qapp.extend.component.tab;

import com.taobao.weex.WXSDKInstance;
import com.taobao.weex.dom.WXDomObject;
import com.taobao.weex.dom.WXEvent;
import com.taobao.weex.dom.flex.CSSFlexDirection;
import com.taobao.weex.ui.component.WXComponentProp;
import com.taobao.weex.ui.component.WXDiv;
import com.taobao.weex.ui.component.WXVContainer;
import com.taobao.weex.utils.WXUtils;
import com.taobao.weex.utils.WXViewUtils;

import java.util.HashMap;
import java.util.Map;

public class WXTabs extends WXDiv {
    private int mIndex = 0;

    public WXTabs(WXSDKInstance instance, WXDomObject dom, WXVContainer parent) {
        super(instance, dom, parent);
    }

    @Deprecated
    public WXTabs(WXSDKInstance instance,
                  WXDomObject dom,
                  WXVContainer parent,
                  String instanceId,
                  boolean isLazy) {
        this(instance, dom, parent);
    }

    private WXTabContent tabContent;
    private WXTabBar tabBar;

    public void setTabContent(WXTabContent tabContent) {
        this.tabContent = tabContent;
    }

    public void setTabBar(WXTabBar tabBar) {
        this.tabBar = tabBar;
    }

    @Override
    protected boolean setProperty(String key, Object param) {
        switch (key) {
            case "index":
                // An unconvertible value keeps the previous index. A negative value is stored but
                // not applied, and getIndex then returns it.
                mIndex = WXUtils.getInteger(param, mIndex);
                if (mIndex >= 0) {
                    // Before the content registers, only mIndex is updated; the content picks it
                    // up through getIndex as its pages are added.
                    if (tabContent != null) {
                        setIndex(mIndex);
                    }
                }
                return true;
            default:
                return super.setProperty(key, param);
        }
    }

    @WXComponentProp(name = "index")
    public void setIndex(int index) {
        if (tabContent != null) {
            tabContent.setIndex(index);
        }
    }

    public int getIndex() {
        return mIndex;
    }

    public static class TabsDomObject extends WXDomObject {
        @Override
        public void layoutBefore() {
            super.layoutBefore();
            setFlexDirection(CSSFlexDirection.COLUMN);
            // Grows to fill free space unless the author set flex or flexGrow.
            if (!getStyles().containsKey("flex") && !getStyles().containsKey("flexGrow")) {
                setFlexGrow(1);
            }
        }
    }

    /**
     * The same map is reused for every change event.
     */
    Map<String, Object> params = new HashMap<>();

    void fireChange(int index) {
        if (tabBar != null) {
            tabBar.setIndex(index);
        }
        WXEvent event = getDomObject().getEvents();
        // The bar is always updated, but the event fires only when a change listener is bound and
        // the host view is on screen; the attrs entry records the new index on the DOM.
        if (event.size() != 0 && event.contains("change") && WXViewUtils.onScreenArea(getHostView())) {
            params.put("index", index);
            Map<String, Object> domChanges = new HashMap<>();
            Map<String, Object> attrsChanges = new HashMap<>();
            attrsChanges.put("index", index);
            domChanges.put("attrs", attrsChanges);
            fireEvent("change", params, domChanges);
        }
    }
}
