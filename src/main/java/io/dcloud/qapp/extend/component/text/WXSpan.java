/*
 * Span component backed by a plain, empty View, plus the DOM object type that text and link DOM
 * objects build on. For plain spans, SpanDomObject's constructor installs a measure function that
 * leaves measureOutput untouched. Text and link DOM objects, which subclass it, skip that step.
 */
package io.dcloud.qapp.extend.component.text;

import android.content.Context;
import android.view.View;

import com.taobao.weex.WXSDKInstance;
import com.taobao.weex.dom.WXDomObject;
import com.taobao.weex.dom.WXTextDomObject;
import com.taobao.weex.dom.flex.CSSNode;
import com.taobao.weex.dom.flex.MeasureOutput;
import com.taobao.weex.ui.component.WXComponent;
import com.taobao.weex.ui.component.WXVContainer;

/**
 * 标签
 */
public class WXSpan extends WXComponent<View> {

    SpanView mHost;

    public WXSpan(WXSDKInstance instance, WXDomObject dom, WXVContainer parent, String instanceId, boolean lazy) {
        super(instance, dom, parent, instanceId, lazy);
    }


    @Override
    protected SpanView initComponentHostView(Context context) {
        mHost = new SpanView(context);
        return mHost;
    }


    public static class SpanDomObject extends WXTextDomObject {
        public SpanDomObject() {
            // This check also runs when a subclass is constructed, so instanceof separates plain
            // spans from text and link nodes. LinkDomObject already matches the first test, since
            // it extends TextDomObject.
            if (this instanceof WXText.TextDomObject || this instanceof WXA.LinkDomObject) {
                //TextDomObject 除外
            } else {
                setMeasureFunction(new CSSNode.MeasureFunction() {
                    @Override
                    public void measure(CSSNode node, float width, MeasureOutput measureOutput) {
                    }
                });
            }
        }

        @Override
        public boolean isCloneThis() {
            return true;
        }
    }


    public static class SpanView extends View {
        public SpanView(Context context) {
            super(context);
        }
    }

}
