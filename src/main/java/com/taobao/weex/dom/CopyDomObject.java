/*
 * Snapshot of a DOM node taken through the ImmutableDomObject interface. toCopyDom reads each
 * property of the source once and stores it in a field, and the getters return those stored values
 * with no further work. Styles, events and attributes are cloned at copy time. The Spacing and
 * YogaValue objects and the extra object are stored as the same references the source returned, so
 * the snapshot shares them with the source.
 */
package com.taobao.weex.dom;

import com.facebook.yoga.YogaValue;
import com.taobao.weex.dom.flex.Spacing;

public class CopyDomObject implements ImmutableDomObject {

  private String mRef;
  private String mId;
  private float mLayoutWidth;
  private float mLayoutHeight;
  private YogaValue mWidth;
  private YogaValue mHeight;
  private Spacing mMargin;
  private Spacing mPadding;
  private Spacing mBorder;
  private float mLayoutX;
  private float mLayoutY;
  private boolean mIsFixed;
  private WXStyle mStyles;
  private WXEvent mEvents;
  private WXAttr mAttrs;
  /**
   * Passed through by reference from the source, not cloned, unlike styles, events and attributes.
   */
  private Object mExtra;
  private String mType;

  /**
   * Package-private, so code outside the package builds copies through toCopyDom. Arguments are
   * stored as given, with no null checks.
   */
  CopyDomObject(String ref, String id, float layoutWidth, float layoutHeight, YogaValue width,
                YogaValue height, Spacing margin, Spacing padding, Spacing border, float layoutX, float layoutY, boolean
                isFixed, WXStyle styles, WXEvent events, WXAttr attrs, Object extra, String type) {
    mRef = ref;
    mId = id;
    mLayoutWidth = layoutWidth;
    mLayoutHeight = layoutHeight;
    mWidth = width;
    mHeight = height;
    mMargin = margin;
    mPadding = padding;
    mBorder = border;
    mLayoutX = layoutX;
    mLayoutY = layoutY;
    mIsFixed = isFixed;
    mStyles = styles;
    mEvents = events;
    mAttrs = attrs;
    mExtra = extra;
    mType = type;
  }

  /**
   * getStyles, getEvents and getAttrs of the source must not return null, because clone is called
   * on each; a null from any of them throws NullPointerException. The other getters may return
   * null, and that null is stored as is.
   */
  public static ImmutableDomObject toCopyDom(ImmutableDomObject source) {
    return new CopyDomObject(source.getRef(), source.getId(), source.getLayoutWidth(),
                             source.getLayoutHeight(), source.getWidth(), source.getHeight(),
                             source.getMargin(), source.getPadding(), source.getBorder(),
                             source.getLayoutX(), source.getLayoutY(), source.isFixed(),
                             source.getStyles().clone(), source.getEvents().clone(),
                             source.getAttrs().clone(), source.getExtra(), source.getType());
  }

  @Override
  public WXAttr getAttrs() {
    return mAttrs;
  }

  @Override
  public Spacing getBorder() {
    return mBorder;
  }

  @Override
  public WXEvent getEvents() {
    return mEvents;
  }

  @Override
  public Object getExtra() {
    return mExtra;
  }

  @Override
  public YogaValue getHeight() {
    return mHeight;
  }

  @Override
  public float getLayoutHeight() {
    return mLayoutHeight;
  }

  @Override
  public float getLayoutWidth() {
    return mLayoutWidth;
  }

  @Override
  public float getLayoutX() {
    return mLayoutX;
  }

  @Override
  public float getLayoutY() {
    return mLayoutY;
  }

  @Override
  public Spacing getMargin() {
    return mMargin;
  }

  @Override
  public Spacing getPadding() {
    return mPadding;
  }

  @Override
  public String getRef() {
    return mRef;
  }

  @Override
  public String getId() {
    return mId;
  }

  @Override
  public WXStyle getStyles() {
    return mStyles;
  }

  @Override
  public String getType() {
    return mType;
  }

  @Override
  public YogaValue getWidth() {
    return mWidth;
  }

  @Override
  public boolean isFixed() {
    return mIsFixed;
  }

}
