/*
 * Exposes subscribe and unsubscribe calls for four sensors to JavaScript, with one lazily created
 * wrapper per sensor. Each subscribe builds the wrapper if needed and hands it the callback. Each
 * unsubscribe unregisters its listener, detaches the wrapper and drops it, so the next subscribe
 * builds a fresh wrapper. Activity destruction unsubscribes all four.
 */
package io.dcloud.qapp.extend.module.senso;

import com.taobao.weex.annotation.JSMethod;
import com.taobao.weex.bridge.JSCallback;

import io.dcloud.qapp.extend.module.BaseModule;

import java.util.HashMap;

public class SensorModule extends BaseModule {
    private AccelerometerSensor mAccelerometerImpl = null;
    private CompassSensor mCompassImpl = null;
    private ProximitySensor mProximityImpl = null;
    private LightSensor mLightImpl = null;

    /**
     * Runs off the UI thread as the annotation requests. The param map is not read.
     */
    @JSMethod(uiThread = false)
    public void subscribeAccelerometer(HashMap<String, Object> param, JSCallback callback) {
        initAccelerometerImpl();
        mAccelerometerImpl.subscribe(callback);
    }

    @JSMethod(uiThread = false)
    public void unsubscribeAccelerometer(HashMap<String, Object> param, JSCallback callback) {
        // unsubscribe and then detach, so no reading reaches JavaScript after this call. The
        // wrapper is then dropped because an unsubscribed one cannot register again.
        if (mAccelerometerImpl != null) {
            mAccelerometerImpl.unsubscribe();
            mAccelerometerImpl.detach();
        }
        mAccelerometerImpl = null;
    }

    @JSMethod(uiThread = false)
    public void subscribeCompass(HashMap<String, Object> param, JSCallback callback) {
        initCompassImpl();
        mCompassImpl.subscribe(callback);
    }

    @JSMethod(uiThread = false)
    public void unsubscribeCompass(HashMap<String, Object> param, JSCallback callback) {
        if (mCompassImpl != null) {
            mCompassImpl.unsubscribe();
            mCompassImpl.detach();
        }
        mCompassImpl = null;
    }

    @JSMethod(uiThread = false)
    public void subscribeProximity(HashMap<String, Object> param, JSCallback callback) {
        initProximityImpl();
        mProximityImpl.subscribe(callback);
    }

    @JSMethod(uiThread = false)
    public void unsubscribeProximity(HashMap<String, Object> param, JSCallback callback) {
        if (mProximityImpl != null) {
            mProximityImpl.unsubscribe();
            mProximityImpl.detach();
        }
        mProximityImpl = null;
    }

    @JSMethod(uiThread = false)
    public void subscribeLight(HashMap<String, Object> param, JSCallback callback) {
        initLightImplImpl();
        mLightImpl.subscribe(callback);
    }

    @JSMethod(uiThread = false)
    public void unsubscribeLight(HashMap<String, Object> param, JSCallback callback) {
        if (mLightImpl != null) {
            mLightImpl.unsubscribe();
            mLightImpl.detach();
        }
        mLightImpl = null;
    }

    private void initAccelerometerImpl() {
        if (mAccelerometerImpl == null) {
            // The wrapper takes the module's context to reach the system sensor service and is
            // created once until unsubscribe drops it.
            mAccelerometerImpl = new AccelerometerSensor(mWXSDKInstance.getContext(), this);
        }
    }

    private void initCompassImpl() {
        if (mCompassImpl == null) {
            mCompassImpl = new CompassSensor(mWXSDKInstance.getContext(), this);
        }
    }

    private void initProximityImpl() {
        if (mProximityImpl == null) {
            mProximityImpl = new ProximitySensor(mWXSDKInstance.getContext(), this);
        }
    }

    private void initLightImplImpl() {
        if (mLightImpl == null) {
            mLightImpl = new LightSensor(mWXSDKInstance.getContext(), this);
        }
    }

    @Override
    public void onActivityDestroy() {
        super.onActivityDestroy();
        // Null arguments are passed because the unsubscribe methods never read their parameters.
        // Each call also copes with a sensor that was never subscribed.
        unsubscribeAccelerometer(null,null);
        unsubscribeCompass(null, null);
        unsubscribeProximity(null, null);
        unsubscribeLight(null, null);
    }
}
