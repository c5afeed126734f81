/*
 * Reports the network type and whether it is metered, either once through getType or on every
 * change through subscribe. Both calls first check the network-state permission under their own
 * request codes, 440400 and 440401. Each has its own runnable and callback fields, so both can be
 * pending at once. subscribe registers one connectivity receiver whose events go to the latest
 * subscribe callback; unsubscribe, activity destruction or the page's destroy listener unregisters
 * it.
 */
package io.dcloud.qapp.extend.module;

import android.Manifest;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.ConnectivityManager;
import android.text.TextUtils;
import android.util.Pair;

import com.taobao.weex.annotation.JSMethod;
import com.taobao.weex.bridge.JSCallback;

import io.dcloud.qapp.cache.PageManager;
import io.dcloud.qapp.log.NetworkInfoHelper;

import java.util.HashMap;
import java.util.Map;

public class NetWorkModule extends BaseModule {

    /**
     * The registered receiver, or null when not subscribed. While it is set, handleSubscribe does
     * not register again.
     */
    private NetChangeReceiver mNetChangeReceiver;
    JSCallback mGetTypeCallback = null;
    /**
     * Callback that receives every change event. handleSubscribe resets it on each subscribe, so
     * the latest caller replaces earlier ones.
     */
    JSCallback mSubscribeCallback;
    Runnable mGetTypeRunnable = null;
    Runnable mSubscribeRunnable = null;

    /**
     * When checkPermissions returns false, the pending fields are cleared and the type is read at
     * once. Otherwise onRequestPermissionsResult or the refusal listener finishes the call.
     */
    @JSMethod(uiThread = true)
    public void getType(final HashMap<String, Object> map, final JSCallback callback){
        mGetTypeCallback = callback;
        mGetTypeRunnable = new Runnable() {
            @Override
            public void run() {
                handleGetType(map, callback);
            }
        };
        if (!checkPermissions("请允许读取网络状态", 440400, new PermissionRefusedListener() {
            @Override
            public void onPermissionRefused() {
                mGetTypeCallback = null;
                mGetTypeRunnable = null;
                errorPermissionsRefuseCallback(callback, false);
            }
        }, Manifest.permission.ACCESS_NETWORK_STATE)){
            mGetTypeCallback = null;
            mGetTypeRunnable = null;
            handleGetType(map, callback);
        }
    }

    /**
     * Follows the same permission flow as getType, but with its own fields and request code, so a
     * pending getType is not overwritten.
     */
    @JSMethod(uiThread = true)
    public void subscribe(final HashMap<String, Object> map, final JSCallback callback){
        mSubscribeCallback = callback;
        mSubscribeRunnable = new Runnable() {
            @Override
            public void run() {
                handleSubscribe(map, callback);
            }
        };
        if (!checkPermissions("请允许读取网络状态", 440401, new PermissionRefusedListener() {
            @Override
            public void onPermissionRefused() {
                mSubscribeCallback = null;
                mSubscribeRunnable = null;
                errorPermissionsRefuseCallback(callback,false);
            }
        }, Manifest.permission.ACCESS_NETWORK_STATE)){
            mSubscribeCallback = null;
            mSubscribeRunnable = null;
            handleSubscribe(map, callback);
        }
    }

    /**
     * Ignores both arguments and sends no reply. mSubscribeCallback is left as it is, and a later
     * subscribe registers a fresh receiver.
     */
    @JSMethod(uiThread = true)
    public void unsubscribe(final HashMap<String, Object> map, final JSCallback callback){
        if (mNetChangeReceiver != null){
            mWXSDKInstance.getContext().unregisterReceiver(mNetChangeReceiver);
        }
        mNetChangeReceiver = null;
    }

    /**
     * The pending pair for the request code is copied and cleared before the runnable runs. The
     * order matters for subscribe: handleSubscribe sets mSubscribeCallback again, and clearing
     * after the run would drop the callback that change events need.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        Runnable r = null;
        JSCallback callback = null;
        boolean isDeal = false;
        if (440400 == requestCode){
            isDeal = true;
            r = mGetTypeRunnable;
            callback = mGetTypeCallback;
            mGetTypeRunnable = null;
            mGetTypeCallback = null;
        }else if (440401 == requestCode){
            isDeal = true;
            r = mSubscribeRunnable;
            callback = mSubscribeCallback;
            mSubscribeRunnable = null;
            mSubscribeCallback = null;
        }
        if (isDeal){
            if (hasAllPermissionsGranted(grantResults)){
                if (r != null)
                r.run();
            }else {
                if (callback != null)
                errorPermissionsRefuseCallback(callback, false);
            }
        }
    }

    /**
     * Unregisters any receiver and drops a pending getType before the base class handles the
     * destroy.
     */
    @Override
    public void onActivityDestroy() {
        unsubscribe(null, null);
        mGetTypeRunnable = null;
        mGetTypeCallback = null;
        super.onActivityDestroy();
    }

    /**
     * Replies with type and metered from NetworkInfoHelper. A SecurityException whose message
     * contains Permission becomes a refusal reply; any other exception ends with no reply.
     */
    private void handleGetType(HashMap<String, Object> map, JSCallback callback){
        try {
            Pair<String, Boolean> networkStatus = NetworkInfoHelper.getNetworkInfo(mWXSDKInstance.getContext());
            Map<String, Object> res = new HashMap<>();
            res.put("type", networkStatus.first);
            res.put("metered", networkStatus.second);
            if (callback != null) {
                successCallback(callback, res, false);
            }
        }catch (Exception e){
            if (e instanceof SecurityException){
                if (!TextUtils.isEmpty(e.getMessage())){
                    if (e.getMessage().contains("Permission")){
                        errorPermissionsRefuseCallback(callback, false);
                    }
                }
            }
        }
    }

    private void handleSubscribe(HashMap<String, Object> map, JSCallback callback){
        try {
            mSubscribeCallback = callback;
            // Only the first subscribe registers the receiver and the page destroy listener; later
            // calls only swap the callback.
            if (mNetChangeReceiver == null) {
                // The receiver keeps a strong reference to the listener, so events keep arriving
                // until the receiver is unregistered.
                mNetChangeReceiver = new NetChangeReceiver(new NetChangeListener() {
                    @Override
                    public void onChange(HashMap<String, Object> res) {
                        if (mSubscribeCallback != null && res != null) {
                            // Passes true where one-shot replies pass false, because this callback
                            // is used for every change.
                            successCallback(mSubscribeCallback, res, true);
                        }
                    }
                });
                IntentFilter intentFilter = new IntentFilter();
                intentFilter.addAction(ConnectivityManager.CONNECTIVITY_ACTION);
                mWXSDKInstance.getContext().registerReceiver(mNetChangeReceiver, intentFilter);
                // Unregister the receiver once the page goes away
                PageManager.getInstance().addActivityListener(new PageManager.ActivityListener() {
                    @Override
                    public void onDestroy() {
                        super.onDestroy();
                        unsubscribe(null, null);
                        // The listener removes itself, so each registration fires it once.
                        PageManager.getInstance().removeActivityListener(this);
                    }
                });
            }
        }catch (Exception e){
            if (e instanceof SecurityException){
                if (!TextUtils.isEmpty(e.getMessage())){
                    if (e.getMessage().contains("Permission")){
                        errorPermissionsRefuseCallback(callback, false);
                    }
                }
            }
        }
    }

    /**
     * For each connectivity broadcast, builds the same type and metered map as handleGetType and
     * hands it to the listener.
     */
    static class NetChangeReceiver extends BroadcastReceiver{

        private NetChangeListener listener;

        public NetChangeReceiver(NetChangeListener listener){
            this.listener = listener;
        }

        @Override
        public void onReceive(Context context, Intent intent) {
            if (intent != null && ConnectivityManager.CONNECTIVITY_ACTION.equals(intent.getAction())){
                Pair<String, Boolean> networkStatus = NetworkInfoHelper.getNetworkInfo(context);
                HashMap<String, Object> res = new HashMap<>();
                res.put("type", networkStatus.first);
                res.put("metered", networkStatus.second);
                if (listener != null){
                    listener.onChange(res);
                }
            }
        }
    }

    interface NetChangeListener{
        void onChange(HashMap<String, Object> res);
    }
}
