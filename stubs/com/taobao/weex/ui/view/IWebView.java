// Stand-in for the Weex engine (com.taobao.weex.ui.view.IWebView): a web view the app supplies for web content.
package com.taobao.weex.ui.view;

import android.view.View;

public interface IWebView {
  boolean canBack();

  void goBack();

  boolean canForward();

  void goForward();

  void loadUrl(String url);

  void reload();

  void setShowLoading(boolean showLoading);

  void setOnErrorListener(OnErrorListener listener);

  void setOnPageListener(OnPageListener listener);

  View getView();

  void destroy();

  interface OnErrorListener {
    void onError(String type, Object message);
  }

  interface OnPageListener {
    void onPageStart(String url);

    void onPageFinish(String url, boolean canGoBack, boolean canGoForward);

    void onReceivedTitle(String title);
  }
}
