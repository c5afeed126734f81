// Stand-in for the maker's runtime library (io.dcloud.common.adapter.util.DeviceInfo): the app context, cache path and SDK level, and the soft keyboard.
package io.dcloud.common.adapter.util;

import android.content.Context;
import android.os.Build;
import android.view.View;
import android.view.inputmethod.InputMethodManager;

import io.dcloud.common.util.ReflectUtils;

public class DeviceInfo {
	/** The running Application, taken when this class is first used. */
	public static Context sApplicationContext = ReflectUtils.getApplicationContext();
	/** The app's cache directory, ending in "/". */
	public static String sBaseFsCachePath = sApplicationContext == null ? null : sApplicationContext.getCacheDir().getPath() + "/";
	public static int sDeviceSdkVer = Build.VERSION.SDK_INT;

	public static void showIME(View view) {
		if (view == null) return;
		view.requestFocus();
		InputMethodManager imm = (InputMethodManager) view.getContext().getSystemService(Context.INPUT_METHOD_SERVICE);
		if (imm != null) imm.showSoftInput(view, InputMethodManager.SHOW_IMPLICIT);
	}
}
