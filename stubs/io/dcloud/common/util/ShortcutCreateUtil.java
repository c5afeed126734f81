// Stand-in for the maker's runtime library (io.dcloud.common.util.ShortcutCreateUtil): whether the home screen takes shortcuts.
package io.dcloud.common.util;

import android.content.Context;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.os.Build;
import android.support.v4.content.pm.ShortcutManagerCompat;

import io.dcloud.qapp.log.LauncherHelper;

public class ShortcutCreateUtil {
	/** True when the home screen can't take a shortcut from this app. */
	public static boolean isDisableShort(Context context) {
		return !canCreateShortcut(context);
	}

	public static boolean canCreateShortcut(Context context) {
		return ShortcutManagerCompat.isRequestPinShortcutSupported(context);
	}

	/** True when the home screen is a system app. */
	public static boolean isSystemLauncher(Context context) {
		String home = LauncherHelper.getLauncherPackageName(context);
		try {
			return home != null && (context.getPackageManager().getApplicationInfo(home, 0).flags & ApplicationInfo.FLAG_SYSTEM) != 0;
		} catch (PackageManager.NameNotFoundException e) {
			return false;
		}
	}

	/** True before Android 8, where a shortcut is added by broadcast without the user seeing it, perhaps twice. */
	public static boolean needToast(Context context) {
		return Build.VERSION.SDK_INT < 26;
	}
}
