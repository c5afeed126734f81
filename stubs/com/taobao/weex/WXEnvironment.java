// Stand-in for the Weex engine (com.taobao.weex.WXEnvironment): the application and debug switches.
package com.taobao.weex;

import android.app.Application;
import android.content.pm.ApplicationInfo;

public class WXEnvironment {
  public static Application sApplication;
  public static boolean sDebugServerConnectable;
  public static String sRemoteDebugProxyUrl = "";

  public static boolean isApkDebugable() {
    return sApplication != null && (sApplication.getApplicationInfo().flags & ApplicationInfo.FLAG_DEBUGGABLE) != 0;
  }
}
