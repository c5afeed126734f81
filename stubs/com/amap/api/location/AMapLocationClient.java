// Stand-in for the AMap location SDK (com.amap.api.location.AMapLocationClient): a location device over Android's LocationManager and Geocoder.
package com.amap.api.location;

import android.content.Context;
import android.location.Address;
import android.location.Geocoder;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

public class AMapLocationClient {
	/** Error codes as the SDK numbers them. */
	static final int ERROR_PERMISSION = 12;
	static final int ERROR_NO_FIX = 13;
	/** How long a request waits for a first fix (the SDK's default request time-out). */
	static final long FIX_TIMEOUT = 30000;

	private final Context context;
	private final LocationManager manager;
	private final Handler handler = new Handler(Looper.getMainLooper());
	private final List<AMapLocationListener> listeners = new CopyOnWriteArrayList<>();
	private boolean continuous;
	private volatile boolean started;

	private final LocationListener updates = new LocationListener() {
		public void onLocationChanged(Location location) {
			deliver(location);
		}

		public void onStatusChanged(String provider, int status, Bundle extras) {
		}

		public void onProviderEnabled(String provider) {
		}

		public void onProviderDisabled(String provider) {
		}
	};

	private final Runnable timeout = new Runnable() {
		public void run() {
			post(new AMapLocation(ERROR_NO_FIX, "定位超时，没有得到位置"));
		}
	};

	public AMapLocationClient(Context context) {
		this.context = context.getApplicationContext();
		this.manager = (LocationManager) this.context.getSystemService(Context.LOCATION_SERVICE);
	}

	public void setLocationListener(AMapLocationListener listener) {
		if (listener != null && !listeners.contains(listener)) {
			listeners.add(listener);
		}
	}

	public void unRegisterLocationListener(AMapLocationListener listener) {
		listeners.remove(listener);
	}

	/**
	 * Asks for a fix: the last known one at once, else the first update within FIX_TIMEOUT, else an
	 * error. Each result reaches the listeners on the main thread, never inside this call. Unless
	 * continuous, the request ends with its first result.
	 */
	public void startLocation(boolean continuous, long interval) {
		// Unlike the AMap SDK, whose startLocation takes no arguments and reads the mode and
		// interval from the option set through setLocationOption, this stub takes both as
		// arguments and has no option object.
		stopLocation();
		this.continuous = continuous;
		started = true;
		try {
			List<String> providers = manager == null ? null : manager.getProviders(true);
			if (providers == null || providers.isEmpty()) {
				post(new AMapLocation(ERROR_NO_FIX, "定位服务未开启"));
				return;
			}
			Location last = null;
			for (String provider : providers) {
				Location location = manager.getLastKnownLocation(provider);
				if (location != null && (last == null || location.getTime() > last.getTime())) {
					last = location;
				}
				manager.requestLocationUpdates(provider, interval, 0, updates, Looper.getMainLooper());
			}
			if (last != null) {
				deliver(last);
			} else {
				handler.postDelayed(timeout, FIX_TIMEOUT);
			}
		} catch (SecurityException e) {
			post(new AMapLocation(ERROR_PERMISSION, "缺少定位权限"));
		}
	}

	public void stopLocation() {
		started = false;
		handler.removeCallbacks(timeout);
		if (manager != null) {
			manager.removeUpdates(updates);
		}
	}

	public void onDestroy() {
		stopLocation();
		listeners.clear();
	}

	/** Fills the address fields through Geocoder off the main thread, then posts the fix. */
	private void deliver(final Location location) {
		handler.removeCallbacks(timeout);
		new Thread(new Runnable() {
			public void run() {
				AMapLocation result = new AMapLocation(location);
				if (Geocoder.isPresent()) {
					try {
						List<Address> found = new Geocoder(context).getFromLocation(location.getLatitude(), location.getLongitude(), 1);
						if (found != null && !found.isEmpty()) {
							Address a = found.get(0);
							result.province = text(a.getAdminArea());
							result.city = text(a.getLocality());
							result.district = text(a.getSubLocality());
							result.street = text(a.getThoroughfare());
							result.streetNum = text(a.getSubThoroughfare());
							result.address = text(a.getMaxAddressLineIndex() >= 0 ? a.getAddressLine(0) : null);
						}
					} catch (Exception e) {
						// no address: the fix goes out with its coordinates only
					}
				}
				post(result);
			}
		}).start();
	}

	private void post(final AMapLocation result) {
		handler.post(new Runnable() {
			public void run() {
				if (!started) {
					return;
				}
				if (!continuous || result.errorCode != 0) {
					stopLocation();
				}
				for (AMapLocationListener listener : listeners) {
					listener.onLocationChanged(result);
				}
			}
		});
	}

	private static String text(String value) {
		return value == null ? "" : value;
	}
}
