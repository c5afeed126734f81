// Stand-in for the Weex engine (com.taobao.weex.ui.component.WXText): the "text" tag; shows the text its DOM node built (value and
// inline runs) in its colour and size.
package com.taobao.weex.ui.component;

import android.content.Context;
import android.util.TypedValue;

import com.taobao.weex.WXSDKInstance;
import com.taobao.weex.dom.WXDomObject;
import com.taobao.weex.dom.WXTextDomObject;
import com.taobao.weex.ui.view.WXTextView;
import com.taobao.weex.utils.WXResourceUtils;
import com.taobao.weex.utils.WXUtils;

public class WXText extends WXComponent<WXTextView> {
  public WXText(WXSDKInstance instance, WXDomObject dom, WXVContainer parent) {
    super(instance, dom, parent);
  }

  public WXText(WXSDKInstance instance, WXDomObject dom, WXVContainer parent, String instanceId, boolean isLazy) {
    super(instance, dom, parent);
  }

  @Override
  protected WXTextView initComponentHostView(Context context) {
    return new WXTextView(context);
  }

  @Override
  protected void onHostViewInitialized(WXTextView host) {
    super.onHostViewInitialized(host);
    host.setText((CharSequence) getDomObject().getExtra());
  }

  @Override
  protected boolean setProperty(String key, Object param) {
    // This stub sets colour, size and value on the view; the engine's text accepts these keys
    // without acting and draws the layout its DOM node built.
    switch (key) {
      case "color":
        int color = WXResourceUtils.getColor(WXUtils.getString(param, null));
        if (color != Integer.MIN_VALUE) {
          getHostView().setTextColor(color);
        }
        return true;
      case "fontSize":
        getHostView().setTextSize(TypedValue.COMPLEX_UNIT_PX, WXTextDomObject.fontSize((WXDomObject) getDomObject()));
        return true;
      case "value":
        getHostView().setText((CharSequence) getDomObject().getExtra());
        return true;
    }
    return super.setProperty(key, param);
  }
}
