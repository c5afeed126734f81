// Stand-in for the maker's web-app runtime (io.dcloud.WebAppActivity): the activity a web app runs in; its app and side-bar hooks are for subclasses.
package io.dcloud;

import android.app.Dialog;
import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;

import io.dcloud.common.DHInterface.IApp;
import io.dcloud.common.DHInterface.IWebview;
import io.src.dcloud.adapter.DCloudBaseActivity;

public class WebAppActivity extends DCloudBaseActivity {
	/** The stand-in shows no splash: it is closed as soon as the app starts. */
	protected boolean mSplashShowing = false;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		EntryProxy.init(this);
		String appid = getIntent().getStringExtra("appid");
		if (!TextUtils.isEmpty(appid)) {
			onAppStart(appid);
			closeAppStreamSplash(appid);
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

	/** @return 0 when the runtime did not take the back key, 1 when it did, 2 when the app is to be closed */
	public int backPressed() {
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
