// Stand-in for the maker's runtime library (io.dcloud.common.DHInterface.IWebviewStateListener): hears a runtime webview's page start, finish and title.
package io.dcloud.common.DHInterface;

public interface IWebviewStateListener {
	/** pArgs: the url */
	int ON_PAGE_STARTED = 0;
	/** pArgs: the url */
	int ON_PAGE_FINISHED = 1;
	/** pArgs: the title */
	int ON_RECEIVED_TITLE = 2;

	Object onCallBack(int pType, Object pArgs);
}
