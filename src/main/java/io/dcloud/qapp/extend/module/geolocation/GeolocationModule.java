/*
 * Serves one-shot and continuous location requests from page scripts through GeolocationManager,
 * after checking both location permissions. While a permission prompt is open, the work waits as a
 * runnable plus callback in per-request fields, and onRequestPermissionsResult replays or refuses
 * it by request code. One-shot reads also arm a main-thread timer that reports a timeout unless
 * the shared isReturn flag shows a result came first. Results count as success when a Map carries
 * latitude, and as errors otherwise.
 */
package io.dcloud.qapp.extend.module.geolocation;

import android.Manifest;
import android.os.Handler;
import android.os.Looper;
import android.text.TextUtils;

import com.taobao.weex.annotation.JSMethod;
import com.taobao.weex.bridge.JSCallback;

import io.dcloud.qapp.extend.module.BaseModule;

import java.util.HashMap;
import java.util.Map;

public class GeolocationModule extends BaseModule {

    @JSMethod
    public void getLocation(JSCallback callback){
        // Script calls without options use defaults for every setting, including the timeout.
        getLocation(null, callback);
    }

    /**
     * The pending one-shot request, kept only while a permission prompt is open and cleared once
     * it is answered or refused.
     */
    JSCallback mGetCallback = null;
    Runnable mGetRunnable = null;
    @JSMethod
    public void getLocation(final HashMap<String, Object> options, final JSCallback callback){
        // These are stored before checkPermissions so that the permission result handler can
        // replay this request.
        mGetCallback = callback;
        mGetRunnable = new Runnable() {
            @Override
            public void run() {
                handleGetGeolocation(options, callback);
            }
        };

        // runs directly when no permission request was needed
        if(!checkPermissions("请允许使用定位权限", 440100, new PermissionRefusedListener() {
            @Override
            public void onPermissionRefused() {
                mGetCallback = null;
                mGetRunnable = null;
                errorPermissionsRefuseCallback(callback, false);
            }
        }, Manifest.permission.ACCESS_FINE_LOCATION
                , Manifest.permission.ACCESS_COARSE_LOCATION)){
            // Cleared so that a later permission result cannot run this request a second time.
            mGetCallback = null;
            mGetRunnable = null;
            handleGetGeolocation(options, callback);
        }
    }

    /**
     * The subscribe counterpart of the fields above, matched to request code 440101 instead of
     * 440100.
     */
    JSCallback mSubscribeCallback;
    Runnable mSubscribeRunnable = null;
    @JSMethod
    public void subscribe(final HashMap<String, Object> options, final JSCallback callback){
        mSubscribeCallback = callback;
        mSubscribeRunnable = new Runnable() {
            @Override
            public void run() {
                handleSubscribe(options, callback);
            }
        };

        if(!checkPermissions("请允许使用定位权限", 440101, new PermissionRefusedListener() {
            @Override
            public void onPermissionRefused() {
                mSubscribeCallback = null;
                mSubscribeRunnable = null;
                errorPermissionsRefuseCallback(callback, false);
            }
        }, Manifest.permission.ACCESS_FINE_LOCATION
                , Manifest.permission.ACCESS_COARSE_LOCATION)){
            mSubscribeCallback = null;
            mSubscribeRunnable = null;
            handleSubscribe(options, callback);
        }
    }



    /**
     * unsubscribe
     */
    @JSMethod
    public void unsubscribe(HashMap<String, Object> param, final JSCallback callback){
        // Only the manager's reply is forwarded; param is not read.
        GeolocationManager.getInstance(this.mWXSDKInstance.getContext()).unsubscribe(new LocationCallback() {
            @Override
            public void onResult(Object callbackResult) {
                if(callback != null){
                    callback.invoke(callbackResult);
                }
            }
        });;
    }

    private Handler mHandler = new Handler(Looper.getMainLooper());
    /**
     * Every location result sets this flag and arming a timer clears it; the timer reports a
     * timeout only if the flag is still false when it fires.
     */
    private boolean isReturn = false;

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        boolean handle = false;
        Runnable runnable = null;
        JSCallback callback = null;
        // These codes match those passed to checkPermissions in getLocation and subscribe; other
        // codes get only the base class handling.
        if(440100 == requestCode){
            handle = true;
            runnable = mGetRunnable;
            callback = mGetCallback;
            // The fields are cleared before running, so a repeated permission result finds nothing
            // to replay.
            mGetRunnable = null;
            mGetCallback = null;
        } else if(440101 == requestCode) {
            handle = true;
            runnable = mSubscribeRunnable;
            callback = mSubscribeCallback;
            mSubscribeRunnable = null;
            mSubscribeCallback = null;
        }

        if(handle){
            // Unless hasAllPermissionsGranted passes, the caller gets a refusal error instead of a
            // location.
            if(hasAllPermissionsGranted(grantResults)){
                if(runnable != null) {
                    runnable.run();
                }
            } else {
                if(callback != null){
                    errorPermissionsRefuseCallback(callback, false);
                }
            }
        }
    }

    private void handleGetGeolocation(HashMap<String, Object> options
            , final JSCallback callback){
        try{
            // The default timeout is 1000 ms; a value that is not a number also falls back to 1000.
            long timeout = 1000l;
            if (options != null && options.containsKey("timeout")) {
                try{
                    // A Number such as 2500.7 becomes 2500 ms through longValue.
                    timeout = ((Number) options.get("timeout")).longValue();
                } catch (Exception e){
                    timeout = 1000l;
                }
            }

            GeolocationManager.getInstance(this.mWXSDKInstance.getContext()).getLocation(new LocationCallback() {
                @Override
                public void onResult(Object callbackResult) {
                    isReturn = true;
                    // A Map containing latitude is a fix and any other Map is passed on as the
                    // error; a String becomes error 202 with that text; other types get no reply.
                    if (callbackResult instanceof Map) {
                        if (((Map) callbackResult).containsKey("latitude")) {
                            successCallback(callback, callbackResult, true);
                        } else {
                            errorCallback(callback, callbackResult, false);
                        }
                    } else if (callbackResult instanceof String) {
                        errorCallback(callback, 202, (String) callbackResult, false);
                    }
                }
            });

            // With no callback there is no one to notify, so no timer is armed.
            if (callback != null) {
                isReturn = false;
                // The Handler uses the main looper, so the timeout check runs on the main thread
                // timeout milliseconds after the request.
                mHandler.postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        if (!isReturn) {
                            errorCallback(callback, 202, "timeout", false);
                        }
                    }
                }, timeout);
            }

        }catch (Exception e){
            // Only a SecurityException whose message mentions Permission is reported, as a
            // refusal; any other exception ends the call with no reply.
            if(e instanceof SecurityException
                    && !TextUtils.isEmpty(e.getMessage())
                    && e.getMessage().contains("Permission")){
                errorPermissionsRefuseCallback(callback, false);
            }
        }
    }

    /**
     * Unlike one-shot reads, subscriptions arm no timer and leave isReturn alone, and the options
     * map goes to the manager unchanged.
     */
    private void handleSubscribe(HashMap<String, Object> options, final JSCallback callback){
        try{
            GeolocationManager.getInstance(this.mWXSDKInstance.getContext()).subscribe(options,
                    new LocationCallback() {

                        @Override
                        public void onResult(Object callbackResult) {
                            if (callbackResult instanceof Map) {
                                if (((Map) callbackResult).containsKey("latitude")) {
                                    successCallback(callback, callbackResult, true);
                                } else {
                                    errorCallback(callback, callbackResult, false);
                                }
                            } else if(callbackResult instanceof String){
                                errorCallback(callback, 202, (String) callbackResult, false);
                            }
                        }
                    });
        }catch (Exception e){
            if(e instanceof SecurityException
                    && !TextUtils.isEmpty(e.getMessage())
                    && e.getMessage().contains("Permission")){
                errorPermissionsRefuseCallback(callback, false);
            }
        }
    }
}
