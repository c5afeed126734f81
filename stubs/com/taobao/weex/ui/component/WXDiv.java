// Stand-in for the Weex engine (com.taobao.weex.ui.component.WXDiv): the "div" container.
package com.taobao.weex.ui.component;

import android.content.Context;

import com.taobao.weex.WXSDKInstance;
import com.taobao.weex.dom.WXDomObject;
import com.taobao.weex.ui.view.WXFrameLayout;

public class WXDiv extends WXVContainer<WXFrameLayout> {
  public WXDiv(WXSDKInstance instance, WXDomObject dom, WXVContainer parent) {
    super(instance, dom, parent);
  }

  @Override
  protected WXFrameLayout initComponentHostView(Context context) {
    return new WXFrameLayout(context);
  }
}
