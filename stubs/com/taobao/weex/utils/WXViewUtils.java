// Stand-in for the Weex engine (com.taobao.weex.utils.WXViewUtils): converts page px (a viewport, 750 by default, spans the screen
// width) to device px and back, and tells whether a view is on screen.
package com.taobao.weex.utils;

import android.content.Context;
import android.graphics.Rect;
import android.view.View;

import com.taobao.weex.WXEnvironment;
import com.taobao.weex.WXSDKInstance;
import com.taobao.weex.WXSDKManager;

public class WXViewUtils {
  public static int getScreenWidth() {
    return WXEnvironment.sApplication.getResources().getDisplayMetrics().widthPixels;
  }

  public static int getScreenHeight(Context context) {
    return context.getResources().getDisplayMetrics().heightPixels;
  }

  /**
   * The result is not rounded here; Weex's getRealPxByWidth rounds it and turns a small positive
   * value below 1 into 1.
   */
  public static float getRealPxByWidth(float pxValue, int customViewport) {
    return pxValue * getScreenWidth() / customViewport;
  }

  public static float getWebPxByWidth(float pxValue, int customViewport) {
    return pxValue * customViewport / getScreenWidth();
  }

  /** The height of the instance's view, or -1 when it has none (yet). */
  public static int getWeexHeight(String instanceId) {
    WXSDKInstance instance = WXSDKManager.getInstance().getSDKInstance(instanceId);
    return instance == null || instance.getContainerView() == null ? -1 : instance.getContainerView().getHeight();
  }

  public static boolean onScreenArea(View view) {
    return view != null && view.isShown() && view.getGlobalVisibleRect(new Rect());
  }
}
