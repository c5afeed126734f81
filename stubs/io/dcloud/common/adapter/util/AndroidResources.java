// Stand-in for the maker's runtime library (io.dcloud.common.adapter.util.AndroidResources): reads the manifest's application meta-data.
package io.dcloud.common.adapter.util;

import android.content.Context;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;

import io.dcloud.common.util.ReflectUtils;

public class AndroidResources {
	/** The application meta-data value under key, as a String; null when it is not there. */
	public static String getMetaValue(String key) {
		Context context = ReflectUtils.getApplicationContext();
		if (context == null) return null;
		try {
			ApplicationInfo info = context.getPackageManager().getApplicationInfo(context.getPackageName(), PackageManager.GET_META_DATA);
			Object value = info.metaData == null ? null : info.metaData.get(key);
			return value == null ? null : String.valueOf(value);
		} catch (PackageManager.NameNotFoundException e) {
			return null;
		}
	}
}
