// Stand-in for the Weex engine (com.taobao.weex.utils.ATagUtil): an <a> click opens its href through the page's router module
// (system.router push {uri}).
package com.taobao.weex.utils;

import android.view.View;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
import com.taobao.weex.bridge.WXBridgeManager;

public class ATagUtil {
  public static void onClick(View widget, String instanceId, String url) {
    JSONObject params = new JSONObject();
    params.put("uri", url);
    JSONArray args = new JSONArray();
    args.add(params);
    WXBridgeManager.getInstance().callModuleMethod(instanceId, "system.router", "push", args);
  }
}
