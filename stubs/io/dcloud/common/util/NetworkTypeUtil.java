// Stand-in for the maker's runtime library (io.dcloud.common.util.NetworkTypeUtil): the type of the active network.
package io.dcloud.common.util;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

public class NetworkTypeUtil {
	/** The active network's ConnectivityManager type (TYPE_MOBILE, TYPE_WIFI, ...); -1 when not connected. */
	public static int getNetworkType(Context context) {
		ConnectivityManager cm = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
		NetworkInfo info = cm == null ? null : cm.getActiveNetworkInfo();
		return info != null && info.isConnected() ? info.getType() : -1;
	}
}
