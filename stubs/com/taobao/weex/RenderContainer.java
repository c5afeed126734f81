// Stand-in for the Weex engine (com.taobao.weex.RenderContainer): the layout an instance renders into.
package com.taobao.weex;

import android.content.Context;
import android.widget.FrameLayout;

/**
 * Weex's RenderContainer reports its size changes to its instance, but this stub is a plain
 * FrameLayout.
 */
public class RenderContainer extends FrameLayout {
  public RenderContainer(Context context) {
    super(context);
  }
}
