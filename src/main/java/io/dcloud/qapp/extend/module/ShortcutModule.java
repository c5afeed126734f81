/*
 * Checks for, and creates, a home-screen shortcut for the app that owns the current page, using
 * the app name and package name from the page's AppInterface. When no page webview is registered
 * for this instance, both methods return without calling the callback.
 */
package io.dcloud.qapp.extend.module;

import com.taobao.weex.annotation.JSMethod;
import com.taobao.weex.bridge.JSCallback;

import io.dcloud.qapp.AppInterface;
import io.dcloud.qapp.cache.PageManager;
import io.dcloud.qapp.log.ShortcutHelper;

import java.util.HashMap;

public class ShortcutModule extends BaseModule {

  @JSMethod(uiThread = false)
  public void hasInstalled(final HashMap<String, Object> options, final JSCallback callback) {
    AppInterface wv = PageManager.getInstance().getPageWebView(mWXSDKInstance.getInstanceId());
    if (wv != null) {
      boolean isInstalled = ShortcutHelper.hasShortcut(mWXSDKInstance.getContext(), wv.getAppName());
      if (callback != null) {
        successCallback(callback, isInstalled, false);
      }
    }
  }

  @JSMethod(uiThread = true)
  public void install(final HashMap<String, Object> options, final JSCallback callback) {
    AppInterface wv = PageManager.getInstance().getPageWebView(mWXSDKInstance.getInstanceId());
    if (wv != null) {
      // Success with no data is sent once this call returns.
      ShortcutHelper.createShortcutWithIcon(mWXSDKInstance.getContext(), wv.getAppName(), wv.getPackageName());
      if (callback != null) {
        successCallback(callback, null, false);
      }
    }
  }

}
