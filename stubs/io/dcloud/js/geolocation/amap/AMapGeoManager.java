// Stand-in for the maker's AMap geolocation feature (io.dcloud.js.geolocation.amap.AMapGeoManager): starts an AMapLocationClient request for a listener.
package io.dcloud.js.geolocation.amap;

import android.content.Context;

import com.amap.api.location.AMapLocationClient;
import com.amap.api.location.AMapLocationListener;

public class AMapGeoManager {
	private final Context context;

	private AMapGeoManager(Context context) {
		this.context = context.getApplicationContext();
	}

	/** The manager keeps nothing but the context, so each call gets its own, over the caller's context. */
	public static AMapGeoManager getInstance(Context context) {
		return new AMapGeoManager(context);
	}

	/** One request (or, when continuous, a stream of fixes every interval ms) for the listener; the caller keeps the client to stop it. */
	public AMapLocationClient startLocating(boolean continuous, int interval, AMapLocationListener listener) {
		AMapLocationClient client = new AMapLocationClient(context);
		client.setLocationListener(listener);
		client.startLocation(continuous, interval);
		return client;
	}
}
