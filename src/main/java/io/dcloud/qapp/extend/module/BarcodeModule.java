/*
 * Exposes a scan call to scripts that launches QRCodeScanActivity for a result once the camera
 * permission is held, and reports the scanned text, a cancel or an error through the stored JS
 * callback. scan saves the callback and a deferred start. checkPermissions then either starts a
 * prompt, in which case the start runs later from onRequestPermissionsResult, or the scan starts
 * at once. onActivityResult matches the launch code, replies once and clears the callback. The two
 * fields are the state shared between these steps, so only the latest pending scan gets a reply.
 */
package io.dcloud.qapp.extend.module;

import android.Manifest;
import android.app.Activity;
import android.content.Intent;

import com.taobao.weex.annotation.JSMethod;
import com.taobao.weex.bridge.JSCallback;

import io.dcloud.qapp.activity.QRCodeScanActivity;

import java.util.HashMap;
import java.util.Map;

public class BarcodeModule extends BaseModule{

    /**
     * Deferred scan start, kept only while a permission prompt is pending; it is cleared once it
     * runs or the permission is refused.
     */
    private Runnable mRunnable = null;
    /**
     * Callback for the scan in flight; it stays set through the activity launch and is cleared
     * after its single reply.
     */
    private JSCallback mJsCallback = null;

    @JSMethod(uiThread = true)
    public void scan(HashMap<String,Object> obj,final JSCallback callback){
        mJsCallback = callback;
        mRunnable = new Runnable() {
            @Override
            public void run() {
                handleStartScan();
            }
        };
        boolean permissionsRequested = checkPermissions("请允许使用摄像头", BARCODE_REQUEST_PERMISSION, new PermissionRefusedListener(){

            @Override
            public void onPermissionRefused() {
                mJsCallback = null;
                mRunnable = null;
                errorPermissionsRefuseCallback(callback, false);
            }
        }, Manifest.permission.CAMERA);

        // checkPermissions returned false, so no prompt was started and the scan starts now; the
        // callback stays stored for onActivityResult.
        if (!permissionsRequested) {
            mRunnable = null;
            handleStartScan();
        }
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        switch (requestCode) {
            // Both branches clear the runnable afterwards, so a late or repeated result for this
            // code does nothing; the callback stays for the scan's result once granted.
            case BARCODE_REQUEST_PERMISSION :
                if (hasAllPermissionsGranted(grantResults)) {
                    if (mRunnable != null) {
                        mRunnable.run();
                        mRunnable = null;
                    }
                } else {
                    if (mJsCallback != null) {
                        errorPermissionsRefuseCallback(mJsCallback, false);
                    }
                    mJsCallback = null;
                }
                mRunnable = null;
                break;
        }
    }

    /**
     * onActivityResult ignores any result whose request code differs from this one.
     */
    private static final int START_SCAN_REQUEST_CODE = 1000;
    private void handleStartScan(){
        Intent intent = new Intent();
        intent.setClassName(mWXSDKInstance.getContext().getPackageName(), QRCodeScanActivity.class.getName());
        ((Activity)mWXSDKInstance.getUIContext()).startActivityForResult(intent, START_SCAN_REQUEST_CODE);
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        if (requestCode != START_SCAN_REQUEST_CODE || mJsCallback == null) {
            return;
        }
        // Only RESULT_OK carries the "codeResult" extra; a missing Intent gives a null result.
        if (resultCode == Activity.RESULT_OK) {
            // Example: a scan returning "abc" invokes the callback once with {result: "success",
            // data: {result: "abc"}}.
            String result = data != null ? data.getStringExtra("codeResult") : null;
            if (mJsCallback != null) {
                Map jsonObject = new HashMap();
                jsonObject.put("result", result);
                successCallback(mJsCallback, jsonObject, false);
            }
        } else if (resultCode == Activity.RESULT_CANCELED) {
            Map jsonObject = new HashMap();
            jsonObject.put("result", RESULT_CANCEL);
            cancelCallback(mJsCallback, jsonObject, false);
        } else {
            errorCallback(mJsCallback, "", false);
        }
        // Clearing here turns any later result for the same code into a no-op.
        mJsCallback = null;
    }


}
