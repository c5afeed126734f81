// Stand-in for the maker's runtime library (io.dcloud.common.util.DialogUtil): alert dialog builders with the runtime's theme.
package io.dcloud.common.util;

import android.app.Activity;
import android.app.AlertDialog;

public class DialogUtil {
	/** A builder in the activity's own dialog theme. */
	public static AlertDialog.Builder initDialogTheme(Activity activity) {
		return initDialogTheme(activity, false);
	}

	/** A builder in the device's light dialog theme when light, else in the activity's own. */
	public static AlertDialog.Builder initDialogTheme(Activity activity, boolean light) {
		return light ? new AlertDialog.Builder(activity, AlertDialog.THEME_DEVICE_DEFAULT_LIGHT) : new AlertDialog.Builder(activity);
	}
}
