// Stand-in for the Weex engine (com.taobao.weex.ui.component.list.WXListComponent): the "list": its items in a WXRecyclerView
// laid out by FullyGridLayoutManager (one column; with "scrollpage" it is as high as all its items).
package com.taobao.weex.ui.component.list;

import android.content.Context;
import android.support.v7.widget.RecyclerView;
import android.view.View;

import com.taobao.weex.WXSDKInstance;
import com.taobao.weex.dom.WXDomObject;
import com.taobao.weex.ui.component.WXVContainer;
import com.taobao.weex.ui.view.listview.FullyGridLayoutManager;
import com.taobao.weex.ui.view.listview.WXRecyclerView;
import com.taobao.weex.ui.view.listview.adapter.RecyclerViewBaseAdapter;
import com.taobao.weex.utils.WXUtils;

public class WXListComponent extends WXVContainer<WXRecyclerView> {
  public WXListComponent(WXSDKInstance instance, WXDomObject dom, WXVContainer parent) {
    super(instance, dom, parent);
  }

  @Override
  protected WXRecyclerView initComponentHostView(Context context) {
    WXRecyclerView view = new WXRecyclerView(context, WXUtils.getBoolean(getDomObject().getAttrs().get("scrollpage"), false));
    view.setLayoutManager(new FullyGridLayoutManager(context, 1, RecyclerView.VERTICAL, false, view));
    view.setAdapter(new RecyclerViewBaseAdapter(this));
    return view;
  }

  @Override
  public void addSubView(View child, int index) {
    getHostView().getAdapter().notifyDataSetChanged();
  }
}
