// Stand-in for the maker's runtime library (io.dcloud.common.util.ImageLoaderUtil): the image loader's options for app icons.
package io.dcloud.common.util;

import android.content.Context;

import com.nostra13.dcloudimageloader.core.DisplayImageOptions;

public class ImageLoaderUtil {
	/** Icons are kept in memory and on disc. */
	public static DisplayImageOptions getIconDisplayOptions(Context context) {
		return new DisplayImageOptions.Builder().cacheInMemory(true).cacheOnDisc(true).build();
	}
}
