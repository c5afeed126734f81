// Stand-in for the maker's runtime library (io.dcloud.common.util.AppPermissionUtil): whether the app may install launcher shortcuts.
package io.dcloud.common.util;

import android.content.Context;
import android.content.pm.PackageManager;

public class AppPermissionUtil {
	/** 0 when the install-shortcut permission is granted, 1 when it is denied. */
	public static int getCheckShortcutOps(Context context) {
		return context.checkCallingOrSelfPermission("com.android.launcher.permission.INSTALL_SHORTCUT") == PackageManager.PERMISSION_GRANTED ? 0 : 1;
	}
}
