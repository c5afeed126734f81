/*
 * Drives SystemWebView under Robolectric. It checks that the view loads its first URL and later
 * ones into a child WebView, and that the page start, title, finish and main-frame error callbacks
 * of that WebView's clients reach the IWebView listeners in that order. It also checks that
 * destroy drops the view and destroys the WebView.
 */
package weex;

import static org.junit.Assert.*;

import android.app.Activity;
import android.net.Uri;
import android.view.ViewGroup;
import android.webkit.WebResourceError;
import android.webkit.WebResourceRequest;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import com.taobao.weex.ui.view.IWebView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.Shadows;
import org.robolectric.shadows.ShadowWebView;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Map;

@RunWith(RobolectricTestRunner.class)
public class SystemWebViewTest {
	@Test
	public void loadsUrlsInAWebViewAndPassesItsPageEventsOn() {
		Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
		SystemWebView view = new SystemWebView(activity, "http://stream.example/page.html");
		final List<String> heard = new ArrayList<>();
		view.setOnPageListener(new IWebView.OnPageListener() {
			@Override
			public void onReceivedTitle(String title) {
				heard.add("title " + title);
			}

			@Override
			public void onPageStart(String url) {
				heard.add("start " + url);
			}

			@Override
			public void onPageFinish(String url, boolean canGoBack, boolean canGoForward) {
				heard.add("finish " + url + " " + canGoBack + " " + canGoForward);
			}
		});
		view.setOnErrorListener(new IWebView.OnErrorListener() {
			@Override
			public void onError(String type, Object message) {
				heard.add(type + " " + message);
			}
		});
		// The WebView is found as the first child of the view's container, so the test depends on
		// that layout.
		WebView webView = (WebView) ((ViewGroup) view.getView()).getChildAt(0);
		ShadowWebView shadow = Shadows.shadowOf(webView);
		// The URL given to the constructor is loaded at once, without a loadUrl call.
		assertEquals("http://stream.example/page.html", shadow.getLastLoadedUrl());
		view.loadUrl("http://stream.example/next.html");
		assertEquals("http://stream.example/next.html", shadow.getLastLoadedUrl());

		WebViewClient client = shadow.getWebViewClient();
		// The clients' callbacks are called by hand, because Robolectric's WebView loads no page
		// and fires no events of its own.
		client.onPageStarted(webView, "http://stream.example/next.html", null);
		shadow.getWebChromeClient().onReceivedTitle(webView, "Next");
		client.onPageFinished(webView, "http://stream.example/next.html");
		// A main-frame host-lookup error reaches the error listener as type "error" with message
		// "page error", not with the WebView's own description.
		client.onReceivedError(webView, mainFrame("http://stream.example/next.html"), new WebResourceError() {
			@Override
			public int getErrorCode() {
				return WebViewClient.ERROR_HOST_LOOKUP;
			}

			@Override
			public CharSequence getDescription() {
				return "net::ERR_NAME_NOT_RESOLVED";
			}
		});
		// The finish event carries canGoBack and canGoForward, and both are false here.
		assertEquals("[start http://stream.example/next.html, title Next, finish http://stream.example/next.html false false, error page error]", heard.toString());

		view.destroy();
		// After destroy, getView gives null and the WebView's own destroy has been called.
		assertNull(view.getView());
		assertTrue(shadow.wasDestroyCalled());
	}

	/**
	 * Builds a GET request for the URL that is marked as a main-frame request, as the failed load
	 * of a page would be.
	 */
	private static WebResourceRequest mainFrame(final String url) {
		return new WebResourceRequest() {
			public Uri getUrl() { return Uri.parse(url); }
			public boolean isForMainFrame() { return true; }
			public boolean isRedirect() { return false; }
			public boolean hasGesture() { return false; }
			public String getMethod() { return "GET"; }
			public Map<String, String> getRequestHeaders() { return Collections.emptyMap(); }
		};
	}
}
