// Stand-in for the Weex engine (com.taobao.weex.ui.view.WXTextView): a text's view.
package com.taobao.weex.ui.view;

import android.content.Context;
import android.support.v7.widget.AppCompatTextView;

public class WXTextView extends AppCompatTextView {
  public WXTextView(Context context) {
    super(context);
  }
}
