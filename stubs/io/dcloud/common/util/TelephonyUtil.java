// Stand-in for the maker's runtime library (io.dcloud.common.util.TelephonyUtil): the device IMEI where the platform still gives it.
package io.dcloud.common.util;

import android.Manifest;
import android.content.Context;
import android.content.pm.PackageManager;
import android.os.Build;
import android.telephony.TelephonyManager;

public class TelephonyUtil {
	/** The IMEI; "" from Android 10 on, without READ_PHONE_STATE, or when there is none. */
	public static String getIMEI(Context context) {
		if (Build.VERSION.SDK_INT >= 29
				|| context.checkCallingOrSelfPermission(Manifest.permission.READ_PHONE_STATE) != PackageManager.PERMISSION_GRANTED) {
			return "";
		}
		try {
			TelephonyManager tm = (TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE);
			String id = tm == null ? null : tm.getDeviceId();
			return id == null ? "" : id;
		} catch (SecurityException e) {
			return "";
		}
	}
}
