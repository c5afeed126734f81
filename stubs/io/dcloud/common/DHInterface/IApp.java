// Stand-in for the maker's runtime library (io.dcloud.common.DHInterface.IApp): a running web app.
package io.dcloud.common.DHInterface;

public interface IApp {
	String obtainAppName();

	IWebAppRootView obtainWebAppRootView();

	void unRegisterReceiver();
}
