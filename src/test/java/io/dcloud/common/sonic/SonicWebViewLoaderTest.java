/*
 * Checks that SonicWebViewLoader passes its calls on to the WebView given to setWebView. loadUrl
 * becomes a plain URL load. loadDataWithHeaders becomes a load of data with a base URL, where the
 * first argument is the base URL and the fifth is the history URL.
 */
package io.dcloud.common.sonic;

import static org.junit.Assert.*;

import android.webkit.WebView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.Shadows;
import org.robolectric.shadows.ShadowWebView;

import java.util.HashMap;

@RunWith(RobolectricTestRunner.class)
public class SonicWebViewLoaderTest {
	@Test
	public void putsPagesIntoItsWebView() {
		WebView webView = new WebView(RuntimeEnvironment.getApplication());
		SonicWebViewLoader loader = new SonicWebViewLoader();
		loader.setWebView(webView);
		ShadowWebView shadow = Shadows.shadowOf(webView);

		// A null header map still loads the URL.
		loader.loadUrl("http://stream.example/page.html", null);
		assertEquals("http://stream.example/page.html", shadow.getLastLoadedUrl());

		// The charset and the empty header map are also passed, but only the base URL, data, MIME
		// type and history URL are checked.
		loader.loadDataWithHeaders("http://stream.example/a.html", "<p>a</p>", "text/html", "utf-8", "http://stream.example/", new HashMap<String, String>());
		ShadowWebView.LoadDataWithBaseURL data = shadow.getLastLoadDataWithBaseURL();
		assertEquals("http://stream.example/a.html", data.baseUrl);
		assertEquals("<p>a</p>", data.data);
		assertEquals("text/html", data.mimeType);
		assertEquals("http://stream.example/", data.historyUrl);
	}
}
