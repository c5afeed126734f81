// Stand-in for the maker's runtime library (io.dcloud.common.adapter.util.Logger): logs to android.util.Log.
package io.dcloud.common.adapter.util;

import android.util.Log;

public class Logger {
	public static void e(String tag, String msg) {
		Log.e(tag, String.valueOf(msg));
	}
}
