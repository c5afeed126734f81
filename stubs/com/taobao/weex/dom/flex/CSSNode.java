// Stand-in for the Weex engine (com.taobao.weex.dom.flex.CSSNode): a layout node in plain Java (no native YogaNode), with a small
// column/row/absolute layout that gives each node its position and size.
package com.taobao.weex.dom.flex;

import com.facebook.yoga.YogaDisplay;
import com.facebook.yoga.YogaEdge;
import com.facebook.yoga.YogaFlexDirection;
import com.facebook.yoga.YogaJustify;
import com.facebook.yoga.YogaMeasureFunction;
import com.facebook.yoga.YogaPositionType;
import com.facebook.yoga.YogaUnit;
import com.facebook.yoga.YogaValue;
import com.taobao.weex.ui.component.WXComponent;

import java.util.ArrayList;

public class CSSNode {
  public interface MeasureFunction {
    void measure(CSSNode node, float width, WXComponent.MeasureOutput measureOutput);
  }

  private static final YogaValue UNDEFINED = new YogaValue(Float.NaN, YogaUnit.UNDEFINED);
  private CSSNode mParent;
  private final ArrayList<CSSNode> mChildren = new ArrayList<>();
  private YogaFlexDirection mFlexDirection = YogaFlexDirection.COLUMN;
  private YogaJustify mJustifyContent = YogaJustify.FLEX_START;
  private YogaPositionType mPositionType = YogaPositionType.RELATIVE;
  private YogaDisplay mDisplay = YogaDisplay.FLEX;
  private float mFlexGrow;
  private YogaValue mWidth = UNDEFINED, mHeight = UNDEFINED, mMinHeight = UNDEFINED, mMaxHeight = UNDEFINED;
  private final Spacing mMargin = new Spacing(), mPadding = new Spacing(), mBorder = new Spacing(), mPosition = new Spacing();
  private MeasureFunction mMeasureFunction;
  private YogaMeasureFunction mYogaMeasureFunction;
  private float mLayoutX, mLayoutY, mLayoutWidth, mLayoutHeight;

  public CSSNode getParent() {
    return mParent;
  }

  public int getChildCount() {
    return mChildren.size();
  }

  public CSSNode getChildAt(int i) {
    return mChildren.get(i);
  }

  public void addChildAt(CSSNode child, int i) {
    child.mParent = this;
    mChildren.add(i, child);
  }

  public CSSNode removeChildAt(int i) {
    CSSNode child = mChildren.remove(i);
    child.mParent = null;
    return child;
  }

  public float getLayoutX() {
    return mLayoutX;
  }

  public float getLayoutY() {
    return mLayoutY;
  }

  public float getLayoutWidth() {
    return mLayoutWidth;
  }

  public float getLayoutHeight() {
    return mLayoutHeight;
  }

  public YogaFlexDirection getFlexDirection() {
    return mFlexDirection;
  }

  public void setFlexDirection(YogaFlexDirection direction) {
    mFlexDirection = direction;
  }

  public void setJustifyContent(YogaJustify justify) {
    mJustifyContent = justify;
  }

  public void setPositionType(YogaPositionType type) {
    mPositionType = type;
  }

  public void setDisplay(YogaDisplay display) {
    mDisplay = display;
  }

  public YogaDisplay getDisplay() {
    return mDisplay;
  }

  public void setFlex(float flex) {
    mFlexGrow = flex;
  }

  public void setFlexGrow(float flexGrow) {
    mFlexGrow = flexGrow;
  }

  public YogaValue getWidth() {
    return mWidth;
  }

  public YogaValue getHeight() {
    return mHeight;
  }

  public void setWidth(float width) {
    mWidth = new YogaValue(width, YogaUnit.POINT);
  }

  public void setHeight(float height) {
    mHeight = new YogaValue(height, YogaUnit.POINT);
  }

  public void setWidthPercent(float percent) {
    mWidth = new YogaValue(percent, YogaUnit.PERCENT);
  }

  public void setHeightPercent(float percent) {
    mHeight = new YogaValue(percent, YogaUnit.PERCENT);
  }

  public void setMinHeightPercent(float percent) {
    mMinHeight = new YogaValue(percent, YogaUnit.PERCENT);
  }

  public void setMaxHeight(float maxHeight) {
    mMaxHeight = new YogaValue(maxHeight, YogaUnit.POINT);
  }

  public Spacing getMargin() {
    return mMargin;
  }

  public Spacing getPadding() {
    return mPadding;
  }

  public Spacing getBorder() {
    return mBorder;
  }

  public void setMargin(YogaEdge edge, float value) {
    set(mMargin, edge, value);
  }

  public void setPadding(YogaEdge edge, float value) {
    set(mPadding, edge, value);
  }

  public void setPosition(YogaEdge edge, float value) {
    set(mPosition, edge, value);
  }

  public void setMeasureFunction(MeasureFunction measureFunction) {
    mMeasureFunction = measureFunction;
  }

  /** Kept for a native layout; this Java layout runs only {@link MeasureFunction}s. */
  public void setMeasureFunction(YogaMeasureFunction measureFunction) {
    mYogaMeasureFunction = measureFunction;
  }

  /**
   * This copies only the direction, justifyContent and flex grow, whereas Yoga's copyStyle copies
   * every style property, sizes and spacing included.
   */
  public void copyStyle(CSSNode source) {
    mFlexDirection = source.mFlexDirection;
    mJustifyContent = source.mJustifyContent;
    mFlexGrow = source.mFlexGrow;
  }

  private static void set(Spacing spacing, YogaEdge edge, float value) {
    switch (edge) {
      case LEFT: case START: spacing.set(0, value); break;
      case TOP: spacing.set(1, value); break;
      case RIGHT: case END: spacing.set(2, value); break;
      case BOTTOM: spacing.set(3, value); break;
      case HORIZONTAL: spacing.set(0, value); spacing.set(2, value); break;
      case VERTICAL: spacing.set(1, value); spacing.set(3, value); break;
      default: for (int i = 0; i < 4; i++) spacing.set(i, value);
    }
  }

  private static float resolve(YogaValue value, float parent) {
    if (value.unit == YogaUnit.POINT) return value.value;
    if (value.unit == YogaUnit.PERCENT) return parent * value.value / 100;
    return Float.NaN;
  }

  /** Lays this node out as the root, {@code width} wide; {@code height} may be NaN (as high as its content). */
  public void calculateLayout(float width, float height) {
    layout(width, height);
  }

  /**
   * Flex grow is shared out only along a row, and column children never grow. justifyContent and
   * alignItems have no effect, and borders take up no room. Yoga's flexbox does all of these.
   */
  private void layout(float availWidth, float availHeight) {
    float w = resolve(mWidth, availWidth);
    if (Float.isNaN(w)) {
      w = availWidth;
    }
    float h = resolve(mHeight, availHeight);
    boolean row = mFlexDirection == YogaFlexDirection.ROW || mFlexDirection == YogaFlexDirection.ROW_REVERSE;
    float innerW = w - mPadding.get(0) - mPadding.get(2);
    float innerH = h - mPadding.get(1) - mPadding.get(3);
    float fixed = 0, totalFlex = 0;
    for (CSSNode child : mChildren) {
      if (child.inFlow() && row) {
        float cw = resolve(child.mWidth, innerW);
        if (!Float.isNaN(cw)) fixed += cw;
        else totalFlex += child.mFlexGrow;
        fixed += child.mMargin.get(0) + child.mMargin.get(2);
      }
    }
    float cursor = row ? mPadding.get(0) : mPadding.get(1);
    float cross = 0;
    for (CSSNode child : mChildren) {
      if (!child.inFlow()) continue;
      float cw;
      if (row) {
        cw = resolve(child.mWidth, innerW);
        // A row child with neither a width nor flex is as wide as its measure function says, or 0
        // without one, rather than as wide as its content.
        if (Float.isNaN(cw)) cw = child.mFlexGrow > 0 ? (innerW - fixed) * child.mFlexGrow / totalFlex : child.measureWidth(innerW - cursor);
      } else {
        cw = innerW - child.mMargin.get(0) - child.mMargin.get(2);
      }
      child.layout(cw, row ? innerH : Float.NaN);
      child.mLayoutX = (row ? cursor : mPadding.get(0)) + child.mMargin.get(0);
      child.mLayoutY = (row ? mPadding.get(1) : cursor) + child.mMargin.get(1);
      cursor += row ? child.mLayoutWidth + child.mMargin.get(0) + child.mMargin.get(2)
          : child.mLayoutHeight + child.mMargin.get(1) + child.mMargin.get(3);
      cross = Math.max(cross, row ? child.mLayoutHeight + child.mMargin.get(1) + child.mMargin.get(3) : 0);
    }
    if (Float.isNaN(h)) {
      if (mMeasureFunction != null && mChildren.isEmpty()) {
        MeasureOutput out = new MeasureOutput();
        mMeasureFunction.measure(this, innerW, out);
        h = out.height + mPadding.get(1) + mPadding.get(3);
      } else {
        h = row ? cross + mPadding.get(1) + mPadding.get(3) : cursor + mPadding.get(3);
      }
      // minHeight counts only when the height is unset, while maxHeight always clamps; Yoga
      // applies minHeight even when a height is set.
      float min = resolve(mMinHeight, availHeight);
      if (!Float.isNaN(min)) h = Math.max(h, min);
    }
    float max = resolve(mMaxHeight, availHeight);
    if (!Float.isNaN(max)) h = Math.min(h, max);
    mLayoutWidth = w;
    mLayoutHeight = h;
    for (CSSNode child : mChildren) {
      if (child.mPositionType == YogaPositionType.ABSOLUTE && child.mDisplay != YogaDisplay.NONE) {
        Spacing p = child.mPosition;
        // Unless both left and right are set, an absolute child takes the parent's full width and
        // its x comes from left alone, whereas Yoga sizes such a child to its content and honours
        // right.
        child.layout(p.isSet(0) && p.isSet(2) ? w - p.get(0) - p.get(2) : w, h);
        if (p.isSet(1) && p.isSet(3)) child.mLayoutHeight = h - p.get(1) - p.get(3);
        child.mLayoutX = p.get(0) + child.mMargin.get(0);
        child.mLayoutY = (p.isSet(1) || !p.isSet(3) ? p.get(1) : h - p.get(3) - child.mLayoutHeight) + child.mMargin.get(1);
      }
    }
  }

  private boolean inFlow() {
    return mPositionType != YogaPositionType.ABSOLUTE && mDisplay != YogaDisplay.NONE;
  }

  private float measureWidth(float avail) {
    if (mMeasureFunction == null) return 0;
    MeasureOutput out = new MeasureOutput();
    mMeasureFunction.measure(this, avail, out);
    return out.width;
  }
}
