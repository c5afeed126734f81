// Stand-in for the Weex engine (com.taobao.weex.ui.component.WXSlider): pages in a ViewPager, an indicator child over them;
// "index" selects a page, "autoplay" moves on every 3 s (back to the first when "infinite", the default), and a page change
// fires "change" {index}.
package com.taobao.weex.ui.component;

import android.content.Context;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;

import com.taobao.weex.WXSDKInstance;
import com.taobao.weex.dom.WXDomObject;
import com.taobao.weex.utils.WXUtils;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class WXSlider extends WXVContainer<FrameLayout> {
  /**
   * Fixed in this stub; the engine's slider reads the interval attribute, 3000 ms by default.
   */
  private static final long INTERVAL = 3000;
  protected ViewPager.OnPageChangeListener mPageChangeListener = new ViewPager.SimpleOnPageChangeListener() {
    @Override
    public void onPageSelected(int position) {
      if (getDomObject().getEvents().contains("change")) {
        Map<String, Object> params = new HashMap<>();
        params.put("index", mAdapter.getRealPosition(position));
        fireEvent("change", params, null);
      }
    }
  };
  protected CirclePageAdapter mAdapter;
  private ViewPager mViewPager;
  private boolean mInfinite = true;
  private final Runnable mAutoPlay = new Runnable() {
    @Override
    public void run() {
      int next = mViewPager.getCurrentItem() + 1;
      if (next >= mAdapter.getCount()) {
        if (!mInfinite) {
          return;
        }
        next = 0;
      }
      mViewPager.setCurrentItem(next);
      mViewPager.postDelayed(this, INTERVAL);
    }
  };

  public WXSlider(WXSDKInstance instance, WXDomObject dom, WXVContainer parent) {
    super(instance, dom, parent);
  }

  @Override
  protected FrameLayout initComponentHostView(Context context) {
    mInfinite = WXUtils.getBoolean(getDomObject().getAttrs().get("infinite"), true);
    FrameLayout host = new FrameLayout(context);
    mViewPager = new ViewPager(context);
    mAdapter = new CirclePageAdapter();
    mViewPager.setAdapter(mAdapter);
    mViewPager.addOnPageChangeListener(mPageChangeListener);
    host.addView(mViewPager, new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
    return host;
  }

  @Override
  public ViewGroup getRealView() {
    return mViewPager;
  }

  public ViewPager getViewPager() {
    return mViewPager;
  }

  @Override
  public void addSubView(View child, int index) {
    if (getChild(index) instanceof WXIndicator) {
      ((WXIndicator.DotsView) child).setPager(mViewPager);
      getHostView().addView(child);
    } else {
      mAdapter.addPageView(child, index);
    }
  }

  @Override
  protected boolean setProperty(String key, Object param) {
    switch (key) {
      case "index":
        setIndex(WXUtils.getInt(param));
        return true;
      case "autoplay":
        setAutoPlay(WXUtils.getString(param, "false"));
        return true;
    }
    return super.setProperty(key, param);
  }

  public void setIndex(int index) {
    mViewPager.setCurrentItem(index);
  }

  public void setAutoPlay(String autoPlay) {
    mViewPager.removeCallbacks(mAutoPlay);
    if (Boolean.parseBoolean(autoPlay)) {
      mViewPager.postDelayed(mAutoPlay, INTERVAL);
    }
  }

  /**
   * Not annotated in this stub, so updateProperties never reaches it; the engine binds it to the
   * showIndicators attribute.
   */
  public void setShowIndicators(String show) {
    for (WXComponent child : mChildren) {
      if (child instanceof WXIndicator) {
        child.getHostView().setVisibility(Boolean.parseBoolean(show) ? View.VISIBLE : View.INVISIBLE);
      }
    }
  }

  @Override
  public void onActivityDestroy() {
    super.onActivityDestroy();
    mViewPager.removeCallbacks(mAutoPlay);
  }

  /** The slider's pages, one view each. */
  public static class CirclePageAdapter extends PagerAdapter {
    private final List<View> mViews = new ArrayList<>();

    void addPageView(View view, int index) {
      mViews.add(index < 0 || index > mViews.size() ? mViews.size() : index, view);
      notifyDataSetChanged();
    }

    public int getRealCount() {
      return mViews.size();
    }

    public int getRealPosition(int position) {
      return mViews.isEmpty() ? 0 : position % mViews.size();
    }

    @Override
    public int getCount() {
      return mViews.size();
    }

    @Override
    public Object instantiateItem(ViewGroup container, int position) {
      View view = mViews.get(position);
      if (view.getParent() != null) {
        ((ViewGroup) view.getParent()).removeView(view);
      }
      container.addView(view);
      return view;
    }

    @Override
    public void destroyItem(ViewGroup container, int position, Object object) {
      container.removeView((View) object);
    }

    @Override
    public boolean isViewFromObject(View view, Object object) {
      return view == object;
    }

    @Override
    public int getItemPosition(Object object) {
      return POSITION_NONE;
    }
  }
}
