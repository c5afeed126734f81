/*
 * Wraps each child in its own virtual node inside a row container. The child at index 0 stays in
 * the flow, while children inserted at a positive index are pinned absolutely over the whole area.
 * Attribute and style updates on the container are passed on to every wrapper.
 */
package io.dcloud.qapp.extend.component.dom;

import com.facebook.yoga.YogaEdge;
import com.facebook.yoga.YogaPositionType;
import com.taobao.weex.dom.WXDomObject;
import com.taobao.weex.dom.flex.CSSNode;

import java.util.HashMap;
import java.util.Map;

/**
 * 辅助DomObject 对子节点进行包装
 */
public class VirtualWrapperDomObject extends WXDomObject {
  private int pageIndex = 0;

  @Override
  protected Map<String, String> getDefaultStyle() {
    Map<String, String> style = new HashMap<>();
    style.put("flexDirection", "row");
    // A fixed container without an explicit width gets the viewport width as its default width.
    if (isFixed() && !getStyles().containsKey("width")) {
      style.put("defaultWidth", String.valueOf(getViewPortWidth()));
    }
    return style;
  }

  @Override
  public void layoutAfter() {
    super.layoutAfter();
  }

  @Override
  public void layoutBefore() {
    super.layoutBefore();
  }

  @Override
  public void addChildAt(CSSNode child, int index) {
    WXDomObject vnode = new WXDomObject();
    vnode.setVirtualNode(true);
    // The wrapper copies this node's style, then zeroes every margin and padding edge so that
    // spacing is not applied a second time inside the container.
    vnode.copyStyle(this);
    vnode.setMargin(YogaEdge.ALL, 0);
    vnode.setMargin(YogaEdge.LEFT, 0);
    vnode.setMargin(YogaEdge.RIGHT, 0);
    vnode.setMargin(YogaEdge.TOP, 0);
    vnode.setMargin(YogaEdge.BOTTOM, 0);
    vnode.setPadding(YogaEdge.ALL, 0);
    vnode.setPadding(YogaEdge.LEFT, 0);
    vnode.setPadding(YogaEdge.RIGHT, 0);
    vnode.setPadding(YogaEdge.TOP, 0);
    vnode.setPadding(YogaEdge.BOTTOM, 0);
    // The wrapper fills 100 percent only along the dimensions for which this node has a width or
    // height value.
    if (!Float.isNaN(getWidth().value)) {
      vnode.setWidthPercent(100);
    }
    if (!Float.isNaN(getHeight().value)) {
      vnode.setHeightPercent(100);
    }
    vnode.addChildAt(child, 0);
    // Index 0 or a negative index keeps the wrapper in the row flow; a positive index stacks it on
    // top, stretched to all four edges.
    if (index > 0) {

      vnode.setPositionType(YogaPositionType.ABSOLUTE);
      vnode.setPosition(YogaEdge.START, 0);
      vnode.setPosition(YogaEdge.TOP, 0);
      vnode.setPosition(YogaEdge.END, 0);
      vnode.setPosition(YogaEdge.BOTTOM, 0);
    }
    super.addChildAt(vnode, index);
  }

  @Override
  public void remove(WXDomObject domObject) {

    CSSNode parent = domObject.getParent();
    if (parent != null) {
      if (parent.getChildCount() > 0) {
        parent.removeChildAt(0);
      }
    }
    super.remove(domObject);
  }

  @Override
  public void updateAttr(Map<String, Object> attrs) {
    super.updateAttr(attrs);
    // Each direct child, that is each wrapper, receives the same attribute map so it stays in step
    // with the container.
    for (int i = 0, m = getChildCount(); i < m; i++) {
      CSSNode child = getChildAt(i);
      if (child instanceof WXDomObject) {
        ((WXDomObject) child).updateAttr(attrs);
      }
    }
  }

  @Override
  public void updateStyle(Map<String, Object> styles, boolean byPesud) {
    super.updateStyle(styles, byPesud);
    // Styles are forwarded the same way, with the same pseudo-class flag.
    for (int i = 0, m = getChildCount(); i < m; i++) {
      CSSNode child = getChildAt(i);
      if (child instanceof WXDomObject) {
        ((WXDomObject) child).updateStyle(styles, byPesud);
      }
    }

  }
}
