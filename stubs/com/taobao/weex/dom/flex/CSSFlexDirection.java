// Stand-in for the Weex engine (com.taobao.weex.dom.flex.CSSFlexDirection): flex directions, mapped onto yoga's like CSSDisplay.
package com.taobao.weex.dom.flex;

import com.facebook.yoga.YogaFlexDirection;

public class CSSFlexDirection {
  public static YogaFlexDirection COLUMN = YogaFlexDirection.COLUMN;
}
