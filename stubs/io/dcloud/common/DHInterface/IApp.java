// Stand-in for the maker's runtime library (io.dcloud.common.DHInterface.IApp): a running web app.
package io.dcloud.common.DHInterface;

import android.app.Activity;

public interface IApp {
	String obtainAppId();

	String obtainAppName();

	IWebAppRootView obtainWebAppRootView();

	/** The activity the app runs in. */
	Activity getActivity();

	void unRegisterReceiver();
}
