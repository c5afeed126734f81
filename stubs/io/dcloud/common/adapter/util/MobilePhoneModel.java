// Stand-in for the maker's runtime library (io.dcloud.common.adapter.util.MobilePhoneModel): phone brand names and the ROM version.
package io.dcloud.common.adapter.util;

import android.os.Build;

public class MobilePhoneModel {
	public static final String HUAWEI = "huawei";
	public static final String MEIZU = "meizu";
	public static final String SONY = "sony";

	/** The vendor ROM's version (EMUI or MIUI system property), else the build's display id. */
	public static String getDeviceRomVersionName() {
		String[] keys = {"ro.build.version.emui", "ro.miui.ui.version.name"};
		for (String key : keys) {
			String value = systemProperty(key);
			if (value != null && value.length() > 0) return value;
		}
		return Build.DISPLAY;
	}

	private static String systemProperty(String key) {
		try {
			return (String) Class.forName("android.os.SystemProperties").getMethod("get", String.class).invoke(null, key);
		} catch (Exception e) {
			return null;
		}
	}
}
