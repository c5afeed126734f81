/*
 * Weex text component whose DOM object keeps span and link children in a separate list, which
 * getTextDomChildren returns. Other children take the normal add path. destroy tears down the span
 * children first.
 */
package io.dcloud.qapp.extend.component.text;

import com.taobao.weex.WXSDKInstance;
import com.taobao.weex.dom.WXDomObject;
import com.taobao.weex.dom.WXTextDomObject;
import com.taobao.weex.ui.component.WXVContainer;

import java.util.ArrayList;
import java.util.List;

public class WXText extends com.taobao.weex.ui.component.WXText {


    public WXText(WXSDKInstance instance, WXDomObject dom, WXVContainer parent, String instanceId, boolean lazy) {
        super(instance, dom, parent, instanceId, lazy);
    }

    public static class TextDomObject extends WXSpan.SpanDomObject {
        List<WXTextDomObject> spanChildren = null;

        @Override
        public void add(WXDomObject child, int index) {
            // The comparison is by exact class, so subclasses of SpanDomObject other than
            // LinkDomObject, including TextDomObject itself, fall through to super.add.
            if (child.getClass() == WXSpan.SpanDomObject.class || child.getClass() == WXA.LinkDomObject.class) {
                if (child == null || index < -1) {
                    return;
                }

                if (spanChildren == null) {
                    spanChildren = new ArrayList<>();
                }

                // Out-of-range indexes become appends. With two span children, index 5 turns into
                // -1 and the child goes to the end. Indexes below -1 were dropped above.
                if (index >= spanChildren.size()) {
                    index = -1;
                }

                if (index == -1) {
                    spanChildren.add((WXSpan.SpanDomObject) child);
                } else {
                    spanChildren.add(index, (WXSpan.SpanDomObject) child);
                }

                // A child without its own color inherits this node's color, but only when this
                // node has a parent.
                if (!child.getStyles().containsKey("color")
                        && parent != null && getStyles().containsKey("color")) {
                    child.getStyles().put("color", getStyles().get("color"));
                }
                child.updateAttr(child.getAttrs());
                child.updateStyle(child.getStyles());
                // Set here because this child never goes through super.add.
                child.parent = this;
            } else {
                super.add(child, index);
            }
        }


        @Override
        public void destroy() {
            if (spanChildren != null) {
                int length = spanChildren.size();
                for (int i = 0; i < length; ++i) {
                    spanChildren.get(i).destroy();
                }
                spanChildren.clear();
            }
            super.destroy();
        }

        @Override
        protected List<WXTextDomObject> getTextDomChildren() {
            return spanChildren;
        }
    }
}
