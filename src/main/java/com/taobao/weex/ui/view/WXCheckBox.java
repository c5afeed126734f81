/*
 * Compat checkbox subclass that only forwards its context to the superclass constructor.
 */
package com.taobao.weex.ui.view;

import android.content.Context;
import android.support.v7.widget.AppCompatCheckBox;

public class WXCheckBox extends AppCompatCheckBox {

  public WXCheckBox(Context context) {
    super(context);
  }
}
