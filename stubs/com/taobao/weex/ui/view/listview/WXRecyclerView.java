// Stand-in for the Weex engine (com.taobao.weex.ui.view.listview.WXRecyclerView): the list's RecyclerView.
package com.taobao.weex.ui.view.listview;

import android.content.Context;
import android.support.v7.widget.RecyclerView;

public class WXRecyclerView extends RecyclerView {
  private final boolean mScrollPage;

  public WXRecyclerView(Context context, boolean scrollPage) {
    super(context);
    mScrollPage = scrollPage;
  }

  public boolean isScrollPage() {
    return mScrollPage;
  }
}
