// Stand-in for the maker's web-app runtime (io.dcloud.feature.internal.sdk.SDK): makes runtime webviews over android.webkit.WebView.
package io.dcloud.feature.internal.sdk;

import android.app.Activity;
import android.graphics.Bitmap;
import android.text.TextUtils;
import android.view.ViewGroup;
import android.webkit.WebChromeClient;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.FrameLayout;

import io.dcloud.common.DHInterface.ICore;
import io.dcloud.common.DHInterface.IWebview;
import io.dcloud.common.DHInterface.IWebviewStateListener;
import io.dcloud.common.adapter.ui.AdaContainerFrameItem;

public class SDK {
	public enum IntegratedMode {
		WEBVIEW
	}

	/** The stand-in's webviews need nothing from the core. */
	public static void initSDK(ICore coreHandler) {
	}

	/** A WebView in a frame view; it loads url unless empty, and tells listener of page start, finish and title. */
	public static IWebview createWebview(Activity activity, String url, final IWebviewStateListener listener) {
		final WebView webView = new WebView(activity);
		webView.getSettings().setJavaScriptEnabled(true);
		webView.setWebViewClient(new WebViewClient() {
			@Override
			public void onPageStarted(WebView view, String url, Bitmap favicon) {
				listener.onCallBack(IWebviewStateListener.ON_PAGE_STARTED, url);
			}

			@Override
			public void onPageFinished(WebView view, String url) {
				listener.onCallBack(IWebviewStateListener.ON_PAGE_FINISHED, url);
			}
		});
		webView.setWebChromeClient(new WebChromeClient() {
			@Override
			public void onReceivedTitle(WebView view, String title) {
				listener.onCallBack(IWebviewStateListener.ON_RECEIVED_TITLE, title);
			}
		});
		FrameLayout frame = new FrameLayout(activity);
		frame.addView(webView, new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
		final AdaContainerFrameItem frameView = new AdaContainerFrameItem(frame) {
			@Override
			public void onDestroy() {
				super.onDestroy();
				webView.destroy();
			}
		};
		if (!TextUtils.isEmpty(url)) {
			webView.loadUrl(url);
		}
		return new IWebview() {
			@Override
			public WebView obtainWebview() {
				return webView;
			}

			@Override
			public AdaContainerFrameItem obtainFrameView() {
				return frameView;
			}
		};
	}
}
