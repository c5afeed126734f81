/*
 * Exposes upload and download calls to page script, gated on network permissions. upload and
 * download store a runnable and its callback, then call checkPermissions with a request code:
 * 420100 for upload and 420101 for download. Depending on the result, the work either runs at once
 * or is left for onRequestPermissionsResult to run or refuse. handleUpload and handleDownload
 * check the params and pass them to a lazily created MultipartUploader or DownloadHelper, each
 * built from this instance's page resources. onDownloadComplete subscribes a callback to a
 * download token, and onActivityDestroy tears both helpers down.
 */
package io.dcloud.qapp.extend.module.request;

import android.Manifest;
import android.text.TextUtils;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
import com.taobao.weex.annotation.JSMethod;
import com.taobao.weex.bridge.JSCallback;

import io.dcloud.qapp.cache.PageManager;
import io.dcloud.qapp.extend.module.BaseModule;
import io.dcloud.qapp.extend.module.request.download.DownloadHelper;

import java.util.HashMap;

public class RequestModule extends BaseModule {
    /**
     * Keys read from the params map passed by page script.
     */
    private static final String URL = "url";
    private static final String METHOD = "method";
    private static final String HEADER = "header";
    private static final String FILES = "files";
    private static final String TOKEN = "token";

    /**
     * Each helper is created on first use by its init method and cleared on activity destroy.
     */
    private MultipartUploader mRequestUploadImpl = null;
    private DownloadHelper mRequestDownloadImpl = null;

    /**
     * Pending upload work and its callback, kept only while a permission request for code 420100
     * may still answer.
     */
    private Runnable mUploadRunnable = null;
    private JSCallback mUploadJsCallback = null;

    /**
     * Pending download work and its callback, kept for code 420101 in the same way.
     */
    private Runnable mDownloadRunnable = null;
    private JSCallback mDownloadJsCallback = null;


    @JSMethod(uiThread = true)
    public void upload(final HashMap<String, Object> params,final JSCallback callback) {
        // Stored before checkPermissions so onRequestPermissionsResult can find them if a request
        // is started.
        mUploadJsCallback = callback;
        mUploadRunnable=new Runnable() {
            @Override
            public void run() {
                handleUpload(params, callback);
            }
        };
        // When checkPermissions returns true, nothing more happens here and the runnable waits for
        // the permission result. Otherwise the pending state is cleared and the upload runs
        // straight away.
        if(checkPermissions("请允许使用网络", 420100, new PermissionRefusedListener() {
            @Override
            public void onPermissionRefused() {
                // On refusal the pending state is cleared before reporting, so a later result for
                // this code finds nothing to run.
                mUploadJsCallback=null;
                mUploadRunnable=null;
                errorPermissionsRefuseCallback(callback, false);
            }
        },Manifest.permission.INTERNET, Manifest.permission.ACCESS_NETWORK_STATE, Manifest.permission.ACCESS_WIFI_STATE)) {

        } else {
            mUploadJsCallback = null;
            mUploadRunnable=null;
            handleUpload(params, callback);
        }
    }

    @JSMethod(uiThread = true)
    public void download(final HashMap<String, Object> params,final JSCallback callback) {
        mDownloadJsCallback=callback;
        mDownloadRunnable=new Runnable() {
            @Override
            public void run() {
                handleDownload(params,callback);
            }
        };
        // Same flow as upload, with request code 420101.
        if(checkPermissions("请允许使用网络", 420101, new PermissionRefusedListener() {
            @Override
            public void onPermissionRefused() {
                mDownloadJsCallback=null;
                mDownloadRunnable=null;
                errorPermissionsRefuseCallback(callback, false);
            }
        },Manifest.permission.INTERNET, Manifest.permission.ACCESS_NETWORK_STATE, Manifest.permission.ACCESS_WIFI_STATE)) {

        }else {
            mDownloadJsCallback=null;
            mDownloadRunnable=null;
            handleDownload(params,callback);
        }
    }

    @JSMethod(uiThread = true)
    public void onDownloadComplete(HashMap<String, Object> params,JSCallback callback){
        // Creates the download helper if needed, so a subscribe can come before any download from
        // this module.
        initRequestDownloadImpl();
        if(params != null && !params.isEmpty()){
            if(params.containsKey(TOKEN) && params.get(TOKEN) instanceof String){
                String token = (String) params.get(TOKEN);
                // token is the string handed back by download, and the callback is registered with
                // the helper under it.
                mRequestDownloadImpl.subscribe(mWXSDKInstance.getContext(),token,callback);
            }else{
                HashMap<String, Object> hashMap = new HashMap<>();
                // Errors here are sent as a map with errorCode and errorMsg rather than through
                // the code and message overload.
                hashMap.put("errorCode",201);
                hashMap.put("errorMsg","token not define");
                errorCallback(callback,hashMap,false);
            }
        }else{
            HashMap<String, Object> hashMap = new HashMap<>();
            hashMap.put("errorCode",201);
            hashMap.put("errorMsg","no params");
            errorCallback(callback,hashMap,false);
        }
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        Runnable runnable=null;
        JSCallback jsCallback=null;
        boolean isAlert=false;
        // Each branch takes and clears the pending pair for its code, so a second result for the
        // same code does nothing. Any other code leaves isAlert false and is ignored.
        if (420100 == requestCode) {
            runnable=mUploadRunnable;
            jsCallback=mUploadJsCallback;
            mUploadRunnable=null;
            mUploadJsCallback=null;
            isAlert=true;
        } else if (420101 == requestCode) {
            runnable=mDownloadRunnable;
            jsCallback=mDownloadJsCallback;
            mDownloadRunnable=null;
            mDownloadJsCallback=null;
            isAlert=true;
        }
        if(isAlert){
            // A full grant runs the stored handler during this call, while any denied permission
            // reports a refusal instead.
            if (hasAllPermissionsGranted(grantResults)) {
                if(runnable != null){
                    runnable.run();
                }
            } else {
                //用户拒绝授权
                if(jsCallback!=null){
                    errorPermissionsRefuseCallback(jsCallback, false);
                }
            }
        }
    }

    private void initRequestUploadImpl() {
        if(mRequestUploadImpl == null) {
            // Built with this module and the page resources of this instance, then reused for
            // later uploads.
            mRequestUploadImpl = new MultipartUploader(this,PageManager.getInstance().getPageResources(mWXSDKInstance.getInstanceId()));
        }
    }

    private void initRequestDownloadImpl() {
        if(mRequestDownloadImpl == null) {
            mRequestDownloadImpl = new DownloadHelper(mWXSDKInstance.getContext(),this,PageManager.getInstance().getPageResources(mWXSDKInstance.getInstanceId()));
        }
    }

    @SuppressWarnings("unchecked")
    private void handleUpload(HashMap<String, Object> params, JSCallback jsCallback) {
        try {
            initRequestUploadImpl();
            String url;
            String method = null;
            JSONArray files;
            HashMap<String,Object> headers = null;
            if(params != null && !params.isEmpty()){
                if(params.containsKey(URL) && params.get(URL) instanceof String){
                    url = (String) params.get(URL);
                }else{
                    errorCallback(jsCallback,201,"url not define",false);
                    return;
                }

                if(params.containsKey(METHOD) && params.get(METHOD) instanceof String){
                    method = (String) params.get(METHOD);
                }

                if(params.containsKey(HEADER) && params.get(HEADER)instanceof JSONObject){
                    try {
                        // The header object is copied into a HashMap; if the copy fails, headers
                        // stay null and only the built User-Agent is sent.
                        headers = new HashMap<String, Object>((JSONObject) params.get(HEADER));
                    } catch (Exception e) {
                    }
                }

                if(params.containsKey(FILES) && params.get(FILES) instanceof JSONArray){
                    files = (JSONArray) params.get(FILES);
                    if(!files.isEmpty()) {
                        // Problems found inside the uploader are reported by it; this method
                        // reports only missing or malformed params.
                        mRequestUploadImpl.upload(url,method,headers,files,jsCallback);
                    }else{
                        errorCallback(jsCallback,201,"files is empty",false);
                    }
                }else{
                    errorCallback(jsCallback,201,"no param: files",false);
                }
            }else{
                errorCallback(jsCallback,201,"no params",false);
            }
        } catch (Exception e) {
            // A SecurityException whose message mentions "Permission" is reported as a refusal;
            // any other exception is reported as a general error.
            if(e instanceof SecurityException && !TextUtils.isEmpty(e.getMessage()) && e.getMessage().contains("Permission")){
                errorPermissionsRefuseCallback(jsCallback, false);
            } else {
                errorCallback(jsCallback,201,String.valueOf(e.getMessage()),false);
            }
        }
    }

    @SuppressWarnings("unchecked")
    private void handleDownload(HashMap<String, Object> params, JSCallback jsCallback) {
        try {
            initRequestDownloadImpl();
            String url;
            HashMap<String,Object> headers = null;
            if(params != null && !params.isEmpty()){
                if(params.containsKey(URL) && params.get(URL) instanceof String){
                    url = (String) params.get(URL);
                }else{
                    errorCallback(jsCallback,201,"url not define",false);
                    return;
                }

                if(params.containsKey(HEADER) && params.get(HEADER)instanceof JSONObject){
                    try {
                        headers = new HashMap<String, Object>((JSONObject) params.get(HEADER));
                    } catch (Exception e) {
                    }
                }

                // enqueue returns -1 on failure; any other value goes back to JS as a string token
                // for onDownloadComplete.
                long token = mRequestDownloadImpl.enqueue(url,headers);

                if (-1 != token) {
                    HashMap<String, Object> hashMap = new HashMap<>();
                    hashMap.put("token", String.valueOf(token));
                    successCallback(jsCallback, hashMap, false);
                } else {
                    errorCallback(jsCallback, 201, "add download fail", false);
                }
            }else{
                errorCallback(jsCallback,201,"no params",false);
            }
        } catch (Exception e) {
            // As in upload, other exceptions are reported as a general error.
            if(e instanceof SecurityException && !TextUtils.isEmpty(e.getMessage()) && e.getMessage().contains("Permission")){
                errorPermissionsRefuseCallback(jsCallback, false);
            } else {
                errorCallback(jsCallback,201,String.valueOf(e.getMessage()),false);
            }
        }
    }

    @Override
    public void onActivityDestroy() {
        super.onActivityDestroy();
        if(mRequestUploadImpl != null){
            // Keeps the uploader from delivering responses that arrive after the activity is gone.
            mRequestUploadImpl.destroy();
        }
        mRequestUploadImpl=null;
        if(mRequestDownloadImpl != null){
            // The helper is released with the instance context before it is dropped.
            mRequestDownloadImpl.release(mWXSDKInstance.getContext());
        }
        mRequestDownloadImpl=null;
    }
}
