// Stand-in for the maker's runtime library (io.dcloud.common.util.ShortCutUtil): finds the home screen's shortcut table and looks shortcuts up by title;
// asks the home screen to pin a web app's shortcut.
package io.dcloud.common.util;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.support.v4.content.pm.ShortcutInfoCompat;
import android.support.v4.content.pm.ShortcutManagerCompat;
import android.text.TextUtils;
import android.widget.Toast;

import io.dcloud.common.DHInterface.IApp;
import io.dcloud.qapp.log.ShortcutHelper;

public class ShortCutUtil {
	/** The home screen's shortcut table (the quick apps' ShortcutHelper finds it); null when it has none. */
	public static Uri getUriFromLauncher(Context context) {
		return ShortcutHelper.getLauncherFavoritesUri(context);
	}

	/** The usual "<home package>.settings" shortcut table; "" when no home screen is chosen. */
	public static String getShortCutUri(Context context) {
		return ShortcutHelper.getLauncherSettingsUri(context);
	}

	/** True when the home screen holds a shortcut titled title. */
	public static boolean hasShortcut(Context context, String title) {
		Uri uri = getUriFromLauncher(context);
		if (uri == null) {
			String s = getShortCutUri(context);
			if (TextUtils.isEmpty(s)) return false;
			uri = Uri.parse(s);
		}
		Cursor c = null;
		try {
			c = context.getContentResolver().query(uri, new String[]{"title", "intent"}, "title=?", new String[]{title}, null);
			return c != null && c.getCount() > 0;
		} catch (Exception e) {
			return false;
		} finally {
			if (c != null) c.close();
		}
	}

	/** Asks the home screen to pin a shortcut titled with app's name (else its id) that opens app (through the stream-app main screen); with toast, says it was asked. */
	public static boolean createShortcutToDeskTop(IApp app, boolean toast) {
		Activity activity = app.getActivity();
		String title = TextUtils.isEmpty(app.obtainAppName()) ? app.obtainAppId() : app.obtainAppName();
		Intent open = new Intent(Intent.ACTION_MAIN).setClassName(activity, "io.dcloud.appstream.StreamAppMainActivity").putExtra("appid", app.obtainAppId());
		ShortcutInfoCompat shortcut = new ShortcutInfoCompat.Builder(activity, app.obtainAppId()).setShortLabel(title).setIntent(open).build();
		boolean asked = ShortcutManagerCompat.requestPinShortcut(activity, shortcut, null);
		if (asked && toast) {
			Toast.makeText(activity, "\"" + title + "\"快捷方式已创建", Toast.LENGTH_SHORT).show();
		}
		return asked;
	}

}
