/*
 * Compat radio button subclass that only passes its context to the superclass constructor.
 */
package com.taobao.weex.ui.view;

import android.content.Context;
import android.support.v7.widget.AppCompatRadioButton;

public class WXRadioButton extends AppCompatRadioButton {

  public WXRadioButton( Context context) {
    super(context);
  }

}
