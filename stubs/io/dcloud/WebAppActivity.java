// Stand-in for the maker's web-app runtime (io.dcloud.WebAppActivity): the activity a web app runs in. It shows the intent's app in a
// runtime webview under the stream-app root view and title bar (StreamAppActionBarUtil); its app and side-bar hooks are for subclasses.
package io.dcloud;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;
import android.widget.LinearLayout;

import org.json.JSONArray;
import org.json.JSONObject;

import java.net.URLEncoder;

import io.dcloud.appstream.actionbar.StreamAppActionBarUtil;
import io.dcloud.common.DHInterface.IApp;
import io.dcloud.common.DHInterface.IWebAppRootView;
import io.dcloud.common.DHInterface.IWebview;
import io.dcloud.common.DHInterface.IWebviewStateListener;
import io.dcloud.common.constant.StringConst;
import io.dcloud.common.core.ui.DHAppRootView;
import io.dcloud.common.util.NetTool;
import io.dcloud.common.util.ThreadPool;
import io.dcloud.feature.internal.sdk.SDK;
import io.src.dcloud.adapter.DCloudBaseActivity;

public class WebAppActivity extends DCloudBaseActivity {
	private static final String W2A = "__W2A__";
	/** The stand-in shows no splash: it is closed as soon as the app starts. */
	protected boolean mSplashShowing = false;
	private IWebview mWebview;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		EntryProxy.init(this);
		String appid = getIntent().getStringExtra("appid");
		if (!TextUtils.isEmpty(appid)) {
			startApp(appid);
		}
	}

	/**
	 * Shows the app's page: the intent's rich URL ("direct_page"), else http://host for a "__W2A__host" id, else the url of
	 * the app detail that the stream-app service gives. The title bar shows the app's name ("__name__", else the detail's,
	 * else the page title).
	 */
	private void startApp(final String appid) {
		LinearLayout root = StreamAppActionBarUtil.getWebAppRootView(this);
		setContentView(root);
		final RunningApp app = new RunningApp(appid, getIntent().getStringExtra("__name__"), new DHAppRootView(root));
		onAppStart(appid);
		StreamAppActionBarUtil.checkNeedTitleView(this, appid);
		final IWebview webview = mWebview = SDK.createWebview(this, null, new IWebviewStateListener() {
			@Override
			public Object onCallBack(int type, Object args) {
				if (type == ON_PAGE_FINISHED) {
					app.rootView.setLaunched();
				} else if (type == ON_RECEIVED_TITLE && TextUtils.isEmpty(app.name)) {
					app.setName((String) args);
				}
				return null;
			}
		});
		root.addView(webview.obtainFrameView().obtainMainView(), new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, 0, 1));
		onAppStart(app);
		StreamAppActionBarUtil.UpdateTitle(this, app);
		closeAppStreamSplash(appid);
		String page = getIntent().getStringExtra("direct_page");
		if (TextUtils.isEmpty(page) && appid.startsWith(W2A)) {
			page = "http://" + appid.substring(W2A.length());
		}
		if (!TextUtils.isEmpty(page)) {
			webview.obtainWebview().loadUrl(page);
			return;
		}
		ThreadPool.self().addThreadTask(new Runnable() {
			@Override
			public void run() {
				final JSONObject detail = appDetail(appid);
				runOnUiThread(new Runnable() {
					@Override
					public void run() {
						if (detail != null && !isDestroyed()) {
							if (TextUtils.isEmpty(app.name)) {
								app.setName(detail.optString("name"));
							}
							webview.obtainWebview().loadUrl(detail.optString("url"));
						}
					}
				});
			}
		});
	}

	/** The app's entry in the stream-app service's app detail; null when there is none. */
	private static JSONObject appDetail(String appid) {
		try {
			String ids = URLEncoder.encode(new JSONArray().put(appid).toString(), "UTF-8");
			byte[] body = NetTool.httpGet(StringConst.STREAMAPP_KEY_BASESERVICEURL() + "v2/apps/detail?p=a&appids=" + ids);
			return body == null ? null : new JSONObject(new String(body, "UTF-8")).getJSONArray("list").optJSONObject(0);
		} catch (Exception e) {
			return null;
		}
	}

	/** The web app running in this activity. */
	private class RunningApp implements IApp {
		final String appid;
		final DHAppRootView rootView;
		String name;

		RunningApp(String appid, String name, DHAppRootView rootView) {
			this.appid = appid;
			this.name = name;
			this.rootView = rootView;
		}

		void setName(String name) {
			this.name = name;
			StreamAppActionBarUtil.UpdateTitle(WebAppActivity.this, this);
		}

		@Override
		public String obtainAppId() {
			return appid;
		}

		@Override
		public String obtainAppName() {
			return name;
		}

		@Override
		public IWebAppRootView obtainWebAppRootView() {
			return rootView;
		}

		@Override
		public Activity getActivity() {
			return WebAppActivity.this;
		}

		@Override
		public void unRegisterReceiver() {
		}
	}

	@Override
	protected void onNewIntent(Intent intent) {
		super.onNewIntent(intent);
		onNewIntentImpl(intent);
	}

	public void onNewIntentImpl(Intent intent) {
		setIntent(intent);
	}

	@Override
	protected void onDestroy() {
		EntryProxy proxy = EntryProxy.getInstnace();
		if (proxy != null) {
			proxy.destroy(this);
		}
		super.onDestroy();
	}

	/** @return 0 when the runtime did not take the back key, 1 when it did (the page went back), 2 when the app is to be closed */
	public int backPressed() {
		if (mWebview != null && mWebview.obtainWebview().canGoBack()) {
			mWebview.obtainWebview().goBack();
			return 1;
		}
		return 0;
	}

	public void onAppStart(String appid) {
	}

	public void onAppStart(IApp app) {
	}

	public void onAppStop(String appid) {
	}

	public void onAppActive(String appid) {
	}

	public void onAppActive(IApp app) {
	}

	public void closeAppStreamSplash(String appid) {
		mSplashShowing = false;
	}

	public void setSideBarVisibility(int visibility) {
	}

	public void closeSideBar() {
	}

	public void sideBarShowMenu(String iconPath, String url, IWebview webview, String scheme) {
	}

	public void sideBarHideMenu() {
	}

	public boolean isMultiProcessMode() {
		return false;
	}

	public String getSDKShortCurActivityName() {
		return getComponentName().getShortClassName();
	}

	public void recordDialog(Dialog dialog) {
	}

	public void removeFromRecord(Dialog dialog) {
	}
}
