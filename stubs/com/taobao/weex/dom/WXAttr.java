// Stand-in for the Weex engine (com.taobao.weex.dom.WXAttr): a node's attributes.
package com.taobao.weex.dom;

import java.util.HashMap;

public class WXAttr extends HashMap<String, Object> {
  @Override
  public WXAttr clone() {
    return (WXAttr) super.clone();
  }
}
