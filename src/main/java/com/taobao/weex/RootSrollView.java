/*
 * Scroll container that hides its vertical scrollbar, turns off overscroll, and passes every
 * scroll callback it gets on to listeners held by a WXSDKInstance. The constructor registers one
 * internal listener. Each of that listener's five callbacks looks up the instance through a weak
 * reference and forwards the same arguments to each listener in the instance's list. Nothing is
 * passed on until setSDKInstance has been called.
 */
package com.taobao.weex;

import android.content.Context;

import com.taobao.weex.ui.view.WXScrollView;

import java.lang.ref.WeakReference;
import java.util.List;

public class RootSrollView extends WXScrollView {

  /**
   * Held weakly so this view does not keep the instance reachable; once the instance is collected,
   * get() returns null and scroll events are dropped.
   */
  private WeakReference<WXSDKInstance> mSDKInstance;

  /**
   * Replaces any earlier instance. The listener list is fetched again on every event, so listeners
   * the instance adds later are still reached.
   */
  public void setSDKInstance(WXSDKInstance sdkInstance) {
    this.mSDKInstance = new WeakReference<>(sdkInstance);
  }

  public RootSrollView(Context context) {
    super(context);
    setVerticalScrollBarEnabled(false);
    setOverScrollMode(OVER_SCROLL_NEVER);
    addScrollViewListener(new WXScrollView.WXScrollViewListener() {
      @Override
      public void onScrollChanged(WXScrollView scrollView, int x, int y, int oldx, int oldy) {
        // Covers two cases: setSDKInstance was never called, or the instance has been collected;
        // either way the event is ignored.
        if (mSDKInstance != null && mSDKInstance.get() != null) {
          List<WXScrollViewListener> list = mSDKInstance.get().getWXScrollViewListeners();
          // A null list means there are no outside listeners, so the event goes nowhere.
          if (list != null) {
            for (WXScrollViewListener l : list) {
              l.onScrollChanged(scrollView, x, y, oldx, oldy);
            }
          }
        }
      }

      @Override
      public void onScrollToBottom(WXScrollView scrollView, int x, int y) {
        if (mSDKInstance != null && mSDKInstance.get() != null) {
          List<WXScrollViewListener> list = mSDKInstance.get().getWXScrollViewListeners();
          if (list != null) {
            for (WXScrollViewListener l : list) {
              l.onScrollToBottom(scrollView, x, y);
            }
          }
        }
      }

      @Override
      public void onScrollStopped(WXScrollView scrollView, int x, int y) {
        if (mSDKInstance != null && mSDKInstance.get() != null) {
          List<WXScrollViewListener> list = mSDKInstance.get().getWXScrollViewListeners();
          if (list != null) {
            for (WXScrollViewListener l : list) {
              l.onScrollStopped(scrollView, x, y);
            }
          }
        }
      }

      @Override
      public void onScroll(WXScrollView scrollView, int x, int y) {
        if (mSDKInstance != null && mSDKInstance.get() != null) {
          List<WXScrollViewListener> list = mSDKInstance.get().getWXScrollViewListeners();
          if (list != null) {
            for (WXScrollViewListener l : list) {
              l.onScroll(scrollView, x, y);
            }
          }
        }
      }

      @Override
      public void onScrollToTop(WXScrollView scrollView, int x, int y) {
        if (mSDKInstance != null && mSDKInstance.get() != null) {
          List<WXScrollViewListener> list = mSDKInstance.get().getWXScrollViewListeners();
          if (list != null) {
            for (WXScrollViewListener l : list) {
              l.onScrollToTop(scrollView, x, y);
            }
          }
        }
      }
    });
  }
}
