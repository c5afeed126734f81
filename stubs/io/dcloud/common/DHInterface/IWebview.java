// Stand-in for the maker's runtime library (io.dcloud.common.DHInterface.IWebview): a runtime webview, an android.webkit.WebView in a frame view.
package io.dcloud.common.DHInterface;

import android.webkit.WebView;

import io.dcloud.common.adapter.ui.AdaContainerFrameItem;

public interface IWebview {
	WebView obtainWebview();

	AdaContainerFrameItem obtainFrameView();
}
