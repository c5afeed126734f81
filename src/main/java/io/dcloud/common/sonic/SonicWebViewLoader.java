/*
 * Forwards load requests to a WebView; setWebView must be called first, since every load
 * dereferences the field.
 */
package io.dcloud.common.sonic;

import android.os.Bundle;
import android.webkit.WebView;

import io.dcloud.sonic.VoiceHelpAdapter;

import java.util.HashMap;

public class SonicWebViewLoader extends VoiceHelpAdapter {
	private WebView webView;

	public void setWebView(WebView webView) {
		this.webView = webView;
	}

	@Override
	public void loadUrl(String url, Bundle headerMap) {
		webView.loadUrl(url);
	}

	public void loadData(String url, String data, String mimeType, String encoding,
						 String historyUrl) {
		webView.loadDataWithBaseURL(url, data, mimeType, encoding, historyUrl);
	}

	@Override
	public void loadDataWithHeaders(String url, String data, String mimeType, String encoding,
									String historyUrl, HashMap<String,String> headers) {
		loadData(url,data,mimeType,encoding,historyUrl);
	}
}
