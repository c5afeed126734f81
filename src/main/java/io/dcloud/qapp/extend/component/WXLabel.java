/*
 * Label text component that, when tapped, toggles or focuses the form component whose id is given
 * in its target attribute. setProperty stores the target, and each click looks it up again, so
 * changing the attribute retargets the label without rebuilding the view. The way the click is
 * wired depends on whether an :active pseudo-style is declared.
 */
package io.dcloud.qapp.extend.component;

import android.content.Context;
import android.text.TextUtils;
import android.view.View;

import com.taobao.weex.WXSDKInstance;
import com.taobao.weex.dom.WXDomObject;
import com.taobao.weex.dom.WXTextDomObject;
import com.taobao.weex.ui.component.AbstractEditComponent;
import com.taobao.weex.ui.component.WXComponent;
import com.taobao.weex.ui.component.WXText;
import com.taobao.weex.ui.component.WXVContainer;
import com.taobao.weex.ui.view.WXCheckBox;
import com.taobao.weex.ui.view.WXEditText;
import com.taobao.weex.ui.view.WXRadioButton;
import com.taobao.weex.ui.view.WXTextView;

/**
 * 自定义 label 组件，点击时切换或聚焦 target 指向的表单组件
 */
public class WXLabel extends WXText {
    /**
     * Id of the component to act on. It stays null until a "target" property arrives, and until
     * then clicks do nothing.
     */
    String mTarget = null;


    public WXLabel(WXSDKInstance instance, WXDomObject dom, WXVContainer parent) {
        super(instance, dom, parent);
    }

    public WXLabel(WXSDKInstance instance, WXDomObject dom, WXVContainer parent, String instanceId, boolean isLazy) {
        super(instance, dom, parent, instanceId, isLazy);
    }

    @Override
    protected WXTextView initComponentHostView(Context context) {
        WXTextView  label = super.initComponentHostView(context);
        // When the styles declare :active, the click goes through the component's own click
        // listener. Otherwise a plain View listener is set on the host view, which replaces any
        // listener that was set on that view before.
        boolean isActive  = getDomObject().getStyles().getPesudoStyles().containsKey(":active");

        if (isActive) {
            // 伪类形式点击事件
            addClickListener(new OnClickListener() {
                @Override
                public void onHostViewClick() {
                    onCheckedChanged();
                }
            });
        } else {
            // 普通事件
            label.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    onCheckedChanged();
                }
            });
        }
        return label;
    }


    /**
     * 点击事件具体执行处
     */
    public void onCheckedChanged() {

        if (!TextUtils.isEmpty(mTarget)) {
            // The target is looked up by id on every click. If no component is found, or it is not
            // an edit component, nothing happens.
            WXComponent component = findComponentById(mTarget);

            if (component != null && component instanceof AbstractEditComponent) {
                AbstractEditComponent editText = (AbstractEditComponent) component;
                // Checkbox and radio host views are toggled and text inputs are focused. Any other
                // edit component is ignored. A standard RadioButton's toggle only checks the
                // button and never unchecks it.
                if (editText.getHostView() instanceof WXCheckBox) {
                    ((WXCheckBox) editText.getHostView()).toggle();


                } else if (editText.getHostView() instanceof WXRadioButton)
                    ((WXRadioButton) editText.getHostView()).toggle();
                else if (editText.getHostView() instanceof WXEditText) {
                    editText.focus();
                }
            }
        }
    }

    @Override
    protected boolean setProperty(String key, Object param) {
        switch (key) {
            case "target":
                // The value is stored as its string form.
                mTarget = param.toString();
                return true;

        }
        return super.setProperty(key, param);
    }

    @Override
    protected MeasureOutput measure(int width, int height) {
        return super.measure(width,height);
    }


    /**
     * Empty subclass, so a label is measured exactly like text.
     */
    public static class LabelDomObject extends WXTextDomObject {

    }
}
