// Stand-in for the Weex engine (com.taobao.weex.ui.view.WXScrollView): a vertical scroller telling its listeners of scrolls and of
// reaching the top or bottom.
package com.taobao.weex.ui.view;

import android.content.Context;
import android.widget.ScrollView;

import java.util.ArrayList;
import java.util.List;

public class WXScrollView extends ScrollView {
  public interface WXScrollViewListener {
    void onScrollChanged(WXScrollView scrollView, int x, int y, int oldx, int oldy);

    void onScrollToBottom(WXScrollView scrollView, int x, int y);

    void onScrollStopped(WXScrollView scrollView, int x, int y);

    void onScroll(WXScrollView scrollView, int x, int y);

    void onScrollToTop(WXScrollView scrollView, int x, int y);
  }

  private final List<WXScrollViewListener> mListeners = new ArrayList<>();

  public WXScrollView(Context context) {
    super(context);
  }

  public void addScrollViewListener(WXScrollViewListener listener) {
    mListeners.add(listener);
  }

  /**
   * onScrollStopped is never called in this stub, while the Weex WXScrollView calls it once a
   * scroll comes to rest.
   */
  @Override
  protected void onScrollChanged(int x, int y, int oldx, int oldy) {
    super.onScrollChanged(x, y, oldx, oldy);
    for (WXScrollViewListener listener : mListeners) {
      listener.onScrollChanged(this, x, y, oldx, oldy);
      listener.onScroll(this, x, y);
      if (y == 0) {
        listener.onScrollToTop(this, x, y);
      } else if (getChildCount() > 0 && y + getHeight() >= getChildAt(0).getHeight()) {
        listener.onScrollToBottom(this, x, y);
      }
    }
  }
}
