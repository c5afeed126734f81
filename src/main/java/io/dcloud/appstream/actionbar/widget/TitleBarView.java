/*
 * A horizontal bar of fixed height with a centered single-line title and, at the end, a menu link
 * that stays hidden until showMenu supplies a webview and a url. hiddenApps keeps each app's title
 * bar choice, so resumeTitleView can restore it when the app returns and onStreamAppStop can
 * forget it. The show and hide calls that take no appid change only the view, not that record.
 */
package io.dcloud.appstream.actionbar.widget;

import android.app.Activity;
import android.graphics.Color;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;

import java.util.HashSet;
import java.util.Set;

import io.dcloud.common.DHInterface.IApp;
import io.dcloud.common.DHInterface.IWebview;
import io.dcloud.streamapps.R;

/**
 * 流应用标题栏：中间是应用名，右侧的“更多”按钮在 showMenu 后出现，点击时在应用的 webview 中打开菜单页。
 * 每个应用可以单独隐藏标题栏（hideTitlebar），隐藏的应用记在 hiddenApps 中。
 */
public class TitleBarView extends LinearLayout {
	/** 标题栏高度（dp） */
	private static final int TITLE_HEIGHT = 44;
	private final TextView titleView;
	private final TextView menuView;
	/**
	 * Ids of apps that asked for no title bar; an id missing from the set means the bar is
	 * visible.
	 */
	private final Set<String> hiddenApps = new HashSet<String>();
	private IWebview menuWebview;
	private String menuUrl;

	public TitleBarView(Activity activity) {
		super(activity);
		setOrientation(HORIZONTAL);
		setGravity(Gravity.CENTER_VERTICAL);
		setBackgroundColor(Color.parseColor("#F7F7F7"));
		setLayoutParams(new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
				(int) (TITLE_HEIGHT * getResources().getDisplayMetrics().density)));
		titleView = new TextView(activity);
		titleView.setTextColor(Color.parseColor("#333333"));
		titleView.setTextSize(17);
		titleView.setGravity(Gravity.CENTER);
		titleView.setSingleLine(true);
		titleView.setEllipsize(TextUtils.TruncateAt.END);
		// Zero width with weight 1 gives the title all the space the menu link doesn't take, and
		// long names end in an ellipsis.
		addView(titleView, new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.MATCH_PARENT, 1));
		menuView = new TextView(activity);
		menuView.setText(R.string.streamapp_title_menu);
		menuView.setTextColor(Color.parseColor("#1A73E8"));
		menuView.setTextSize(15);
		menuView.setGravity(Gravity.CENTER);
		// Padding is in pixels, not dp.
		menuView.setPadding(24, 0, 24, 0);
		menuView.setVisibility(GONE);
		menuView.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				// After hideMenu both values are null, so a click does nothing.
				if (menuWebview != null && !TextUtils.isEmpty(menuUrl)) {
					menuWebview.obtainWebview().loadUrl(menuUrl);
				}
			}
		});
		addView(menuView, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.MATCH_PARENT));
	}

	/** 标题显示应用名 */
	public void setTitleData(IApp app) {
		titleView.setText(app == null ? null : app.obtainAppName());
	}

	/** 显示“更多”按钮，点击时在 webview 中打开 adaptUrl */
	public void showMenu(String appid, String iconUrl, String splashUrl, IWebview webview, String adaptUrl) {
		menuWebview = webview;
		menuUrl = adaptUrl;
		menuView.setVisibility(VISIBLE);
	}

	public void hideMenu(String appid) {
		menuView.setVisibility(GONE);
		menuWebview = null;
		menuUrl = null;
	}

	public void showTitleView() {
		setVisibility(VISIBLE);
	}

	public void hideTitleView() {
		setVisibility(GONE);
	}

	/** 恢复常规设置：清空标题，收起“更多”按钮 */
	public void makeDefault() {
		titleView.setText(null);
		hideMenu(null);
	}

	/** 回到应用时恢复它的标题和显示状态 */
	public void resumeTitleView(IApp app) {
		setTitleData(app);
		if (app != null && hiddenApps.contains(app.obtainAppId())) {
			// The bar is hidden without a fade when restoring, so it never flashes into view as
			// the app returns.
			hideTitlebarNow(false);
		} else {
			showTitlebarNow();
		}
	}

	public boolean isTitlebarVisible(String appid) {
		return !hiddenApps.contains(appid);
	}

	public void showTitlebar(String appid) {
		hiddenApps.remove(appid);
		showTitlebarNow();
	}

	public void hideTitlebar(String appid) {
		hiddenApps.add(appid);
		hideTitlebarNow(false);
	}

	public void showTitlebarNow() {
		// Cancelling a running fade stops its end action from hiding a bar that was just shown.
		// Alpha is reset because a cancelled fade leaves it part-way.
		animate().cancel();
		setAlpha(1);
		setVisibility(VISIBLE);
	}

	/** 隐藏标题栏，withAnim 时先淡出 */
	public void hideTitlebarNow(boolean withAnim) {
		if (withAnim) {
			// Alpha goes back to 1 after hiding, so a later plain setVisibility(VISIBLE) shows the
			// bar fully.
			animate().alpha(0).withEndAction(new Runnable() {
				@Override
				public void run() {
					setVisibility(GONE);
					setAlpha(1);
				}
			});
		} else {
			setVisibility(GONE);
		}
	}

	/** 标题栏高度（dp） */
	public int getTitleHeight() {
		// In dp, not pixels, so callers must scale it by density.
		return TITLE_HEIGHT;
	}

	/** 应用结束：忘掉它的隐藏状态，收起“更多”按钮 */
	public void onStreamAppStop(String appid) {
		hiddenApps.remove(appid);
		hideMenu(appid);
	}
}
