/*
 * Extends the Weex slider into a swiper component. The autoplay and indicator props are mapped
 * onto the slider's own setters, and a script-callable swipeTo jumps to a page after checking its
 * bounds. A DOM node type is also supplied: on each tree traversal it makes sure one indicator
 * child exists and restyles it from the swiper's own attributes and styles, then runs the normal
 * traversal.
 */
package io.dcloud.qapp.extend.component;

import android.text.TextUtils;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;
import com.taobao.weex.WXSDKInstance;
import com.taobao.weex.annotation.JSMethod;
import com.taobao.weex.dom.WXDomObject;
import com.taobao.weex.ui.component.WXComponentProp;
import com.taobao.weex.ui.component.WXSlider;
import com.taobao.weex.ui.component.WXVContainer;
import com.taobao.weex.utils.WXUtils;

public class WXSwiper extends WXSlider {
  @Deprecated
  public WXSwiper(WXSDKInstance instance, WXDomObject node, WXVContainer parent, String instanceId, boolean lazy) {
    // The extra instance id and lazy flag are ignored, so construction is the same as the
    // three-argument form.
    this(instance,node,parent);
  }

  public WXSwiper(WXSDKInstance instance, WXDomObject node, WXVContainer parent) {
    super(instance, node, parent);
  }
  @Override
  protected boolean setProperty(String key, Object param) {
    boolean result = true;
    switch(key){
      case "autoplay":
        // A value that does not convert to a string is dropped here, yet the method still reports
        // the key as handled and the parent class never sees it.
        String value = WXUtils.getString(param,null);
        if(value!=null)
          setAutoPlay(value);
        break;
      default:
        result = super.setProperty(key,param);
    }
    return result;
  }

  @WXComponentProp(name = "autoplay")
  @Override
  public void setAutoPlay(String autoPlay) {
    super.setAutoPlay(autoPlay);
  }

  @WXComponentProp(name = "indicator")
  public void setIndicator(String showIndicators) {
    super.setShowIndicators(showIndicators);
  }

  @JSMethod
  public void swipeTo(String str){
    // The argument is JSON text. For example, {"index":2} with three real pages selects page 2. An
    // index of 3 or -1, a missing index key, or an empty string leaves the current page unchanged.
    if(!TextUtils.isEmpty(str)){
      JSONObject obj = JSON.parseObject(str);
      if(obj.containsKey("index")){
        int index = obj.getIntValue("index");
        if(index>=0&&index<mAdapter.getRealCount()){
          this.setIndex(index);
        }
      }
    }
  }

  public static class IndicatorDomObject extends WXDomObject {
    @Override
    public void traverseTree(Consumer... action) {
      // Reuses the first child whose type is indicator if there is one; otherwise a fresh node is
      // appended to the end to hold the indicator.
      WXDomObject domObject = null;
      int childCount = childCount();
      for (int i = 0; i < childCount; i++) {
        if (getChild(i).getType().equals("indicator")) {
          domObject = getChild(i);
          break;
        }
      }
      if (domObject == null) {
        domObject = new WXDomObject();
        add(domObject, -1);
      }
      String ref = getRef();

      Boolean visible = WXUtils.getBoolean(getAttrs().get("indicator"), true);
      String indicatorColor = WXUtils.getString(getStyles().get("indicatorColor"), "");
      String indicatorSelectedColor = WXUtils.getString(getStyles().get("indicatorSelectedColor"), "");
      // Size falls back to 12 when the style is absent. If it is present but empty, height still
      // becomes 12 while itemSize is left out.
      String indicatorSize = WXUtils.getString(getStyles().get("indicatorSize"), "12");
      JSONObject indicatorStyle = new JSONObject();
      indicatorStyle.put("visibility", visible ? "visible" : "hidden");
      indicatorStyle.put("position", "absolute");
      indicatorStyle.put("left", 0);
      indicatorStyle.put("right", 0);
      indicatorStyle.put("bottom", 20);
      indicatorStyle.put("height", TextUtils.isEmpty(indicatorSize) ? "12" : indicatorSize);
      if (!TextUtils.isEmpty(indicatorColor)) {
        indicatorStyle.put("itemColor", indicatorColor);
      }
      if (!TextUtils.isEmpty(indicatorSelectedColor)) {
        indicatorStyle.put("itemSelectedColor", indicatorSelectedColor);
      }
      if (!TextUtils.isEmpty(indicatorSize)) {
        indicatorStyle.put("itemSize", indicatorSize);
      }
      JSONObject json = new JSONObject();
      json.put("ref", ref + "_indicator");
      json.put("type", "indicator");
      json.put("style", indicatorStyle);
      domObject.parseFromJson(json);
      super.traverseTree(action);
    }
  }
}
