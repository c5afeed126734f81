/*
 * Static lookups about this client and about which stream app an intent names. Version values come
 * from the package's own PackageInfo, and fall back to an empty string or "0" when it can't be
 * read.
 */
package io.dcloud.appstream;

import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.text.TextUtils;

/**
 * 流应用客户端的常用信息：应用名、版本、图标参数，以及从 intent 中取出流应用的 appid。
 */
public class StreamAppUtils {

	/** 本客户端的应用名（清单中的 label）。 */
	public static String getAppName(Context context) {
		return context.getApplicationInfo().loadLabel(context.getPackageManager()).toString();
	}

	/** 本客户端的版本名，未知时为 ""。 */
	public static String getAppVersionName(Context context) {
		PackageInfo info = packageInfo(context);
		return info == null || info.versionName == null ? "" : info.versionName;
	}

	/** 向服务器报告的客户端版本号（versionCode）。 */
	public static String getClientVersion(Context context) {
		PackageInfo info = packageInfo(context);
		return info == null ? "0" : String.valueOf(info.versionCode);
	}

	/** 图标地址的尺寸参数：屏幕宽度（像素）。 */
	public static String getIconUrlParam(Context context) {
		// The width is in pixels for the current orientation, so it changes when the screen turns.
		return "" + context.getResources().getDisplayMetrics().widthPixels;
	}

	/** streamapp://appid 形式的 data 中的 appid，否则为 extra "appid"。 */
	public static String getAppId(Intent intent) {
		Uri data = intent.getData();
		if (data != null && "streamapp".equalsIgnoreCase(data.getScheme())) {
			return data.getHost();
		}
		return intent.getStringExtra("appid");
	}

	/** extra "url" 给出的流应用地址的最后一段路径即 appid；没有 url 时同 getAppId。 */
	public static String parseAppId(Intent intent) {
		String url = intent.getStringExtra("url");
		if (TextUtils.isEmpty(url)) {
			return getAppId(intent);
		}
		// For example, a url ending in /apps/abc gives abc. A url with no path gives null.
		return Uri.parse(url).getLastPathSegment();
	}

	/** 读回保存的状态文本：保存时写入的是明文 JSON，原样返回。 */
	public static String decodeContent(String content) {
		return content;
	}

	private static PackageInfo packageInfo(Context context) {
		try {
			return context.getPackageManager().getPackageInfo(context.getPackageName(), 0);
		} catch (PackageManager.NameNotFoundException e) {
			return null;
		}
	}
}
