/*
 * Container for the "stack" tag. It hosts its children in a WXFrameLayout, so later children are
 * drawn over earlier ones. Measuring is left to the parent class unchanged.
 */
package io.dcloud.qapp.extend.component;

import android.content.Context;

import com.taobao.weex.WXSDKInstance;
import com.taobao.weex.dom.WXDomObject;
import com.taobao.weex.ui.component.WXComponent;
import com.taobao.weex.ui.component.WXVContainer;
import com.taobao.weex.ui.view.WXFrameLayout;

/**
 * 自定义 stack 组件，子组件层叠排列
 */
public class WXStack extends WXVContainer<WXFrameLayout> {


    @Override
    protected WXFrameLayout initComponentHostView(Context context) {
        WXFrameLayout mHost = new WXFrameLayout(context);

        return mHost;
    }

    public WXStack(WXSDKInstance instance, WXDomObject dom, WXVContainer parent, String instanceId, boolean isLazy) {
        super(instance, dom, parent, instanceId, isLazy);
    }

    public WXStack(WXSDKInstance instance, WXDomObject node, WXVContainer parent) {
        super(instance, node, parent);
    }

    @Override
    protected MeasureOutput measure(int width, int height) {
        return super.measure(width,height);
    }
}
