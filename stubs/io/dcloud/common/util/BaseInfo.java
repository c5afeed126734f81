// Stand-in for the maker's runtime library (io.dcloud.common.util.BaseInfo): the runtime's flags, paths, version and channel, and the stream-app checks.
package io.dcloud.common.util;

import android.content.ComponentName;
import android.content.Context;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;

import java.io.InputStream;
import java.util.Collections;
import java.util.HashMap;
import java.util.Map;

import io.dcloud.common.adapter.io.DHFile;
import io.dcloud.common.adapter.util.AndroidResources;
import io.dcloud.common.adapter.util.DeviceInfo;

public class BaseInfo {
	private static final Context sContext = DeviceInfo.sApplicationContext;
	/** True in a debuggable build. */
	public static boolean ISDEBUG = sContext != null && (sContext.getApplicationInfo().flags & ApplicationInfo.FLAG_DEBUGGABLE) != 0;
	/** Apps under test, by appid, with the query they carry. */
	public static Map<String, String> sAppIsTests = Collections.synchronizedMap(new HashMap<String, String>());
	public static boolean injectionGeolocationJS = false;
	/** Where the web apps live, one directory each, ending in "/". */
	public static String sBaseFsAppsPath = sContext == null ? null : sContext.getFilesDir().getPath() + "/apps/";
	/** The runtime version: the version attribute of assets/data/dcloud_control.xml. */
	public static String sBaseVersion = readBaseVersion();
	/** The distribution channel from the manifest meta-data. */
	public static String sChannel = AndroidResources.getMetaValue("DCLOUD_STREAMAPP_CHANNEL");

	public static boolean checkAppIsTest(String appId) {
		return appId != null && sAppIsTests.containsKey(appId);
	}

	/** True when the test-mode marker file is present, so opened apps run as tests. */
	public static boolean checkTestOpenFile() {
		return DHFile.hasFile();
	}

	/** True when this app carries the stream-app runtime. */
	public static boolean existsStreamEnv() {
		return isStreamApp(ReflectUtils.getApplicationContext());
	}

	/** True when context's package declares the stream-app main screen. */
	public static boolean isStreamApp(Context context) {
		return declares(context, "io.dcloud.appstream.StreamAppMainActivity");
	}

	/** True when context's package is a stream-app host with the voice screens. */
	public static boolean isStreamAppFrameworkVoice(Context context) {
		return isStreamApp(context) && declares(context, "extend.ui.VoiceHelpActivity");
	}

	private static boolean declares(Context context, String activity) {
		if (context == null) return false;
		try {
			context.getPackageManager().getActivityInfo(new ComponentName(context.getPackageName(), activity), 0);
			return true;
		} catch (PackageManager.NameNotFoundException e) {
			return false;
		}
	}

	private static String readBaseVersion() {
		if (sContext == null) return null;
		InputStream in = null;
		try {
			in = sContext.getAssets().open("data/dcloud_control.xml");
			return XmlUtil.getAttributeValue(XmlUtil.XML_Parser(in), "version");
		} catch (Exception e) {
			return null;
		} finally {
			IOUtil.close(in);
		}
	}
}
