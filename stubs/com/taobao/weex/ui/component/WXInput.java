// Stand-in for the Weex engine's "input" component: type checkbox (WXCheckBox), radio (WXRadioButton; radios of one "name" are
// exclusive through RadioCheckedChangeMapUtil), button (WXButton) or text (WXEditText); "checked"/"value" attributes, and
// "change" {checked} for checkbox and radio.
package com.taobao.weex.ui.component;

import android.content.Context;
import android.view.View;
import android.widget.CompoundButton;
import android.widget.TextView;

import com.taobao.weex.WXSDKInstance;
import com.taobao.weex.dom.WXDomObject;
import com.taobao.weex.ui.view.WXButton;
import com.taobao.weex.ui.view.WXCheckBox;
import com.taobao.weex.ui.view.WXEditText;
import com.taobao.weex.ui.view.WXRadioButton;
import com.taobao.weex.utils.RadioCheckedChangeMapUtil;
import com.taobao.weex.utils.WXUtils;

import java.util.HashMap;
import java.util.Map;

public class WXInput extends AbstractEditComponent {
  private final RadioCheckedChangeMapUtil.onRadioCheckedChangeListener mRadioListener = new RadioCheckedChangeMapUtil.onRadioCheckedChangeListener() {
    @Override
    public void onCheckedChanged(WXRadioButton radio, boolean isChecked) {
      if (isChecked && radio != getHostView()) {
        ((WXRadioButton) getHostView()).setChecked(false);
      }
    }
  };

  public WXInput(WXSDKInstance instance, WXDomObject dom, WXVContainer parent) {
    super(instance, dom, parent);
  }

  private String type() {
    return WXUtils.getString(getDomObject().getAttrs().get("type"), "text");
  }

  private String group() {
    return WXUtils.getString(getDomObject().getAttrs().get("name"), "");
  }

  @Override
  protected View initComponentHostView(Context context) {
    // Checkbox, radio and button types get their own views in this stub; the engine's input always
    // hosts an edit text and uses the type only to set its input type.
    switch (type()) {
      case "checkbox":
        return new WXCheckBox(context);
      case "radio":
        RadioCheckedChangeMapUtil.addRadioCheckedChangeListener(group(), mRadioListener);
        return new WXRadioButton(context);
      case "button":
        return new WXButton(context);
      default:
        return new WXEditText(context);
    }
  }

  @Override
  protected void onHostViewInitialized(View host) {
    super.onHostViewInitialized(host);
    if (host instanceof CompoundButton) {
      ((CompoundButton) host).setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
        @Override
        public void onCheckedChanged(CompoundButton button, boolean isChecked) {
          if (button instanceof WXRadioButton) {
            RadioCheckedChangeMapUtil.setRadioChecked((WXRadioButton) button, group(), isChecked);
          }
          if (getDomObject().getEvents().contains("change")) {
            Map<String, Object> params = new HashMap<>();
            params.put("checked", isChecked);
            fireEvent("change", params, null);
          }
        }
      });
    }
  }

  @Override
  protected boolean setProperty(String key, Object param) {
    switch (key) {
      case "checked":
        if (getHostView() instanceof CompoundButton) {
          ((CompoundButton) getHostView()).setChecked(WXUtils.getBoolean(param, false));
        }
        return true;
      case "value":
        ((TextView) getHostView()).setText(WXUtils.getString(param, ""));
        return true;
    }
    return super.setProperty(key, param);
  }

  @Override
  public void onActivityDestroy() {
    super.onActivityDestroy();
    RadioCheckedChangeMapUtil.removeRadioCheckedChangeListener(group(), mRadioListener);
  }
}
