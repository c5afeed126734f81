// Stand-in for the Weex engine (com.taobao.weex.dom.WXRecyclerDomObject): the list's DOM node; a list without a height grows (flex 1).
package com.taobao.weex.dom;

import java.util.Map;

public class WXRecyclerDomObject extends WXDomObject {
  protected void checkFixedHeight(Map<String, String> defaultStyle) {
    if (getStyles().get("height") == null && getStyles().get("flex") == null) {
      defaultStyle.put("flex", "1");
    }
  }
}
