// Stand-in for the Weex engine (com.taobao.weex.ui.component.WXVContainer): a component whose children's views go into its own.
package com.taobao.weex.ui.component;

import android.view.View;
import android.view.ViewGroup;

import com.taobao.weex.WXSDKInstance;
import com.taobao.weex.dom.WXDomObject;

import java.util.ArrayList;

public abstract class WXVContainer<T extends ViewGroup> extends WXComponent<T> {
  protected ArrayList<WXComponent> mChildren = new ArrayList<>();

  public WXVContainer(WXSDKInstance instance, WXDomObject dom, WXVContainer parent) {
    super(instance, dom, parent);
  }

  public WXVContainer(WXSDKInstance instance, WXDomObject dom, WXVContainer parent, boolean lazy) {
    super(instance, dom, parent);
  }

  public WXVContainer(WXSDKInstance instance, WXDomObject dom, WXVContainer parent, String instanceId, boolean isLazy) {
    super(instance, dom, parent);
  }

  public ViewGroup getRealView() {
    return getHostView();
  }

  public int getChildCount() {
    return mChildren.size();
  }

  public WXComponent getChild(int index) {
    return mChildren.get(index);
  }

  public int indexOf(WXComponent child) {
    return mChildren.indexOf(child);
  }

  public void addChild(WXComponent child) {
    mChildren.add(child);
  }

  public void addSubView(View child, int index) {
    if (index < 0 || index > getRealView().getChildCount()) {
      index = -1;
    }
    getRealView().addView(child, index);
  }

  public void remove(WXComponent child, boolean destroy) {
    mChildren.remove(child);
    if (child.getHostView() != null && child.getHostView().getParent() == getRealView()) {
      getRealView().removeView(child.getHostView());
    }
    if (destroy) {
      // This stub only calls onActivityDestroy; the engine calls the child's destroy, which also
      // releases the child and its subtree.
      child.onActivityDestroy();
    }
  }

  public ViewGroup.LayoutParams getChildLayoutParams(WXComponent child, View childView, int width, int height, int left, int top, int right, int bottom) {
    ViewGroup.LayoutParams lp = childView.getLayoutParams();
    if (lp == null) {
      lp = new ViewGroup.MarginLayoutParams(width, height);
    } else {
      lp.width = width;
      lp.height = height;
    }
    if (lp instanceof ViewGroup.MarginLayoutParams) {
      ((ViewGroup.MarginLayoutParams) lp).setMargins(left, top, right, bottom);
    }
    return lp;
  }
}
