// Stand-in for the Weex engine (com.taobao.weex.ui.view.listview.adapter.RecyclerViewBaseAdapter): a list's items, each item
// component's own view.
package com.taobao.weex.ui.view.listview.adapter;

import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.view.ViewGroup;

import com.taobao.weex.ui.component.WXComponent;
import com.taobao.weex.ui.component.WXVContainer;

public class RecyclerViewBaseAdapter extends RecyclerView.Adapter<RecyclerViewBaseAdapter.ItemHolder> {
  private final WXVContainer mList;

  public RecyclerViewBaseAdapter(WXVContainer list) {
    mList = list;
  }

  public WXComponent getItemComponent(int position) {
    return mList.getChild(position);
  }

  @Override
  public int getItemCount() {
    return mList.getChildCount();
  }

  @Override
  public int getItemViewType(int position) {
    return position;
  }

  @Override
  public ItemHolder onCreateViewHolder(ViewGroup parent, int viewType) {
    View view = getItemComponent(viewType).getHostView();
    if (view.getParent() != null) {
      ((ViewGroup) view.getParent()).removeView(view);
    }
    return new ItemHolder(view);
  }

  /**
   * This body is empty in the stub, so nothing is bound and each holder keeps the view its
   * component made; the Weex adapter hands binding on to its listener.
   */
  @Override
  public void onBindViewHolder(ItemHolder holder, int position) {
  }

  static class ItemHolder extends RecyclerView.ViewHolder {
    ItemHolder(View view) {
      super(view);
    }
  }
}
