// Stand-in for the maker's runtime library (io.dcloud.common.adapter.util.PlatformUtil): reflection calls, preference bundles, content paths, notifications, the WebView data directory.
package io.dcloud.common.adapter.util;

import android.app.Application;
import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.ContentResolver;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.Build;
import android.provider.MediaStore;
import android.webkit.WebView;

import java.lang.reflect.Method;

import io.dcloud.common.util.ReflectUtils;

public class PlatformUtil {
	private static final String CHANNEL_ID = "downloads";

	/** In a process other than the main one (Android 9 on), gives its WebViews their own data directory. */
	public static void disableWebViewMultiProcess(Context context) {
		if (Build.VERSION.SDK_INT < 28) return;
		String process = Application.getProcessName();
		if (process == null || process.equals(context.getPackageName())) return;
		try {
			WebView.setDataDirectorySuffix(process);
		} catch (RuntimeException alreadySetOrWebViewUsed) {
		}
	}

	/** The file path behind a content URI (its _data column); null when there is none. */
	public static String getFilePathFromContentUri(Uri uri, ContentResolver resolver) {
		Cursor c = null;
		try {
			c = resolver.query(uri, new String[]{MediaStore.MediaColumns.DATA}, null, null, null);
			return c != null && c.moveToFirst() ? c.getString(0) : null;
		} catch (Exception e) {
			return null;
		} finally {
			if (c != null) c.close();
		}
	}

	/** The app's private preference bundle of that name. */
	public static SharedPreferences getOrCreateBundle(String name) {
		return ReflectUtils.getApplicationContext().getSharedPreferences(name, Context.MODE_PRIVATE);
	}

	/** Calls the public no-argument method on obj (of class className); its result, null on failure. */
	public static Object invokeMethod(String className, String methodName, Object obj) {
		return invokeMethod(className, methodName, obj, new Class[0], new Object[0]);
	}

	/** Calls method methodName(types) of class className on obj (null for a static method) with args; its result, null on failure. */
	public static Object invokeMethod(String className, String methodName, Object obj, Class[] types, Object[] args) {
		try {
			Method m = Class.forName(className).getMethod(methodName, types);
			return m.invoke(obj, args);
		} catch (Exception e) {
			Logger.e("PlatformUtil", "invokeMethod " + className + "." + methodName + ": " + e);
			return null;
		}
	}

	/** Posts notification id that opens intent when tapped. */
	public static void showNotification(Context context, String title, String text, Intent intent, int smallIcon, int largeIcon, int id, boolean autoCancel) {
		NotificationManager nm = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
		Notification.Builder b;
		if (Build.VERSION.SDK_INT >= 26) {
			nm.createNotificationChannel(new NotificationChannel(CHANNEL_ID, title, NotificationManager.IMPORTANCE_DEFAULT));
			b = new Notification.Builder(context, CHANNEL_ID);
		} else {
			b = new Notification.Builder(context);
		}
		PendingIntent pi = PendingIntent.getActivity(context, id, intent, PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
		b.setContentTitle(title).setContentText(text).setSmallIcon(smallIcon)
				.setLargeIcon(BitmapFactory.decodeResource(context.getResources(), largeIcon))
				.setContentIntent(pi).setAutoCancel(autoCancel);
		nm.notify(id, b.build());
	}
}
