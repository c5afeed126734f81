/*
 * Caps the height of a column-direction recycler list so it fits the space left on screen. After
 * layout, this applies only when no fixed point height is set and scrollpage is off. It adds the
 * list's offset from the top to the heights of siblings that follow it at each level up the tree,
 * and subtracts that sum from the window height. The remainder is pushed to the native view as a
 * maxHeight style.
 */
package io.dcloud.qapp.extend.component.dom;

import com.alibaba.fastjson.JSONObject;
import com.facebook.yoga.YogaUnit;
import com.taobao.weex.WXEnvironment;
import com.taobao.weex.dom.WXDomObject;
import com.taobao.weex.dom.WXRecyclerDomObject;
import com.taobao.weex.dom.flex.CSSFlexDirection;
import com.taobao.weex.dom.flex.CSSNode;
import com.taobao.weex.dom.flex.FloatUtil;
import com.taobao.weex.utils.WXUtils;
import com.taobao.weex.utils.WXViewUtils;

import io.dcloud.qapp.extend.component.tab.WXTabContent;

import java.util.Map;

public class AutoHeightRecyclerDomObject extends WXRecyclerDomObject {

  @Override
  public void layoutAfter() {
    super.layoutAfter();
    if (getFlexDirection() == CSSFlexDirection.COLUMN) {
      applyMaxHeight();
    }
  }

  @Override
  protected Map<String, String> getDefaultStyle() {
    Map<String, String> map = super.getDefaultStyle();
    checkFixedHeight(map);
    return map;
  }

  private void applyMaxHeight() {
    boolean scrollpage = WXUtils.getBoolean(getAttrs().get("scrollpage"), false);
    float height = Float.NaN;
    if (getHeight().unit == YogaUnit.POINT) {
      height = getHeight().value;
    }
    if (Float.isNaN(height) && !scrollpage) {

      float layout = getLayoutHeight();
      if (layout == 0 || Float.isNaN(layout)) {
        return;
      }
      // When nothing is left, getAvailableHeight returns the layout height itself, and the
      // equality check below then skips the style update.
      float available = getAvailableHeight(layout);
      if (FloatUtil.floatsEqual(available, layout)) {
        available = layout;
      }
      if (!FloatUtil.floatsEqual(available, getLayoutHeight())) {
        // 将列表高度限制在屏幕剩余可用空间内
        JSONObject style = new JSONObject(1);
        style.put("maxHeight", WXViewUtils.getWebPxByWidth(available, getViewPortWidth()));
        notifyNativeStyleChanged(style);
      }
    }
  }

  private float getAvailableHeight(float defaultVal) {
    int winHeight = WXViewUtils.getWeexHeight(getDomContext().getInstanceId());
    int height = WXViewUtils.getScreenHeight(WXEnvironment.sApplication);
    // The Weex instance height is used only when it is positive and smaller than the screen. For
    // example, a 1920 screen with instance height 0 gives 1920, and an accumulated offset of 400
    // then leaves 1520.
    height = winHeight <= 0 || winHeight >= height ? height : winHeight;
    float[] offset = new float[1];
    float result = 0;

    accumulateOffset(offset, this);

    result = height - (int) offset[0];
    if (result <= 0) {
      return defaultVal;
    }
    return result;
  }

  void accumulateOffset(float[] offset, CSSNode node) {
    CSSNode parent = node.getParent();
    if (parent == null) {
      offset[0] = offset[0] + 0;
      return;
    }
    // Wrapper and tab-content parents add no offset of their own; the walk just continues upward
    // from them.
    if (parent instanceof VirtualWrapperDomObject || parent instanceof WXTabContent.ContentDomObject) {
      accumulateOffset(offset, parent);
      return;
    }
    offset[0] = offset[0] + node.getLayoutY();
    // A fixed node stops the walk: neither its following siblings nor any ancestor offsets are
    // added.
    if (((WXDomObject) node).isFixed()) {
      return;
    }
    if (parent.getFlexDirection() == CSSFlexDirection.COLUMN &&
      !(parent instanceof WXTabContent.ContentDomObject)) {
      WXDomObject domObject;
      // The starting value is above any real index, so children before the node are not counted.
      // Once the node is found, each later visible, non-fixed sibling adds its height, because it
      // takes space below in the column.
      int nodeIndex = parent.getChildCount() + 10;
      for (int j = 0, m = parent.getChildCount(); j < m; j++) {
        CSSNode childAt = parent.getChildAt(j);
        if (!(childAt instanceof WXDomObject)) {
          continue;
        }
        domObject = (WXDomObject) childAt;
        if (domObject == node) {
          nodeIndex = j;
        }
        if (j > nodeIndex) {
          if (domObject.isFixed() || !domObject.isDisplay()) {
            continue;
          }
          offset[0] = offset[0] + domObject.getLayoutHeight();
        }
      }
    }
    accumulateOffset(offset, parent);
  }
}
