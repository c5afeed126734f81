// Stand-in for the Weex engine (com.taobao.weex.utils.WXLogUtils): debug log.
package com.taobao.weex.utils;

import android.util.Log;

public class WXLogUtils {
  /**
   * This stub always logs, while Weex's WXLogUtils logs only in debug mode.
   */
  public static void d(String msg) {
    Log.d("weex", msg);
  }
}
