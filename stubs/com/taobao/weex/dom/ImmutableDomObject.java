// Stand-in for the Weex engine (com.taobao.weex.dom.ImmutableDomObject): the read-only view of a DOM node a component is given.
package com.taobao.weex.dom;

import com.facebook.yoga.YogaValue;
import com.taobao.weex.dom.flex.Spacing;

public interface ImmutableDomObject {
  WXAttr getAttrs();

  Spacing getBorder();

  WXEvent getEvents();

  Object getExtra();

  YogaValue getHeight();

  YogaValue getWidth();

  float getLayoutHeight();

  float getLayoutWidth();

  float getLayoutX();

  float getLayoutY();

  Spacing getMargin();

  Spacing getPadding();

  String getRef();

  String getId();

  String getType();

  WXStyle getStyles();

  boolean isFixed();
}
