// Stand-in for the maker's runtime library (io.dcloud.common.util.BuildProperties): a short JSON of the device's build properties.
package io.dcloud.common.util;

import android.content.Context;
import android.os.Build;

import org.json.JSONException;
import org.json.JSONObject;

public class BuildProperties {
	private static final BuildProperties sInstance = new BuildProperties();

	public static BuildProperties getInstance() {
		return sInstance;
	}

	/** The build properties that tell a device apart, as JSON text. */
	public String getBuildPropertiesLimit(Context context) throws JSONException {
		JSONObject o = new JSONObject();
		o.put("ro.product.brand", Build.BRAND);
		o.put("ro.product.manufacturer", Build.MANUFACTURER);
		o.put("ro.product.model", Build.MODEL);
		o.put("ro.product.device", Build.DEVICE);
		o.put("ro.build.display.id", Build.DISPLAY);
		o.put("ro.build.version.release", Build.VERSION.RELEASE);
		o.put("ro.build.version.sdk", Build.VERSION.SDK_INT);
		return o.toString();
	}
}
