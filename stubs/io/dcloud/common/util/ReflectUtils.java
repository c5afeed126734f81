// Stand-in for the maker's runtime library (io.dcloud.common.util.ReflectUtils): reaches the running Application through ActivityThread.
package io.dcloud.common.util;

import android.content.Context;

public class ReflectUtils {
	/** The running Application, read from ActivityThread.currentApplication(); null before it exists. */
	public static Context getApplicationContext() {
		try {
			Object app = Class.forName("android.app.ActivityThread").getMethod("currentApplication").invoke(null);
			return app instanceof Context ? (Context) app : null;
		} catch (Exception e) {
			return null;
		}
	}
}
