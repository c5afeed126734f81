/*
 * Shared base for the Weex modules: it runs runtime permission requests through PermissionUtils
 * and shapes every reply to a script as a map. The map's "result" entry is "success", "cancel" or
 * "error", and any payload sits under "data". Subclasses pass one of the request codes to
 * checkPermissions and switch on the same code in their onRequestPermissionsResult override.
 * There, hasAllPermissionsGranted decides between running their deferred work and sending the
 * refusal reply. Each reply helper does nothing for a null callback, and keepAlive decides whether
 * the script-side callback can be invoked again.
 */
package io.dcloud.qapp.extend.module;

import android.app.Activity;
import android.text.TextUtils;

import com.taobao.weex.bridge.JSCallback;
import com.taobao.weex.common.WXModule;

import io.dcloud.qapp.log.PermissionUtils;
import io.dcloud.qapp.log.ResultCallback;

import java.util.HashMap;

public class BaseModule extends WXModule {

    /**
     * Request codes handed to checkPermissions and matched in subclasses'
     * onRequestPermissionsResult; every value here is distinct, so a result reaches only the case
     * for the request it answers.
     */
    public static final int FETCH_REQUEST_PERMISSION = 420000;
    public static final int REQUEST_UPLOAD_REQUEST_PERMISSION = 420100;
    public static final int REQUEST_DOWNLOAD_REQUEST_PERMISSION = 420101;
    public static final int FILE_MOVE_REQUEST_PERMISSION = 430100;
    public static final int FILE_COPY_REQUEST_PERMISSION = 430101;
    public static final int FILE_LIST_REQUEST_PERMISSION = 430102;
    public static final int FILE_GET_REQUEST_PERMISSION = 430103;
    public static final int FILE_DELETE_REQUEST_PERMISSION = 430104;
    public static final int BARCODE_REQUEST_PERMISSION = 440000;
    public static final int GEOLOCATION_GET_REQUEST_PERMISSION = 440100;
    public static final int GEOLOCATION_SUBSCRIBE_REQUEST_PERMISSION = 440101;
    public static final int CALENDAR_REQUEST_PERMISSION = 440200;
    public static final int DEVICE_INFO_REQUEST_PERMISSION = 440300;
    public static final int NETWORK_GET_TYPE_REQUEST_PERMISSION = 440400;
    public static final int NETWORK_SUBSCRIBE_REQUEST_PERMISSION = 440401;
    public static final int RECORD_REQUEST_PERMISSION = 440500;
    
    public static final int MEDIA_TAKE_PHOTO_REQUEST_PERMISSION = 450000;
    public static final int MEDIA_TAKE_VIDEO_REQUEST_PERMISSION = 450001;
    public static final int MEDIA_COMPRESS_PHOTO_REQUEST_PERMISSION = 450002;
    public static final int MEDIA_GET_PHOTO_REQUEST_PERMISSION = 450003;
    public static final int MEDIA_EDIT_PHOTO_REQUEST_PERMISSION = 450004;
    public static final int MEDIA_CROP_PHOTO_REQUEST_PERMISSION = 450005;

    /**
     * Reply keys and values; every reply built below carries RESULT_TYPE_KEY, and error payloads
     * built here use the errorCode and errorMsg keys.
     */
    public static final String RESULT_TYPE_KEY = "result";
    public static final String RESULT_DATA_KEY = "data";
    public static final String RESULT_ERROR_MSG = "errorMsg";
    public static final String RESULT_ERROR_CODE = "errorCode";
    public static final String RESULT_SUCCESS = "success";
    public static final String RESULT_ERROR = "error";
    public static final String RESULT_CANCEL = "cancel";

    /**
     * Returns whether PermissionUtils reported that a request is needed. When true, a request has
     * been started and the outcome arrives later, so the caller must wait for
     * onRequestPermissionsResult. When false, the caller proceeds at once.
     */
    public boolean checkPermissions(String msg, final int requestCode,final PermissionRefusedListener listener,String... permission){
        boolean needRequest = PermissionUtils.needRequestPermissions(mWXSDKInstance.getContext(),permission);
        if(needRequest){
            HashMap<String,String> tipMsg = new HashMap<>();
            tipMsg.put("title","权限申请");
            tipMsg.put("message",msg);
            // The context is cast to Activity, so the instance's context must be an Activity here.
            // The listener's refusal hook runs whenever PermissionUtils invokes this callback,
            // whatever result object it passes.
            PermissionUtils.requestPermissions((Activity) mWXSDKInstance.getContext(), tipMsg, new ResultCallback() {

                @Override
                public void onResult(Object result) {
                    if (listener != null) {
                        listener.onPermissionRefused();
                    }
                }
            }, requestCode,permission);
        }
        return needRequest;
    }

    public boolean hasAllPermissionsGranted(int[] grantResults) {
        return PermissionUtils.isAllGranted(grantResults);
    }

    /**
     * Example: data 5 with keepAlive false invokes the callback once with {result: "success",
     * data: 5}; null data leaves the data entry out.
     */
    public void successCallback(JSCallback callback, Object data, boolean keepAlive) {
        if (callback != null) {
            HashMap<String, Object> map = getSuccessCallback();
            if (data != null) {
                map.put(RESULT_DATA_KEY, data);
            }
            if (keepAlive) {
                callback.invokeAndKeepAlive(map);
            } else {
                callback.invoke(map);
            }
        }
    }

    /**
     * Wraps code and message as the cancel payload; when the message is null or empty, no reply is
     * sent at all.
     */
    public void cancelCallback(JSCallback callback, int errorCode, String errorMsg, boolean keepAlive) {
        if (callback != null) {
            if (!TextUtils.isEmpty(errorMsg)) {
                HashMap<String, Object> map = new HashMap<>();
                map.put(RESULT_ERROR_CODE, errorCode);
                map.put(RESULT_ERROR_MSG, errorMsg);
                cancelCallback(callback, map, keepAlive);
            }
        }
    }

    public void cancelCallback(JSCallback callback, Object data, boolean keepAlive) {
        if (callback != null) {
            HashMap<String, Object> map = getCancelCallback();
            if (data != null) {
                map.put(RESULT_DATA_KEY, data);
            }
            if (keepAlive) {
                callback.invokeAndKeepAlive(map);
            } else {
                callback.invoke(map);
            }
        }
    }

    public void errorCallback(JSCallback callback, Object data, boolean keepAlive) {
        if (callback != null) {
            HashMap<String, Object> map = getErrorCallback();
            if (data != null) {
                map.put(RESULT_DATA_KEY, data);
            }
            if (keepAlive) {
                callback.invokeAndKeepAlive(map);
            } else {
                callback.invoke(map);
            }
        }
    }

    /**
     * Same shape as the cancel variant, {result: "error", data: {errorCode, errorMsg}}, and again
     * nothing is sent when the message is null or empty.
     */
    public void errorCallback(JSCallback callback, int errorCode, String errorMsg, boolean keepAlive) {
        if (callback != null) {
            if (!TextUtils.isEmpty(errorMsg)) {
                HashMap<String, Object> map = new HashMap<>();
                map.put(RESULT_ERROR_CODE, errorCode);
                map.put(RESULT_ERROR_MSG, errorMsg);
                errorCallback(callback, map, keepAlive);
            }
        }
    }

    /**
     * Example reply: {result: "error", data: {errorCode: 201, errorMsg: "no Permissions"}}.
     */
    public void errorPermissionsRefuseCallback(JSCallback callback, boolean keepAlive) {
        if (callback != null) {
            HashMap<String, Object> result = new HashMap<>();
            result.put(RESULT_ERROR_CODE, 201);
            result.put(RESULT_ERROR_MSG, "no Permissions");
            errorCallback(callback, result, false);  //permission denied should always turn off;
        }
    }

    /**
     * Each getter returns a new map, so callers can add the data entry without touching other
     * replies.
     */
    public HashMap<String, Object> getSuccessCallback() {
        HashMap<String, Object> map = new HashMap<>();
        map.put(RESULT_TYPE_KEY, RESULT_SUCCESS);
        return map;
    }

    public HashMap<String, Object> getCancelCallback() {
        HashMap<String, Object> map = new HashMap<>();
        map.put(RESULT_TYPE_KEY, RESULT_CANCEL);
        return map;
    }

    public HashMap<String, Object> getErrorCallback() {
        HashMap<String, Object> map = new HashMap<>();
        map.put(RESULT_TYPE_KEY, RESULT_ERROR);
        return map;
    }

    /**
     * Invoked from checkPermissions' request callback; modules use it to clear their pending state
     * and send the refusal reply.
     */
    public interface PermissionRefusedListener {
        void onPermissionRefused();
    }

}
