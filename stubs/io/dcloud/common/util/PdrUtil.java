// Stand-in for the maker's runtime library (io.dcloud.common.util.PdrUtil): dp to px, the navigation bar, and download file names and MIME types.
package io.dcloud.common.util;

import android.app.Activity;
import android.content.Context;
import android.content.res.Resources;
import android.graphics.Point;
import android.util.DisplayMetrics;
import android.util.TypedValue;
import android.view.Display;
import android.webkit.MimeTypeMap;
import android.webkit.URLUtil;

public class PdrUtil {
	public static int pxFromDp(float dp, DisplayMetrics metrics) {
		return Math.round(TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, dp, metrics));
	}

	/** True when the activity's window is shorter or narrower than the whole screen, the rest being the navigation bar. */
	public static boolean isNavigationBarShow(Activity activity) {
		Display display = activity.getWindowManager().getDefaultDisplay();
		Point size = new Point();
		Point real = new Point();
		display.getSize(size);
		display.getRealSize(real);
		return real.y != size.y || real.x != size.x;
	}

	/** The platform's navigation bar height in px; 0 when it has none. */
	public static int getNavigationBarHeight(Context context) {
		Resources res = context.getResources();
		int id = res.getIdentifier("navigation_bar_height", "dimen", "android");
		return id > 0 ? res.getDimensionPixelSize(id) : 0;
	}

	public static String getDownloadFilename(String contentDisposition, String mimeType, String url) {
		return URLUtil.guessFileName(url, contentDisposition, mimeType);
	}

	/** The MIME type for the path's file extension; null when unknown. */
	public static String getMimeType(String path) {
		if (path == null) return null;
		int dot = path.lastIndexOf('.');
		if (dot < 0 || dot < path.lastIndexOf('/')) return null;
		return MimeTypeMap.getSingleton().getMimeTypeFromExtension(path.substring(dot + 1).toLowerCase());
	}
}
