/*
 * Text component that acts as a link. When its host view is clicked, it reads the current href
 * attribute and passes it, with the instance id, to ATagUtil.onClick. The one listener is
 * registered at most once, at host view initialization or on the first href update, and isSetClick
 * guards both paths.
 */
package io.dcloud.qapp.extend.component.text;

import com.taobao.weex.WXSDKInstance;
import com.taobao.weex.dom.ImmutableDomObject;
import com.taobao.weex.dom.WXAttr;
import com.taobao.weex.dom.WXDomObject;
import com.taobao.weex.ui.component.WXVContainer;
import com.taobao.weex.ui.view.WXTextView;
import com.taobao.weex.utils.ATagUtil;

public class WXA extends WXText {

    boolean isSetClick = false;

    final OnClickListener aClickListener = new OnClickListener() {
        @Override
        public void onHostViewClick() {
            ImmutableDomObject domObject = getDomObject();
            if (domObject != null) {
                WXAttr attrs = domObject.getAttrs();
                if (attrs != null) {
                    String str = (String) attrs.get("href");
                    if (str != null) {
                        ATagUtil.onClick(null, getInstanceId(), str);
                    }
                }
            }
        }
    };

    public WXA(final WXSDKInstance instance, WXDomObject node, WXVContainer parent, String instanceId, boolean isLazy) {
        super(instance, node, parent, instanceId, isLazy);

    }


    @Override
    protected void onHostViewInitialized(WXTextView host) {
        super.onHostViewInitialized(host);
        WXAttr attrs = getDomObject().getAttrs();
        if (attrs != null && attrs.containsKey("href")) {
            isSetClick = true;
            addClickListener(aClickListener);
        }
    }

    @Override
    protected boolean setProperty(String key, Object param) {
        switch (key) {
            case "href":
                if (!isSetClick) {
                    isSetClick = true;
                    addClickListener(aClickListener);
                }
                // Returning true keeps href from reaching the superclass setProperty; the link
                // target is read from the DOM attributes at click time instead.
                return true;
        }
        return super.setProperty(key, param);
    }


    /**
     * TextDomObject.add matches this exact class, so a link under a text node is stored as a span
     * child.
     */
    public static class LinkDomObject extends WXText.TextDomObject {

    }
}
