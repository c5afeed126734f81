/*
 * Puts an edge handle and a hidden column of buttons on a FrameLayout, and opens the column from
 * touch events that the activity forwards to handleTouchEvent. attach must run first: until it
 * does, handle and panel are null, touches are ignored and isOpen is false. Each button hides the
 * column and then runs its action by index, offering it to the listener before any fallback.
 * destroy removes both views and drops every reference.
 */
package io.dcloud.appstream;

import android.app.Activity;
import android.graphics.Color;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.TextView;

import org.json.JSONException;
import org.json.JSONObject;

import io.dcloud.appstream.share.Streamapp_Share;
import io.dcloud.common.DHInterface.IApp;
import io.dcloud.common.DHInterface.IWebview;
import io.dcloud.streamapps.R;

/**
 * 侧边栏：屏幕右边缘的把手，从把手向左滑动打开一列按钮（首页、收藏、分享、刷新、关闭，showMenu 后还有菜单）。
 * 按钮交给 SideBarListener；没有监听者或它不处理时，首页把界面退到后台，分享发出正在运行的应用，关闭结束界面。
 */
public class StreamSideBar {
	/** 按钮的回调，返回 true 表示已处理 */
	public interface SideBarListener {
		boolean onClickHome();

		boolean onClickFavorite();

		boolean onClickShare();

		boolean onClickRefresh();

		boolean onClose();
	}

	/** 把手的宽和高、打开所需的滑动距离（dp） */
	private static final int HANDLE_WIDTH = 8, HANDLE_HEIGHT = 64, SWIPE = 48;
	private Activity activity;
	private FrameLayout parent;
	private View handle;
	private LinearLayout panel;
	private TextView menuButton;
	private SideBarListener listener;
	private IApp app;
	private IWebview menuWebview;
	private String menuUrl;
	/**
	 * Raw x where a gesture started near the handle, or -1 when the current gesture can't open the
	 * panel.
	 */
	private float downX = -1;

	public StreamSideBar(Activity activity) {
		this.activity = activity;
	}

	/** 加到 parent 上；parent 为 null 时加到界面的内容区 */
	public void attach(FrameLayout parent) {
		this.parent = parent != null ? parent : (FrameLayout) activity.findViewById(android.R.id.content);
		float density = activity.getResources().getDisplayMetrics().density;
		handle = new View(activity);
		handle.setBackgroundColor(Color.parseColor("#99333333"));
		this.parent.addView(handle, new FrameLayout.LayoutParams((int) (HANDLE_WIDTH * density), (int) (HANDLE_HEIGHT * density), Gravity.END | Gravity.CENTER_VERTICAL));
		panel = new LinearLayout(activity);
		panel.setOrientation(LinearLayout.VERTICAL);
		panel.setBackgroundColor(Color.parseColor("#E6333333"));
		// The second argument is the index that onButton switches on, so this order fixes both the
		// on-screen order and the mapping.
		addButton(R.string.streamapp_side_bar_home, 0);
		addButton(R.string.streamapp_side_bar_favorite, 1);
		addButton(R.string.streamapp_side_bar_share, 2);
		addButton(R.string.streamapp_side_bar_refresh, 3);
		addButton(R.string.streamapp_side_bar_close, 4);
		menuButton = addButton(R.string.streamapp_side_bar_menu, 5);
		menuButton.setVisibility(View.GONE);
		panel.setVisibility(View.GONE);
		this.parent.addView(panel, new FrameLayout.LayoutParams(FrameLayout.LayoutParams.WRAP_CONTENT, FrameLayout.LayoutParams.WRAP_CONTENT, Gravity.END | Gravity.CENTER_VERTICAL));
	}

	private TextView addButton(int text, final int action) {
		TextView button = new TextView(activity);
		button.setText(text);
		button.setTextColor(Color.WHITE);
		button.setTextSize(15);
		button.setPadding(32, 24, 32, 24);
		button.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				close();
				onButton(action);
			}
		});
		panel.addView(button);
		return button;
	}

	private void onButton(int action) {
		switch (action) {
			case 0:
				// A missing listener, or one that returns false, lets the default run. Favorite
				// and refresh have no default, so without a listener they do nothing.
				if (listener == null || !listener.onClickHome()) {
					activity.moveTaskToBack(true);
				}
				break;
			case 1:
				if (listener != null) {
					listener.onClickFavorite();
				}
				break;
			case 2:
				// Sharing falls back only when setApp has supplied an app; otherwise nothing
				// happens.
				if ((listener == null || !listener.onClickShare()) && app != null) {
					shareApp();
				}
				break;
			case 3:
				if (listener != null) {
					listener.onClickRefresh();
				}
				break;
			case 4:
				if (listener == null || !listener.onClose()) {
					activity.finish();
				}
				break;
			default:
				// Index 5, the menu button, lands here and loads the url only while showMenu's
				// values are set.
				if (menuWebview != null && !TextUtils.isEmpty(menuUrl)) {
					menuWebview.obtainWebview().loadUrl(menuUrl);
				}
				break;
		}
	}

	/** 分享正在运行的应用：应用名和它的 streamapp:// 地址 */
	private void shareApp() {
		try {
			JSONObject spec = new JSONObject();
			spec.put("title", app.obtainAppName());
			spec.put("content", app.obtainAppName());
			spec.put("href", "streamapp://" + app.obtainAppId());
			new Streamapp_Share(StreamAppManager.getInstance()).sendShare(activity, spec);
		} catch (JSONException e) {
			e.printStackTrace();
		}
	}

	public void setListener(SideBarListener listener) {
		this.listener = listener;
	}

	/** 侧边栏所在界面正在运行的应用 */
	public void setApp(IApp app) {
		this.app = app;
	}

	/** 把手的显示状态；不显示时也收起按钮 */
	public void setBarVisibility(int visibility) {
		if (handle != null) {
			handle.setVisibility(visibility);
		}
		// Any value other than VISIBLE also closes the column, and showing the handle again
		// doesn't reopen it.
		if (visibility != View.VISIBLE) {
			close();
		}
	}

	/** 界面的触摸事件：从右边缘把手处向左滑动打开，打开时点按钮以外的地方收起 */
	public void handleTouchEvent(MotionEvent event) {
		if (handle == null) {
			return;
		}
		float density = activity.getResources().getDisplayMetrics().density;
		switch (event.getActionMasked()) {
			case MotionEvent.ACTION_DOWN:
				downX = -1;
				if (isOpen()) {
					int[] at = new int[2];
					panel.getLocationOnScreen(at);
					// A touch down to the left of, above or below the open panel closes it. A
					// touch inside is left to the buttons.
					if (event.getRawX() < at[0] || event.getRawY() < at[1] || event.getRawY() > at[1] + panel.getHeight()) {
						close();
					}
				} else if (handle.getVisibility() == View.VISIBLE && event.getRawX() >= parent.getWidth() - 3 * HANDLE_WIDTH * density) {
					downX = event.getRawX();
				}
				break;
			case MotionEvent.ACTION_UP:
				// Only the net leftward distance from down to up counts, and moves in between are
				// ignored. For example, at density 2 a down at x 1060 and an up at 950 cover 110
				// px, which exceeds the 96 px threshold and opens the column.
				if (downX >= 0 && downX - event.getRawX() >= SWIPE * density) {
					panel.setVisibility(View.VISIBLE);
				}
				downX = -1;
				break;
			default:
				break;
		}
	}

	public boolean isOpen() {
		return panel != null && panel.getVisibility() == View.VISIBLE;
	}

	public void close() {
		if (panel != null) {
			panel.setVisibility(View.GONE);
		}
	}

	/** 返回键：收起按钮 */
	public void onBackPressed() {
		close();
	}

	/** 应用提供的菜单：按钮打开后在 webview 中显示 url */
	public void showMenu(String iconPath, String url, IWebview webview, String scheme) {
		menuWebview = webview;
		menuUrl = url;
		if (menuButton != null) {
			menuButton.setVisibility(View.VISIBLE);
		}
	}

	public void hideMenu() {
		menuWebview = null;
		menuUrl = null;
		if (menuButton != null) {
			menuButton.setVisibility(View.GONE);
		}
	}

	/** 从界面上移除，不再持有界面 */
	public void destroy() {
		// parent is null only if attach never ran, and then there are no views to remove.
		if (parent != null) {
			parent.removeView(handle);
			parent.removeView(panel);
		}
		parent = null;
		handle = null;
		panel = null;
		menuButton = null;
		listener = null;
		app = null;
		menuWebview = null;
	}
}
