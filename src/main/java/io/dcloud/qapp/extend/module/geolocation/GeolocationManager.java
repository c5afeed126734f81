/*
 * Turns AMap location fixes into callback results for the quick-app geolocation module, going
 * through AMapGeoManager. A one-off fix uses a client that is started and not kept. A subscription
 * keeps its client in subscribeClient so that unsubscribe or a later subscribe can destroy it
 * first. subscribe, unsubscribe and the private stop all run under the instance lock, so there is
 * at most one subscription client at a time. Every fix passes through the listener built by
 * toListener, which hands the callback either an error string or a result map.
 */
package io.dcloud.qapp.extend.module.geolocation;

import android.content.Context;

import com.amap.api.location.AMapLocation;
import com.amap.api.location.AMapLocationClient;
import com.amap.api.location.AMapLocationListener;

import io.dcloud.js.geolocation.amap.AMapGeoManager;

import java.util.HashMap;

/**
 * 快应用定位：经 AMapGeoManager 取一次位置或持续定位。定位结果为含 latitude、longitude、accuracy、time 的 Map，
 * 失败时为错误信息字符串
 */
public class GeolocationManager {
    /** 持续定位的间隔（毫秒） */
    private static final int SUBSCRIBE_INTERVAL = 1000;
    /**
     * Shared instance, rebuilt whenever a call arrives with a different application context.
     */
    private static GeolocationManager instance;

    private final Context context;
    private AMapLocationClient subscribeClient;

    private GeolocationManager(Context context) {
        this.context = context;
    }

    public static synchronized GeolocationManager getInstance(Context context) {
        Context app = context.getApplicationContext();
        // Comparing application contexts, not the caller's own context, means every Activity of
        // the same app shares one instance.
        if (instance == null || instance.context != app) {
            instance = new GeolocationManager(app);
        }
        return instance;
    }

    /**
     * 取一次位置
     */
    public void getLocation(LocationCallback callback) {
        // Unlike subscribe, the returned client isn't stored, so this request is independent of
        // any running subscription.
        AMapGeoManager.getInstance(context).startLocating(false, SUBSCRIBE_INTERVAL, toListener(callback));
    }

    /**
     * 持续定位，每个位置都交给 callback，直到 unsubscribe；再次订阅替换前一个
     */
    public synchronized void subscribe(HashMap<String, Object> options, LocationCallback callback) {
        // Destroying the previous client first keeps an older subscription from going on
        // delivering fixes to its callback after a second subscribe.
        stop();
        subscribeClient = AMapGeoManager.getInstance(context).startLocating(true, SUBSCRIBE_INTERVAL, toListener(callback));
    }

    /**
     * 取消订阅，callback 收到 {result: "success"}
     */
    public synchronized void unsubscribe(LocationCallback callback) {
        stop();
        if (callback != null) {
            HashMap<String, Object> result = new HashMap<>();
            result.put("result", "success");
            callback.onResult(result);
        }
    }

    private void stop() {
        if (subscribeClient != null) {
            subscribeClient.onDestroy();
            subscribeClient = null;
        }
    }

    private static AMapLocationListener toListener(final LocationCallback callback) {
        return new AMapLocationListener() {
            @Override
            public void onLocationChanged(AMapLocation location) {
                // A non-zero error code means there is no fix, and the callback gets AMap's error
                // text as a String, so callers must accept either a String or a Map.
                if (location.getErrorCode() != 0) {
                    callback.onResult(location.getErrorInfo());
                    return;
                }
                HashMap<String, Object> result = new HashMap<>();
                result.put("latitude", location.getLatitude());
                result.put("longitude", location.getLongitude());
                result.put("accuracy", location.getAccuracy());
                // time is the fix's timestamp exactly as AMapLocation.getTime reports it.
                result.put("time", location.getTime());
                callback.onResult(result);
            }
        };
    }
}
