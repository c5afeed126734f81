// Stand-in for the maker's runtime library (io.dcloud.common.constant.DataInterface): URLs of the stream-app service's icon and update-check endpoints.
package io.dcloud.common.constant;

import android.net.Uri;

public class DataInterface {
	/** The icon of stream app appId, sized for a screen width of widthParam px. */
	public static String getIconImageUrl(String appId, String widthParam) {
		return StringConst.STREAMAPP_KEY_BASESERVICEURL() + "resource/icon?appid=" + Uri.encode(appId) + "&width=" + Uri.encode(widthParam);
	}

	/** The update check for this launcher package at its version. */
	public static String getCheckUpdateUrl(String packageName, String versionName, int versionCode, String imei) {
		return StringConst.STREAMAPP_KEY_BASESERVICEURL() + "check/update/app?p=a&appid=" + Uri.encode(packageName)
				+ "&vn=" + Uri.encode(versionName) + "&vc=" + versionCode + "&imei=" + Uri.encode(imei);
	}
}
