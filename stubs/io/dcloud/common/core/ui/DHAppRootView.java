// Stand-in for the maker's web-app runtime (io.dcloud.common.core.ui.DHAppRootView): a running web app's root view, which knows when its page has loaded.
package io.dcloud.common.core.ui;

import android.view.ViewGroup;

import io.dcloud.common.DHInterface.IWebAppRootView;
import io.dcloud.common.adapter.ui.AdaContainerFrameItem;

public class DHAppRootView extends AdaContainerFrameItem implements IWebAppRootView {
	private boolean mLaunched;

	public DHAppRootView(ViewGroup mainView) {
		super(mainView);
	}

	/** True once the app's first page has finished loading. */
	public boolean currentWebViewIsLaunch() {
		return mLaunched;
	}

	public void setLaunched() {
		mLaunched = true;
	}
}
