// Stand-in for the Weex engine (com.taobao.weex.ui.component.list.WXCell): a "list-item", one row of a list.
package com.taobao.weex.ui.component.list;

import com.taobao.weex.WXSDKInstance;
import com.taobao.weex.dom.WXDomObject;
import com.taobao.weex.ui.component.WXDiv;
import com.taobao.weex.ui.component.WXVContainer;

public class WXCell extends WXDiv {
  public WXCell(WXSDKInstance instance, WXDomObject dom, WXVContainer parent) {
    super(instance, dom, parent);
  }
}
