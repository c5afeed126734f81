// Stand-in for the maker's page-cache engine (io.dcloud.sonic.SessionRuntime): the host's runtime hooks (user agent, cookies, cache, threads).
package io.dcloud.sonic;

import android.content.Context;

import java.io.File;
import java.util.List;

public abstract class SessionRuntime {
	protected final Context context;

	public SessionRuntime(Context context) {
		this.context = context;
	}

	public abstract String getUserAgent();

	public abstract String getCacheDirName();

	public abstract String getCookie2(String url);

	public abstract void log(String tag, int level, String message);

	public abstract void showMessage(CharSequence text, int duration);

	public abstract void onEvent(VoiceHelpAdapter client, String eventId, int value);

	public abstract boolean isUrlAllowed(String url);

	public abstract boolean setCookies(String url, List<String> cookies);

	public abstract boolean isPreloadEnabled();

	public abstract void runInBackground(Runnable task, long delayMillis);

	public abstract String getCachedResponse(String url);

	/** The cache folder, named by getCacheDirName, under the app's files. */
	public File getCacheFile() {
		File dir = new File(context.getFilesDir(), getCacheDirName());
		dir.mkdirs();
		return dir;
	}
}
