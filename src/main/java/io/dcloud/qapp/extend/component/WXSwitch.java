/*
 * Adds a Weex switch component backed by SwitchCompat. addEvent handles only "change" itself. When
 * the user toggles, the event carries the new value and also updates the DOM "checked" attribute,
 * keeping it in step with the widget. A "checked" property set from script changes the widget
 * without firing "change", because the listener is detached around the change.
 */
package io.dcloud.qapp.extend.component;

import android.content.Context;
import android.support.v7.widget.SwitchCompat;
import android.widget.CompoundButton;

import com.taobao.weex.WXSDKInstance;
import com.taobao.weex.dom.WXDomObject;
import com.taobao.weex.ui.component.WXComponent;
import com.taobao.weex.ui.component.WXVContainer;
import com.taobao.weex.utils.WXUtils;

import java.util.HashMap;
import java.util.Map;

/**
 * 自定义 switch 组件，checked 属性与 change 事件
 */
public class WXSwitch extends WXComponent<SwitchCompat> {

    /**
     * Null until a "change" event is registered; setProperty re-attaches whatever this holds.
     */
    private CompoundButton.OnCheckedChangeListener mListener;

    public WXSwitch(WXSDKInstance instance, WXDomObject dom, WXVContainer parent) {
        super(instance, dom, parent);
    }

    @Override
    protected SwitchCompat initComponentHostView(Context context) {
        return new SwitchCompat(context);
    }

    @Override
    public void addEvent(String type) {
        if ("change".equals(type)) {
            mListener = new CompoundButton.OnCheckedChangeListener() {
                @Override
                public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                    Map<String, Object> params = new HashMap<>();
                    params.put("checked", isChecked);
                    Map<String, Object> attrsChanges = new HashMap<>();
                    attrsChanges.put("checked", isChecked);
                    Map<String, Object> domChanges = new HashMap<>();
                    // Sending the attribute change makes the DOM record the user's toggle, so a
                    // later render keeps the new state.
                    domChanges.put("attrs", attrsChanges);
                    fireEvent("change", params, domChanges);
                }
            };
            getHostView().setOnCheckedChangeListener(mListener);
            // Returning here skips the base addEvent for "change", because the checked listener
            // handles it.
            return;
        }
        super.addEvent(type);
    }

    @Override
    protected boolean setProperty(String key, Object param) {
        switch (key) {
            case "checked":
                // 属性设置不触发 change 事件
                getHostView().setOnCheckedChangeListener(null);
                // Values that cannot be read as a boolean become false.
                getHostView().setChecked(WXUtils.getBoolean(param, false));
                // If no change event was registered this re-attaches null, leaving the switch with
                // no listener.
                getHostView().setOnCheckedChangeListener(mListener);
                return true;
        }
        return super.setProperty(key, param);
    }
}
