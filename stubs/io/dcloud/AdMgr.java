// Stand-in for the maker's ad service (io.dcloud.AdMgr): no ads are fetched or shown; the app's hooks only note the calls.
package io.dcloud;

import android.content.Context;

public class AdMgr {
	private static Context sContext;

	public static void onAppAttachBaseContext(Context base) {
		sContext = base;
	}

	public static void onAppCreate(Context app) {
		sContext = app;
	}
}
