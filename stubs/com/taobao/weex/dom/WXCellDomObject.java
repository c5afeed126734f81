// Stand-in for the Weex engine (com.taobao.weex.dom.WXCellDomObject): a list item's DOM node.
package com.taobao.weex.dom;

public class WXCellDomObject extends WXDomObject {
}
