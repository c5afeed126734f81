// Stand-in for the Weex engine (com.taobao.weex.ui.view.WXFrameLayout): a container's view.
package com.taobao.weex.ui.view;

import android.content.Context;
import android.widget.FrameLayout;

public class WXFrameLayout extends FrameLayout {
  public WXFrameLayout(Context context) {
    super(context);
  }
}
