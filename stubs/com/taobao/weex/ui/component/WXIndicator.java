// Stand-in for the Weex engine's "indicator" component: a slider's page dots (itemColor, itemSelectedColor, itemSize; "visibility"),
// the current page's dot in the selected colour.
package com.taobao.weex.ui.component;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.support.v4.view.ViewPager;
import android.view.View;

import com.taobao.weex.WXSDKInstance;
import com.taobao.weex.dom.WXDomObject;
import com.taobao.weex.utils.WXResourceUtils;
import com.taobao.weex.utils.WXUtils;
import com.taobao.weex.utils.WXViewUtils;

public class WXIndicator extends WXComponent<WXIndicator.DotsView> {
  public WXIndicator(WXSDKInstance instance, WXDomObject dom, WXVContainer parent) {
    super(instance, dom, parent);
  }

  @Override
  protected DotsView initComponentHostView(Context context) {
    return new DotsView(context);
  }

  @Override
  protected boolean setProperty(String key, Object param) {
    int color = WXResourceUtils.getColor(WXUtils.getString(param, null));
    switch (key) {
      case "itemColor":
        if (color != Integer.MIN_VALUE) getHostView().color = color;
        return true;
      case "itemSelectedColor":
        if (color != Integer.MIN_VALUE) getHostView().selectedColor = color;
        return true;
      case "itemSize":
        getHostView().size = WXViewUtils.getRealPxByWidth(WXUtils.getFloat(param, 12f), getInstance().getInstanceViewPortWidth());
        return true;
      case "visibility":
        getHostView().setVisibility("hidden".equals(param) ? View.INVISIBLE : View.VISIBLE);
        return true;
    }
    return super.setProperty(key, param);
  }

  /** One dot a page of the pager it is shown over. */
  public static class DotsView extends View {
    int color = 0xff888888;
    int selectedColor = 0xff333333;
    float size = 10;
    private ViewPager mPager;
    private final Paint mPaint = new Paint(Paint.ANTI_ALIAS_FLAG);

    public DotsView(Context context) {
      super(context);
    }

    void setPager(ViewPager pager) {
      mPager = pager;
      pager.addOnPageChangeListener(new ViewPager.SimpleOnPageChangeListener() {
        @Override
        public void onPageSelected(int position) {
          invalidate();
        }
      });
    }

    @Override
    protected void onDraw(Canvas canvas) {
      int count = mPager == null ? 0 : mPager.getAdapter().getCount();
      float x = (getWidth() - (2 * count - 1) * size) / 2 + size / 2;
      for (int i = 0; i < count; i++, x += 2 * size) {
        mPaint.setColor(i == mPager.getCurrentItem() ? selectedColor : color);
        canvas.drawCircle(x, getHeight() / 2f, size / 2, mPaint);
      }
    }
  }
}
