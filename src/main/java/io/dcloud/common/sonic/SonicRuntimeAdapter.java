/*
 * Supplies the SessionRuntime hooks, mostly with fixed answers: an empty user agent, a fixed cache
 * folder name, every URL allowed, preload on and no cached response. Cookies are read from and
 * written to the shared WebView CookieManager, and background work runs on plain threads.
 */
package io.dcloud.common.sonic;

import android.content.Context;
import android.text.TextUtils;
import android.webkit.CookieManager;

import io.dcloud.common.adapter.util.Logger;
import io.dcloud.sonic.SessionRuntime;
import io.dcloud.sonic.VoiceHelpAdapter;

import java.io.File;
import java.util.List;

public class SonicRuntimeAdapter extends SessionRuntime {

	public SonicRuntimeAdapter(Context context) {
		super(context);
	}

	@Override
	public String getUserAgent() {
		return "";
	}

	@Override
	public String getCacheDirName() {
		return "dcloud-sonic-master";
	}

	@Override
	public String getCookie2(String url) {
		return CookieManager.getInstance().getCookie(url);
	}

	@Override
	public void log(String TAG, int level, String msg) {
		// Levels 4 and 6 match android.util.Log INFO and ERROR and go to info and error; every
		// other level logs as debug.
		switch (level){
			case 4:
				Logger.i(TAG,msg);
				break;
			case 6:
				Logger.e(TAG,msg);
				break;
			default:
				Logger.d(TAG,msg);
		}
	}

	@Override
	public void showMessage(CharSequence text, int type) {

	}

	@Override
	public void onEvent(VoiceHelpAdapter e, String eventID, int value) {

	}

	@Override
	public boolean isUrlAllowed(String url) {
		return true;
	}

	@Override
	public boolean setCookies(String url, List<String> cookies) {
		// An empty url or an empty or null list returns false without touching the cookie store.
		if(TextUtils.isEmpty(url) || cookies==null || cookies.size()<=0){
			return false;
		}
		CookieManager cm = CookieManager.getInstance();
		// Each cookie string is set on its own, and true is returned whatever the store does with
		// it.
		for(String ck:cookies){
			cm.setCookie(url, ck);
		}
		return true;
	}

	@Override
	public boolean isPreloadEnabled() {
		return true;
	}

	@Override
	public void runInBackground(Runnable r, long delayTimeInMilliseconds) {
		// Each call starts a fresh thread named SonicThread at once.
		Thread t=new Thread(r,"SonicThread");
		t.start();
	}

	@Override
	public File getCacheFile() {
		return super.getCacheFile();
	}

	@Override
	public String getCachedResponse(String url) {
		return null;
	}
}
