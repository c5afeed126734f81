// Stand-in for the Weex engine (com.taobao.weex.ui.view.WXEditText): a text input's view.
package com.taobao.weex.ui.view;

import android.content.Context;
import android.support.v7.widget.AppCompatEditText;

public class WXEditText extends AppCompatEditText {
  public WXEditText(Context context) {
    super(context);
  }
}
