// Stand-in for the maker's page-cache engine (io.dcloud.sonic.VoiceHelpAdapter): the session client that puts a page into the host's WebView.
package io.dcloud.sonic;

import android.os.Bundle;

import java.util.HashMap;

public abstract class VoiceHelpAdapter {
	public abstract void loadUrl(String url, Bundle extraData);

	public abstract void loadDataWithHeaders(String url, String data, String mimeType, String encoding, String historyUrl, HashMap<String, String> headers);
}
