/*
 * Keeps one static vertical root layout that holds a title bar, and passes title-bar calls from an
 * Activity on to that title bar. getWebAppRootView must run first. It builds the root layout with
 * a TitleBarView carrying RInformation.DCLOUD_TITLE_VIEW_ID. Every other method does nothing, or
 * returns false or 0, while rootView is null. They find the title bar by that id in the activity
 * window's decor view, so they only reach it after the caller has attached the root layout to that
 * window.
 */
package io.dcloud.appstream.actionbar;

import android.app.Activity;
import android.graphics.Color;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;

import io.dcloud.RInformation;
import io.dcloud.appstream.actionbar.widget.RootLayout;
import io.dcloud.appstream.actionbar.widget.TitleBarView;
import io.dcloud.common.DHInterface.IApp;
import io.dcloud.common.DHInterface.IReflectAble;
import io.dcloud.common.DHInterface.IWebview;

public class StreamAppActionBarUtil implements IReflectAble {
	/**
	 * Shared by every caller in the process. getWebAppRootView replaces it when the current
	 * instance still has a parent.
	 */
	public static LinearLayout rootView; // 流应用根容器

	/**
	 * 初始化根布局
	 * 
	 * @param activity
	 * @return 根布局
	 */
	public static LinearLayout getWebAppRootView(Activity activity) {
		// A root that is still attached to a parent is detached, emptied and dropped, so the block
		// below builds a fresh one. An existing root with no parent is returned unchanged.
		if (rootView != null && rootView.getParent() != null) {
			ViewGroup vg = (ViewGroup) rootView.getParent();
			vg.removeView(rootView);
			rootView.removeAllViews();
			rootView = null;
		}
		if (rootView == null) {
			rootView = new RootLayout(activity);
			rootView.setOrientation(LinearLayout.VERTICAL);
			rootView.setBackgroundColor(Color.parseColor("#FFFFFF"));

			TitleBarView view = new TitleBarView(activity);
			view.setId(RInformation.DCLOUD_TITLE_VIEW_ID);
			rootView.addView(view);
			// The title bar starts GONE and stays hidden until showTitleView or setTitlebarVisible
			// reveals it.
			view.setVisibility(View.GONE);
		}
		return rootView;
	}

	/**
	 * 获取标题栏视图
	 * 
	 * @param activity
	 * @return
	 */
	public static TitleBarView getTitleView(Activity activity) {
		if (rootView != null) {
			// The search goes through the activity's decor view, not through rootView. It
			// therefore returns null when rootView was created but is not attached under this
			// activity's window.
			TitleBarView view = (TitleBarView) activity.getWindow().getDecorView().findViewById(RInformation.DCLOUD_TITLE_VIEW_ID);
			if (view != null) {
				return view;
			}
		}
		return null;

	}

	/**
	 * 更新标题数据
	 * 
	 * @param activity
	 * @param iApp
	 */
	public static void UpdateTitle(Activity activity, IApp iApp) {
		if (rootView != null) {
			TitleBarView view = getTitleView(activity);
			// A hidden title bar is skipped, so title data set while it is GONE is not applied
			// here.
			if (view != null && view.getVisibility() == View.VISIBLE) {
				view.setTitleData(iApp);
			}
		}
	}

	/**
	 * 显示更多按钮
	 * 
	 * @param activity
	 * @param appid
	 * @param iconUrl
	 * @param splashUrl
	 * @param iWebview
	 * @param adaptUrl
	 */
	public static void showMenu(Activity activity, String appid, String iconUrl, String splashUrl, IWebview iWebview, String adaptUrl) {
		if (rootView != null) {
			TitleBarView view = getTitleView(activity);
			if (view != null) {
				view.showMenu(appid, iconUrl, splashUrl, iWebview, adaptUrl);
			}
		}
	}

	/**
	 * 隐藏更多按钮
	 * 
	 * @param activity
	 */
	public static void hideMenu(Activity activity, String appId) {
		if (rootView != null) {
			TitleBarView view = getTitleView(activity);
			if (view != null) {
				view.hideMenu(appId);
			}
		}
	}

	/**
	 * 显示流应用标题栏，appid 不参与判断
	 */
	public static void checkNeedTitleView(Activity activity, String appid) {
		// The appid argument is ignored; this always behaves like showTitleView.
		showTitleView(activity);
	}

	/**
	 * 显示流应用标题栏
	 * 
	 * @param activity
	 */
	public static void showTitleView(Activity activity) {
		if (rootView != null) {
			TitleBarView view = getTitleView(activity);
			if (view != null) {
				view.showTitleView();
			}
		}
	}

	/**
	 * 隐藏流应用标题栏
	 * 
	 * @param activity
	 */
	public static void hideTitleView(Activity activity) {
		if (rootView != null) {
			TitleBarView view = getTitleView(activity);
			if (view != null) {
				view.hideTitleView();
			}
		}
	}

	/**
	 * 恢复标题栏常规设置
	 */
	public static void makeTitleViewDefault(Activity activity) {
		if (rootView != null) {
			TitleBarView view = getTitleView(activity);
			if (view != null) {
				view.makeDefault();
			}
		}
	}

	/**
	 * 恢复标题栏
	 */
	public static void resumeTitleView(Activity activity, IApp iApp) {
		if (rootView != null) {
			TitleBarView view = getTitleView(activity);
			if (view != null) {
				view.resumeTitleView(iApp);
			}
		}
	}

	public static boolean isTitlebarVisible(Activity activity, String appid) {
		if (rootView != null) {
			TitleBarView view = getTitleView(activity);
			if (view != null) {
				return view.isTitlebarVisible(appid);
			}
		}
		return false;
	}

	public static void setTitlebarVisible(Activity activity, String appid, boolean bvisible) {
		if (rootView != null) {
			TitleBarView view = getTitleView(activity);
			if (view != null) {
				if (bvisible) {
					view.showTitlebar(appid);
				} else {
					view.hideTitlebar(appid);
				}
			}
		}
	}

	public static void setTitlebarVisibleNow(Activity activity, boolean bvisible, boolean withAnim) {
		if (rootView != null) {
			TitleBarView view = getTitleView(activity);
			if (view != null) {
				if (bvisible) {
					view.showTitlebarNow();
				} else {
					// withAnim only affects hiding; the show path takes no animation flag.
					view.hideTitlebarNow(withAnim);
				}
			}
		}
	}

	public static int getTitlebarHeight(Activity activity) {
		if (rootView != null) {
			TitleBarView view = getTitleView(activity);
			if (view != null) {
				return view.getTitleHeight();
			}
		}
		return 0;
	}
	
	/**
	 * Returns the laid-out height in pixels, which is 0 before the first layout pass.
	 * getTitlebarHeight instead reports whatever TitleBarView.getTitleHeight computes.
	 */
	public static int getTitlebarHeightPx(Activity activity) {
		if (rootView != null) {
			TitleBarView view = getTitleView(activity);
			if (view != null) {
				return view.getHeight();
			}
		}
		return 0;
	}

	public static void streamappStop(Activity activity, String appid) {
		if (rootView != null) {
			TitleBarView view = getTitleView(activity);
			if (view != null) {
				view.onStreamAppStop(appid);
			}
		}
	}
}
