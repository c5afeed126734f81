// Stand-in for the Weex engine (com.taobao.weex.dom.WXDomObject): a DOM node parsed from the page's DOM JSON
// ({ref, type, attr, style, event, children}); its styles drive the Java layout of CSSNode.
package com.taobao.weex.dom;

import android.os.Message;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
import com.facebook.yoga.YogaEdge;
import com.facebook.yoga.YogaFlexDirection;
import com.facebook.yoga.YogaPositionType;
import com.taobao.weex.WXSDKEngine;
import com.taobao.weex.WXSDKInstance;
import com.taobao.weex.WXSDKManager;
import com.taobao.weex.dom.flex.CSSDisplay;
import com.taobao.weex.dom.flex.CSSNode;
import com.taobao.weex.utils.WXUtils;
import com.taobao.weex.utils.WXViewUtils;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class WXDomObject extends CSSNode implements ImmutableDomObject {
  public interface Consumer {
    void accept(WXDomObject dom);
  }

  private static final List<String> EDGES = Arrays.asList("Left", "Top", "Right", "Bottom");
  private static final YogaEdge[] YOGA_EDGES = {YogaEdge.LEFT, YogaEdge.TOP, YogaEdge.RIGHT, YogaEdge.BOTTOM};

  public WXDomObject parent;
  private String mRef = "";
  private String mType = "";
  private WXStyle mStyles = new WXStyle();
  private WXAttr mAttrs = new WXAttr();
  private WXEvent mEvents = new WXEvent();
  private final ArrayList<WXDomObject> mDomChildren = new ArrayList<>();
  private WXSDKInstance mDomContext;
  private int mViewPortWidth = 750;
  private boolean mVirtual;
  protected Object mExtra;

  public WXDomObject() {
  }

  /** Builds the node of {@code json} (class registered for its type) and its children. */
  public static WXDomObject parse(JSONObject json, WXSDKInstance instance, WXDomObject parent) {
    Class<? extends WXDomObject> clazz = WXSDKEngine.getDomObjectClass(json.getString("type"));
    WXDomObject dom;
    try {
      dom = clazz.newInstance();
    } catch (Exception e) {
      throw new IllegalArgumentException("cannot create " + clazz, e);
    }
    dom.mDomContext = instance;
    dom.mViewPortWidth = instance.getInstanceViewPortWidth();
    dom.parent = parent;
    dom.parseFromJson(json);
    JSONArray children = json.getJSONArray("children");
    for (int i = 0; children != null && i < children.size(); i++) {
      dom.add(parse(children.getJSONObject(i), instance, dom), -1);
    }
    return dom;
  }

  public void parseFromJson(JSONObject json) {
    if (json.containsKey("ref")) mRef = json.getString("ref");
    if (json.containsKey("type")) mType = json.getString("type");
    if (json.getJSONObject("attr") != null) mAttrs.putAll(json.getJSONObject("attr"));
    if (json.getJSONObject("style") != null) mStyles.putAll(json.getJSONObject("style"), false);
    if (json.getJSONArray("event") != null) {
      for (Object type : json.getJSONArray("event")) {
        if (!mEvents.contains(type)) mEvents.add(String.valueOf(type));
      }
    }
    Map<String, String> defaults = getDefaultStyle();
    if (defaults != null) {
      for (Map.Entry<String, String> entry : defaults.entrySet()) {
        if (!mStyles.containsKey(entry.getKey())) mStyles.put(entry.getKey(), entry.getValue());
      }
    }
    applyStyle(mStyles);
  }

  protected Map<String, String> getDefaultStyle() {
    return new HashMap<>();
  }

  public void layoutBefore() {
  }

  public void layoutAfter() {
  }

  public void traverseTree(Consumer... actions) {
    for (Consumer action : actions) {
      action.accept(this);
    }
    for (int i = 0; i < childCount(); i++) {
      getChild(i).traverseTree(actions);
    }
  }

  public void add(WXDomObject child, int index) {
    if (index < 0 || index > mDomChildren.size()) {
      index = mDomChildren.size();
    }
    mDomChildren.add(index, child);
    child.parent = this;
    if (child.mDomContext == null) {
      child.mDomContext = mDomContext;
      child.mViewPortWidth = mViewPortWidth;
    }
    addChildAt(child, Math.min(index, getChildCount()));
  }

  public void remove(WXDomObject child) {
    mDomChildren.remove(child);
    CSSNode layoutParent = child.getParent();
    if (layoutParent != null) {
      for (int i = 0; i < layoutParent.getChildCount(); i++) {
        if (layoutParent.getChildAt(i) == child) {
          layoutParent.removeChildAt(i);
          break;
        }
      }
    }
  }

  public void destroy() {
    for (WXDomObject child : mDomChildren) {
      child.destroy();
    }
    mDomChildren.clear();
  }

  public int childCount() {
    return mDomChildren.size();
  }

  public WXDomObject getChild(int index) {
    return mDomChildren.get(index);
  }

  public void updateAttr(Map<String, Object> attrs) {
    mAttrs.putAll(attrs);
  }

  public void updateStyle(Map<String, Object> styles) {
    updateStyle(styles, false);
  }

  public void updateStyle(Map<String, Object> styles, boolean byPesud) {
    mStyles.putAll(styles, byPesud);
    applyStyle(styles);
  }

  /** Sends a style change of this node through the DOM manager, which updates the node, the layout and the component. */
  public void notifyNativeStyleChanged(Map<String, Object> styles) {
    WXDomTask task = new WXDomTask();
    task.instanceId = mDomContext.getInstanceId();
    task.args = new ArrayList<>();
    task.args.add(mRef);
    task.args.add(styles);
    Message message = Message.obtain();
    message.what = WXDomManager.UPDATE_STYLE;
    message.obj = task;
    WXSDKManager.getInstance().getWXDomManager().sendMessage(message);
  }

  private void applyStyle(Map<String, Object> styles) {
    for (Map.Entry<String, Object> entry : styles.entrySet()) {
      String key = entry.getKey();
      String value = WXUtils.getString(entry.getValue(), "");
      // Only these keys reach the layout node. justifyContent, alignItems, min sizes and border
      // widths stay in the styles and are never applied, while Weex applies them to its layout.
      switch (key) {
        case "width":
        case "height":
          if (value.endsWith("%")) {
            float percent = WXUtils.getFloat(value.substring(0, value.length() - 1), Float.NaN);
            if (key.equals("width")) setWidthPercent(percent); else setHeightPercent(percent);
          } else if (!Float.isNaN(px(value))) {
            if (key.equals("width")) setWidth(px(value)); else setHeight(px(value));
          }
          break;
        case "maxHeight":
          setMaxHeight(px(value));
          break;
        case "flexDirection":
          setFlexDirection(value.startsWith("row") ? YogaFlexDirection.ROW : YogaFlexDirection.COLUMN);
          break;
        case "flex":
          setFlex(WXUtils.getFloat(value, 0f));
          break;
        case "position":
          // Here fixed is laid out like absolute, against the parent, whereas in Weex a fixed node
          // is placed against the page's viewport.
          setPositionType("absolute".equals(value) || "fixed".equals(value) ? YogaPositionType.ABSOLUTE : YogaPositionType.RELATIVE);
          break;
        case "display":
          setDisplay("none".equals(value) ? CSSDisplay.NONE : CSSDisplay.FLEX);
          break;
        case "margin":
          setMargin(YogaEdge.ALL, px(value));
          break;
        case "padding":
          setPadding(YogaEdge.ALL, px(value));
          break;
        default:
          int edge = EDGES.indexOf(key.replaceFirst("^(margin|padding)", ""));
          if (edge >= 0 && key.startsWith("margin")) setMargin(YOGA_EDGES[edge], px(value));
          else if (edge >= 0 && key.startsWith("padding")) setPadding(YOGA_EDGES[edge], px(value));
          else if (EDGES.indexOf(Character.toUpperCase(key.charAt(0)) + key.substring(1)) >= 0) {
            setPosition(YOGA_EDGES[EDGES.indexOf(Character.toUpperCase(key.charAt(0)) + key.substring(1))], px(value));
          }
      }
    }
  }

  private float px(String value) {
    return WXViewUtils.getRealPxByWidth(WXUtils.getFloat(value, Float.NaN), mViewPortWidth);
  }

  public WXStyle getStyles() {
    return mStyles;
  }

  public WXAttr getAttrs() {
    return mAttrs;
  }

  public WXEvent getEvents() {
    return mEvents;
  }

  public Object getExtra() {
    return mExtra;
  }

  public String getRef() {
    return mRef;
  }

  public String getId() {
    Object id = mAttrs.get("id");
    return id == null ? null : id.toString();
  }

  public String getType() {
    return mType;
  }

  public boolean isFixed() {
    return "fixed".equals(mStyles.get("position"));
  }

  public boolean isDisplay() {
    return getDisplay() != CSSDisplay.NONE;
  }

  public boolean isCloneThis() {
    return false;
  }

  public int getViewPortWidth() {
    return mViewPortWidth;
  }

  public WXSDKInstance getDomContext() {
    return mDomContext;
  }

  public void setVirtualNode(boolean virtual) {
    mVirtual = virtual;
  }
}
