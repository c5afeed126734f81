/*
 * Gives div elements a default flex direction of row, returning a fresh style map on every call.
 */
package io.dcloud.qapp.extend.component.dom;

import com.taobao.weex.dom.WXDomObject;

import java.util.HashMap;
import java.util.Map;

/**
 * div 的 DomObject：子节点默认横向排列
 */
public class DivDomObject extends WXDomObject {

  @Override
  protected Map<String, String> getDefaultStyle() {
    Map<String, String> style = new HashMap<>();
    style.put("flexDirection", "row");
    return style;
  }
}
