// Stand-in for the maker's runtime library (io.dcloud.common.constant.StringConst): the stream-app service base URL, the root path, and the switch to the mirror host.
package io.dcloud.common.constant;

import io.dcloud.common.adapter.util.DeviceInfo;
import io.dcloud.qapp.log.StreamUrlRewriter;

public class StringConst {
	/** The app's private files directory, ending in "/". */
	public static String STREAMAPP_KEY_ROOTPATH = DeviceInfo.sApplicationContext == null ? null : DeviceInfo.sApplicationContext.getFilesDir().getPath() + "/";

	/** The stream-app service, ending in "/". */
	public static String STREAMAPP_KEY_BASESERVICEURL() {
		return "http://stream.example/";
	}

	/** True when url is on the primary service host, so it can be retried on the mirror. */
	public static boolean canChangeHost(String url) {
		return url != null && StreamUrlRewriter.isPrimaryStreamUrl(url);
	}

	/** url moved from the primary service host to the mirror. */
	public static String changeHost(String url) {
		return StreamUrlRewriter.replaceStreamHost(url);
	}
}
