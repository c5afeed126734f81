/*
 * Answers two script calls with device facts. getInfo reads build fields, engine versions, locale
 * and screen size and replies at once. getId collects the ids listed in the request's type array.
 * Only a request that names device goes through the phone-state permission check, and its pending
 * work waits in mRunnable and mJsCallback until onRequestPermissionsResult or the refusal listener
 * settles it. Every reply here passes false as the last argument to the success or error helper.
 */
package io.dcloud.qapp.extend.module;

import android.Manifest;
import android.annotation.SuppressLint;
import android.content.Context;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.os.Build;
import android.provider.Settings;
import android.telephony.TelephonyManager;
import android.util.DisplayMetrics;

import com.alibaba.fastjson.JSONArray;
import com.taobao.weex.annotation.JSMethod;
import com.taobao.weex.bridge.JSCallback;

import io.dcloud.qapp.log.QuickAppHelper;

import java.util.HashMap;
import java.util.Locale;
import java.util.Map;

public class DeviceInfoModule extends BaseModule {

    /**
     * Deferred handleGetDeviceId call for a device-id request that is waiting on permission. The
     * immediate path, the refusal listener or onRequestPermissionsResult clears it.
     */
    private Runnable mRunnable = null;
    /**
     * Callback of the pending device-id request, used by onRequestPermissionsResult to send the
     * refusal reply when the grant fails.
     */
    private JSCallback mJsCallback = null;

    /**
     * Builds the full map even when callback is null, but delivers it only when one is given.
     * osVersionCode is the SDK level as an int, while osVersionName is the release string.
     */
    @JSMethod(uiThread = true)
    public void getInfo(HashMap<String, Object> map, JSCallback callback){
        Map<String, Object> res = new HashMap<>();
        res.put("brand", Build.BRAND);
        res.put("manufacturer", Build.MANUFACTURER);
        res.put("model", Build.MODEL);
        res.put("product", Build.PRODUCT);
        res.put("platformVersionName", QuickAppHelper.getEngineVersion());
        res.put("platformVersionCode", QuickAppHelper.getPlatformVersion());
        res.put("osType", "android");
        res.put("osVersionName", Build.VERSION.RELEASE);
        res.put("osVersionCode", Build.VERSION.SDK_INT);
        res.put("language", Locale.getDefault().getLanguage());
        res.put("region", Locale.getDefault().getCountry());
        // Width and height come from the instance context's display metrics and are raw pixels,
        // not density-independent units.
        DisplayMetrics displayMetrics = mWXSDKInstance.getContext().getResources().getDisplayMetrics();
        res.put("screenWidth", displayMetrics.widthPixels);
        res.put("screenHeight", displayMetrics.heightPixels);
        if (callback != null){
            successCallback(callback, res, false);
        }
    }

    /**
     * Expects map.type to be a JSONArray of id names such as ["mac","user"]. That request skips
     * the permission check and goes straight to handleGetDeviceId, while any list containing
     * "device" asks for phone-state permission first. A null or empty map gets errorCode 202 as an
     * int.
     */
    @JSMethod(uiThread = true)
    public void getId(final HashMap<String, Object> map, final JSCallback callback){
        if (map != null && map.size() > 0){
            Object type = map.get("type");
            // A type that is not a JSONArray is treated as empty here. No permission is asked, and
            // handleGetDeviceId then rejects the request with code 201.
            JSONArray types = type instanceof JSONArray ? (JSONArray) type : new JSONArray();
            boolean hasDeviceId = false;
            for (int i = 0; i < types.size(); i++){
                String id = types.getString(i);
                if ("device".equals(id)){
                    hasDeviceId = true;
                    break;
                }
            }
            // The device id needs the phone state permission; the other ids do not
            if (hasDeviceId){
                // Keep the work and its callback so onRequestPermissionsResult can finish the
                // request after the user answers.
                mJsCallback = callback;
                mRunnable = new Runnable() {
                    @Override
                    public void run() {
                        handleGetDeviceId(map, callback);
                    }
                };
                // When checkPermissions returns false, the pending fields are cleared and the ids
                // are read at once. Otherwise the reply waits for a result with request code
                // 440300, or for the refusal listener, which clears the same fields and reports
                // refusal.
                if (!checkPermissions("请允许读取手机状态权限", 440300, new PermissionRefusedListener() {
                    @Override
                    public void onPermissionRefused() {
                        mJsCallback = null;
                        mRunnable = null;
                        errorPermissionsRefuseCallback(callback, false);
                    }
                }, Manifest.permission.READ_PHONE_STATE)){
                    mJsCallback = null;
                    mRunnable = null;
                    handleGetDeviceId(map, callback);
                }
            }else {
                handleGetDeviceId(map, callback);
            }
        }else {
            if (callback != null){
                Map<String, Object> res = new HashMap<>();
                res.put("errorCode", 202);
                res.put("errorMsg", "no type");
                errorCallback(callback, res, false);
            }
        }
    }

    /**
     * Only request code 440300 is handled. On a full grant the stored runnable runs; otherwise the
     * stored callback gets the refusal reply. Both fields are cleared afterwards, so a later
     * result cannot replay the request.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        if (440300 == requestCode){
            if (hasAllPermissionsGranted(grantResults)){
                if (mRunnable != null)
                    mRunnable.run();
                    mRunnable = null;
            }else {
                if (mJsCallback != null)
                errorPermissionsRefuseCallback(mJsCallback, false);
            }
            mRunnable = null;
            mJsCallback = null;
        }
    }

    /**
     * Adds one entry per recognised name, in the order given. Unknown names are skipped and a
     * repeated name overwrites its own entry, so ["user","zzz","user"] yields only a user key. A
     * map without a JSONArray type gets errorCode as the string "201".
     */
    private void handleGetDeviceId(final HashMap<String, Object> map, final JSCallback callback){
        if (map != null && map.size() > 0 && map.containsKey("type") && map.get("type") instanceof JSONArray){
            Map<String, Object> res = new HashMap<>();
            JSONArray types = (JSONArray) map.get("type");
            for (int i = 0; i < types.size(); i++){
                String id = types.getString(i);
                if ("device".equals(id)){
                     res.put("device", getDeviceId(mWXSDKInstance.getContext()));
                }else if ("mac".equals(id)){
                    res.put("mac", getMacAddress(mWXSDKInstance.getContext()));
                }else if ("user".equals(id)){
                    res.put("user", getUser(mWXSDKInstance.getContext()));
                }
            }
            if (callback != null){
                successCallback(callback, res, false);
            }
        }else {
            if (callback != null){
                Map<String, Object> res = new HashMap<>();
                res.put("errorCode", "201");
                res.put("errorMsg", "参数为空");
                errorCallback(callback, res, false);
            }
        }
    }

    /**
     * Returns what TelephonyManager reports. Any exception, such as one thrown for a missing
     * permission, leaves the empty string.
     */
    @SuppressLint("MissingPermission")
    private String getDeviceId(Context context){
        String deviceId = "";
        try {
             TelephonyManager tm = (TelephonyManager) context.getApplicationContext().getSystemService(Context.TELEPHONY_SERVICE);
             deviceId = tm.getDeviceId();
        }catch (Exception e){

        }
        return deviceId;
    }

    /**
     * Reads the MAC address of the current Wi-Fi connection. If the service or the connection info
     * throws, the exception is swallowed and the empty string is returned.
     */
    private String getMacAddress(Context context){
        String macAddress = "";
        try {
             WifiManager wifiManager = (WifiManager) context.getApplicationContext().getSystemService(Context.WIFI_SERVICE);
             WifiInfo wifiInfo = wifiManager.getConnectionInfo();
             macAddress = wifiInfo.getMacAddress();
        }catch (Exception e){

        }
        return macAddress;
    }

    /**
     * Uses the Settings.Secure ANDROID_ID value as the user id, or the empty string if the lookup
     * throws.
     */
    private String getUser(Context context){
        String user = "";
        try {
            user = Settings.Secure.getString(context.getApplicationContext().getContentResolver(), Settings.Secure.ANDROID_ID);
        }catch (Exception e){

        }
        return user;
    }
}
