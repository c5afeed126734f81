/*
 * Deletes stream-app data in two separate calls: the app files under BaseInfo.sBaseFsAppsPath, and
 * the WebView data in the app's data and cache folders.
 */
package io.dcloud.appstream;

import android.content.Context;

import java.io.File;

import io.dcloud.common.util.BaseInfo;
import io.dcloud.qapp.log.FileUtils;

/**
 * 清除流应用留在本机的数据。
 */
public class StreamAppDataCleaner {

	/** 删除缓存在本地的流应用（应用目录）。 */
	public static void clearStorageData(Context context) {
		if (BaseInfo.sBaseFsAppsPath != null) {
			FileUtils.delete(BaseInfo.sBaseFsAppsPath);
		}
	}

	/** 删除 web 应用在 WebView 中的数据：本地存储、数据库和缓存。 */
	public static void clearWebAppData(Context context) {
		File[] dirs = new File(context.getApplicationInfo().dataDir).listFiles();
		if (dirs != null) {
			for (File dir : dirs) {
				// The prefix test also catches folder names that have more text after app_webview.
				if (dir.getName().startsWith("app_webview")) {
					FileUtils.delete(dir.getPath());
				}
			}
		}
		FileUtils.delete(new File(context.getCacheDir(), "WebView").getPath());
	}
}
