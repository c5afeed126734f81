// Stand-in for the Weex engine (com.taobao.weex.ui.component.AbstractEditComponent): base of the form input components.
package com.taobao.weex.ui.component;

import android.view.View;

import com.taobao.weex.WXSDKInstance;
import com.taobao.weex.dom.WXDomObject;

public abstract class AbstractEditComponent extends WXComponent<View> {
  public AbstractEditComponent(WXSDKInstance instance, WXDomObject dom, WXVContainer parent) {
    super(instance, dom, parent);
  }

  public void focus() {
    getHostView().setFocusableInTouchMode(true);
    getHostView().requestFocus();
  }
}
