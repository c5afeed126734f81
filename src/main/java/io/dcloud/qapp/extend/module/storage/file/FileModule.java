/*
 * Gives Weex JavaScript file move, copy, list, info and delete calls, each gated on
 * external-storage read and write permissions, with the work handed to FileTransfer for the
 * current page's AppFileLocator. Each public method wraps its handler in a Runnable, stores it
 * with the callback in that operation's pending fields, and calls checkPermissions with its own
 * request code. When checkPermissions returns false, the fields are cleared and the handler runs
 * at once. Otherwise onRequestPermissionsResult later matches the code, clears the fields and
 * either runs the handler or reports refusal. Handlers report missing parameters with code 202,
 * turn FileTransfer's (code, message) pair into a reply, and map exceptions to a refusal or to
 * code 300.
 */
package io.dcloud.qapp.extend.module.storage.file;

import android.Manifest;
import android.text.TextUtils;
import android.util.Pair;

import com.taobao.weex.annotation.JSMethod;
import com.taobao.weex.bridge.JSCallback;

import io.dcloud.qapp.cache.PageManager;
import io.dcloud.qapp.extend.module.BaseModule;

import java.util.HashMap;

/**
 * checkPermissions, PermissionRefusedListener, hasAllPermissionsGranted and the callback helpers
 * are not declared here and come from BaseModule or its ancestors.
 */
public class FileModule extends BaseModule {

    /**
     * srcUri and dstUri are read by move and copy; uri is read by list, get and delete.
     */
    private static final String KEY_SRC_URI = "srcUri";
    private static final String KEY_DST_URI = "dstUri";
    private static final String KEY_URI = "uri";

    /**
     * Pending state for a move waiting on a permission result: the handler bound to its arguments,
     * and the callback used on refusal. Both are set only between a checkPermissions call that did
     * not return false and the matching result or refusal. A second move in that window replaces
     * them.
     */
    private Runnable mMoveRunnable = null;
    private JSCallback mMoveJsCallback = null;

    /**
     * The same pending pair for copy, matched by request code 430101.
     */
    private Runnable mCopyRunnable = null;
    private JSCallback mCopyJsCallback = null;

    /**
     * The same pending pair for list, matched by request code 430102.
     */
    private Runnable mListRunnable = null;
    private JSCallback mListJsCallback = null;

    /**
     * The same pending pair for get, matched by request code 430103.
     */
    private Runnable mGetRunnable = null;
    private JSCallback mGetJsCallback = null;

    /**
     * The same pending pair for delete, matched by request code 430104.
     */
    private Runnable mDeleteRunnable = null;
    private JSCallback mDeleteJsCallback = null;

    /*************文件转移*************/
    @JSMethod(uiThread = false)
    public void move(final HashMap<String, Object> params, final JSCallback jsCallback) {
        // The pair is stored before checkPermissions because a request it starts is answered
        // through onRequestPermissionsResult, which reads these fields.
        mMoveJsCallback = jsCallback;
        mMoveRunnable = new Runnable() {
            @Override
            public void run() {
                handleMove(params, jsCallback);
            }
        };
        // The refusal listener clears the pending pair and reports refusal. Request code 430100
        // ties a later permission result back to move.
        if (!checkPermissions("请允许SD卡读、写入权限",
                430100,
                new PermissionRefusedListener() {
                    @Override
                    public void onPermissionRefused() {
                        mMoveJsCallback = null;
                        mMoveRunnable = null;
                        errorPermissionsRefuseCallback(jsCallback, false);
                    }
                },
                Manifest.permission.READ_EXTERNAL_STORAGE,
                Manifest.permission.WRITE_EXTERNAL_STORAGE
        )) {
            // On a false return the stored pair is dropped so onRequestPermissionsResult cannot
            // run this move a second time; the handler then runs directly on the calling thread.
            mMoveJsCallback = null;
            mMoveRunnable = null;
            handleMove(params, jsCallback);
        }
    }

    /*************文件拷贝*************/
    @JSMethod(uiThread = false)
    public void copy(final HashMap<String, Object> params, final JSCallback jsCallback) {
        // Copies srcUri to dstUri, with the same permission flow as move under request code
        // 430101.
        mCopyJsCallback = jsCallback;
        mCopyRunnable = new Runnable() {
            @Override
            public void run() {
                handleCopy(params, jsCallback);
            }
        };
        if (!checkPermissions("请允许SD卡读、写入权限",
                430101,
                new PermissionRefusedListener() {
                    @Override
                    public void onPermissionRefused() {
                        mCopyJsCallback = null;
                        mCopyRunnable = null;
                        errorPermissionsRefuseCallback(jsCallback, false);
                    }
                },
                Manifest.permission.READ_EXTERNAL_STORAGE,
                Manifest.permission.WRITE_EXTERNAL_STORAGE
        )) {
            // The pending pair is cleared before the direct run, as in move.
            mCopyJsCallback = null;
            mCopyRunnable = null;
            handleCopy(params, jsCallback);
        }
    }

    /**
     * Lists the directory at params.uri, with the same permission flow as move under request code
     * 430102.
     */
    @JSMethod(uiThread = false)
    public void list(final HashMap<String, Object> params, final JSCallback jsCallback) {
        mListJsCallback = jsCallback;
        mListRunnable = new Runnable() {
            @Override
            public void run() {
                handleList(params, jsCallback);
            }
        };
        if (!checkPermissions("请允许SD卡读、写入权限",
                430102,
                new PermissionRefusedListener() {
                    @Override
                    public void onPermissionRefused() {
                        mListJsCallback = null;
                        mListRunnable = null;
                        errorPermissionsRefuseCallback(jsCallback, false);
                    }
                },
                Manifest.permission.READ_EXTERNAL_STORAGE,
                Manifest.permission.WRITE_EXTERNAL_STORAGE
        )) {
            mListJsCallback = null;
            mListRunnable = null;
            handleList(params, jsCallback);
        }
    }

    /**
     * Reports information on the entry at params.uri, with the same permission flow under request
     * code 430103.
     */
    @JSMethod(uiThread = false)
    public void get(final HashMap<String, Object> params, final JSCallback jsCallback) {
        mGetJsCallback = jsCallback;
        mGetRunnable = new Runnable() {
            @Override
            public void run() {
                handleGet(params, jsCallback);
            }
        };
        if (!checkPermissions("请允许SD卡读、写入权限",
                430103,
                new PermissionRefusedListener() {
                    @Override
                    public void onPermissionRefused() {
                        mGetJsCallback = null;
                        mGetRunnable = null;
                        errorPermissionsRefuseCallback(jsCallback, false);
                    }
                },
                Manifest.permission.READ_EXTERNAL_STORAGE,
                Manifest.permission.WRITE_EXTERNAL_STORAGE
        )) {
            mGetJsCallback = null;
            mGetRunnable = null;
            handleGet(params, jsCallback);
        }
    }

    /**
     * Deletes the entry at params.uri, with the same permission flow under request code 430104.
     */
    @JSMethod(uiThread = false)
    public void delete(final HashMap<String, Object> params, final JSCallback jsCallback) {
        mDeleteJsCallback = jsCallback;
        mDeleteRunnable = new Runnable() {
            @Override
            public void run() {
                handleDelete(params, jsCallback);
            }
        };
        if (!checkPermissions("请允许SD卡读、写入权限",
                430104,
                new PermissionRefusedListener() {
                    @Override
                    public void onPermissionRefused() {
                        mDeleteJsCallback = null;
                        mDeleteRunnable = null;
                        errorPermissionsRefuseCallback(jsCallback, false);
                    }
                },
                Manifest.permission.READ_EXTERNAL_STORAGE,
                Manifest.permission.WRITE_EXTERNAL_STORAGE
        )) {
            mDeleteJsCallback = null;
            mDeleteRunnable = null;
            handleDelete(params, jsCallback);
        }
    }

    /**
     * Only the codes 430100 to 430104 are claimed; any other code leaves consumed false and is
     * ignored. The pending pair is copied to locals and the fields are cleared before running, so
     * a repeated result for the same code finds nulls and does nothing.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        boolean consumed = false;
        Runnable runnable = null;
        JSCallback jsCallback = null;
        if (430100 == requestCode) {
            consumed = true;
            runnable = mMoveRunnable;
            jsCallback = mMoveJsCallback;
            mMoveRunnable = null;
            mMoveJsCallback = null;
        } else if (430101 == requestCode) {
            consumed = true;
            runnable = mCopyRunnable;
            jsCallback = mCopyJsCallback;
            mCopyRunnable = null;
            mCopyJsCallback = null;
        } else if (430102 == requestCode) {
            consumed = true;
            runnable = mListRunnable;
            jsCallback = mListJsCallback;
            mListRunnable = null;
            mListJsCallback = null;
        } else if (430103 == requestCode) {
            consumed = true;
            runnable = mGetRunnable;
            jsCallback = mGetJsCallback;
            mGetRunnable = null;
            mGetJsCallback = null;
        } else if (430104 == requestCode) {
            consumed = true;
            runnable = mDeleteRunnable;
            jsCallback = mDeleteJsCallback;
            mDeleteRunnable = null;
            mDeleteJsCallback = null;
        }
        if (consumed) {
            // The handler runs inside this callback, on whatever thread delivers the result, not
            // on the thread of the original JavaScript call.
            if (hasAllPermissionsGranted(grantResults)) {
                if (runnable != null) {
                    runnable.run();
                }
            } else {
                // Refusal goes to the callback stored with the operation, since the original call
                // has already returned.
                if (jsCallback != null) {
                    errorPermissionsRefuseCallback(jsCallback, false);
                }
            }
        }
    }

    /**
     * Checks that params has srcUri and dstUri, moves through FileTransfer, and replies with
     * dstUri on success. A null pair from FileTransfer gives no callback; a non-zero code is
     * passed on with FileTransfer's message unchanged.
     */
    private void handleMove(final HashMap<String, Object> params, final JSCallback jsCallback) {
        final int ERROR_CODE_PARAMS = 202;
        try {
            int errorCode = 0;
            String errorMsg = null;

            if (params == null) {
                errorCode = ERROR_CODE_PARAMS;
                errorMsg = "parameters not define";
            } else if (!params.containsKey(KEY_SRC_URI)) {
                errorCode = ERROR_CODE_PARAMS;
                errorMsg = "srcUri not define";
            } else if (!params.containsKey(KEY_DST_URI)) {
                errorCode = ERROR_CODE_PARAMS;
                errorMsg = "dstUri not define";
            }
            // Only the checks above set errorCode, so a positive value here means a missing
            // parameter and the reply carries 202.
            if (errorCode > 0) {
                if (jsCallback != null) {
                    HashMap<String, Object> result = new HashMap<>();
                    result.put("errorMsg", errorMsg);
                    result.put("errorCode", errorCode);
                    errorCallback(jsCallback, result, false);
                }
                return;
            }
            // toString() turns any value type into a URI string. A key mapped to null passes the
            // containsKey check and throws here, and that exception is reported below.
            String inputUri = params.get(KEY_SRC_URI).toString();
            String outputUri = params.get(KEY_DST_URI).toString();
            // getPageResources is passed on without a null check, so FileTransfer gets whatever
            // PageManager returns for this instance.
            Pair<Integer, String> errorInfo = FileTransfer.move(PageManager.getInstance().getPageResources(mWXSDKInstance.getInstanceId()), inputUri, outputUri);
            if (null != errorInfo) {
                int retCode = errorInfo.first;
                if (retCode == 0 && jsCallback != null) {
                    // The reply is the destination URI exactly as the caller gave it, not a value
                    // from FileTransfer.
                    successCallback(jsCallback, outputUri, false);
                } else if (jsCallback != null) {
                    HashMap<String, Object> result = new HashMap<>();
                    result.put("errorCode", errorInfo.first);
                    result.put("errorMsg", errorInfo.second);
                    errorCallback(jsCallback, result, false);
                }
            }
        } catch (Exception e) {
            // A SecurityException whose message contains "Permission" is reported as a permission
            // refusal. Any other exception is reported with its message.
            if (e instanceof SecurityException && !TextUtils.isEmpty(e.getMessage())
                    && e.getMessage().contains("Permission")) {
                errorPermissionsRefuseCallback(jsCallback, false);
            } else {
                errorCallback(jsCallback, 300, e.toString(), false);
            }
        }
    }

    /**
     * Follows handleMove step for step but calls FileTransfer.copy. Success replies with dstUri,
     * and errors use the same 202, 300 and refusal replies.
     */
    private void handleCopy(final HashMap<String, Object> params, final JSCallback jsCallback) {
        final int ERROR_CODE_PARAMS = 202;
        try {
            int errorCode = 0;
            String errorMsg = null;

            if (params == null) {
                errorCode = ERROR_CODE_PARAMS;
                errorMsg = "parameters not define";
            } else if (!params.containsKey(KEY_SRC_URI)) {
                errorCode = ERROR_CODE_PARAMS;
                errorMsg = "srcUri not define";
            } else if (!params.containsKey(KEY_DST_URI)) {
                errorCode = ERROR_CODE_PARAMS;
                errorMsg = "dstUri not define";
            }
            if (errorCode > 0) {
                if (jsCallback != null) {
                    HashMap<String, Object> result = new HashMap<>();
                    result.put("errorMsg", errorMsg);
                    result.put("errorCode", errorCode);
                    errorCallback(jsCallback, result, false);
                }
                return;
            }
            String inputUri = params.get(KEY_SRC_URI).toString();
            String outputUri = params.get(KEY_DST_URI).toString();

            Pair<Integer, String> errorInfo = FileTransfer.copy(PageManager.getInstance().getPageResources(mWXSDKInstance.getInstanceId()),inputUri, outputUri);
            if (null != errorInfo) {
                int retCode = errorInfo.first;
                if (retCode == 0 && jsCallback != null) {
                    successCallback(jsCallback, outputUri, false);
                } else if (jsCallback != null) {
                    HashMap<String, Object> result = new HashMap<>();
                    result.put("errorCode", errorInfo.first);
                    result.put("errorMsg", errorInfo.second);
                    errorCallback(jsCallback, result, false);
                }
            }
        } catch (Exception e) {
            // e.toString() puts the exception class name before its message, for example
            // "java.io.IOException: No space left on device", and that text becomes errorMsg with
            // code 300.
            if (e instanceof SecurityException && !TextUtils.isEmpty(e.getMessage())
                    && e.getMessage().contains("Permission")) {
                errorPermissionsRefuseCallback(jsCallback, false);
            } else {
                errorCallback(jsCallback, 300, e.toString(), false);
            }
        }
    }

    /**
     * Needs only params.uri. On success the reply is the second element of FileTransfer's pair
     * rather than a URI.
     */
    private void handleList(final HashMap<String, Object> params, final JSCallback jsCallback) {
        final int ERROR_CODE_PARAMS = 202;
        try {
            int errorCode = 0;
            String errorMsg = null;

            if (params == null) {
                errorCode = ERROR_CODE_PARAMS;
                errorMsg = "parameters not define";
            } else if (!params.containsKey(KEY_URI)) {
                errorCode = ERROR_CODE_PARAMS;
                errorMsg = "srcUri not define";
            }
            if (errorCode > 0) {
                if (jsCallback != null) {
                    HashMap<String, Object> result = new HashMap<>();
                    result.put("errorCode", errorCode);
                    result.put("errorMsg", errorMsg);
                    errorCallback(jsCallback, result, false);
                }
                return;
            }
            String dirUri = params.get(KEY_URI).toString();

            Pair<Integer, String> errorInfo = FileTransfer.list(PageManager.getInstance().getPageResources(mWXSDKInstance.getInstanceId()),dirUri);
            if (null != errorInfo) {
                int retCode = errorInfo.first;
                if (retCode == 0 && jsCallback != null) {
                    // For list the pair's second element carries the result on code 0 and the
                    // error message otherwise, so the same field feeds both replies.
                    successCallback(jsCallback, errorInfo.second, false);
                } else if (jsCallback != null) {
                    HashMap<String, Object> result = new HashMap<>();
                    result.put("errorCode", errorInfo.first);
                    result.put("errorMsg", errorInfo.second);
                    errorCallback(jsCallback, result, false);
                }
            }
        } catch (Exception e) {
            if (e instanceof SecurityException && !TextUtils.isEmpty(e.getMessage())
                    && e.getMessage().contains("Permission")) {
                errorPermissionsRefuseCallback(jsCallback, false);
            } else {
                errorCallback(jsCallback, 300, e.toString(), false);
            }
        }
    }

    /**
     * Needs only params.uri and replies with the second element of FileTransfer.getInfo's pair on
     * code 0, as handleList does.
     */
    private void handleGet(final HashMap<String, Object> params, final JSCallback jsCallback) {
        final int ERROR_CODE_PARAMS = 202;
        try {
            int errorCode = 0;
            String errorMsg = null;

            if (params == null) {
                errorCode = ERROR_CODE_PARAMS;
                errorMsg = "parameters not define";
            } else if (!params.containsKey(KEY_URI)) {
                errorCode = ERROR_CODE_PARAMS;
                errorMsg = "srcUri not define";
            }
            if (errorCode > 0) {
                if (jsCallback != null) {
                    HashMap<String, Object> result = new HashMap<>();
                    result.put("errorCode", errorCode);
                    result.put("errorMsg", errorMsg);
                    errorCallback(jsCallback, result, false);
                }
                return;
            }
            String uri = params.get(KEY_URI).toString();

            Pair<Integer, String> errorInfo = FileTransfer.getInfo(PageManager.getInstance().getPageResources(mWXSDKInstance.getInstanceId()),uri);
            if (null != errorInfo) {
                int retCode = errorInfo.first;
                if (retCode == 0 && jsCallback != null) {
                    // The info payload is passed through as FileTransfer produced it.
                    successCallback(jsCallback, errorInfo.second, false);
                } else if (jsCallback != null) {
                    HashMap<String, Object> result = new HashMap<>();
                    result.put("errorCode", errorInfo.first);
                    result.put("errorMsg", errorInfo.second);
                    errorCallback(jsCallback, result, false);
                }
            }
        } catch (Exception e) {
            if (e instanceof SecurityException && !TextUtils.isEmpty(e.getMessage())
                    && e.getMessage().contains("Permission")) {
                errorPermissionsRefuseCallback(jsCallback, false);
            } else {
                errorCallback(jsCallback, 300, e.toString(), false);
            }
        }
    }

    /**
     * Needs only params.uri. Success replies with a null payload, since a delete has no data to
     * return.
     */
    private void handleDelete(final HashMap<String, Object> params, final JSCallback jsCallback) {
        final int ERROR_CODE_PARAMS = 202;
        try {
            int errorCode = 0;
            String errorMsg = null;

            if (params == null) {
                errorCode = ERROR_CODE_PARAMS;
                errorMsg = "parameters not define";
            } else if (!params.containsKey(KEY_URI)) {
                errorCode = ERROR_CODE_PARAMS;
                errorMsg = "srcUri not define";
            }
            if (errorCode > 0) {
                if (jsCallback != null) {
                    HashMap<String, Object> result = new HashMap<>();
                    result.put("errorCode", errorCode);
                    result.put("errorMsg", errorMsg);
                    errorCallback(jsCallback, result, false);
                }
                return;
            }
            String uri = params.get(KEY_URI).toString();

            Pair<Integer, String> errorInfo = FileTransfer.delete(PageManager.getInstance().getPageResources(mWXSDKInstance.getInstanceId()),uri);
            if (null != errorInfo) {
                int retCode = errorInfo.first;
                if (retCode == 0 && jsCallback != null) {
                    // Only code 0 counts as success; any other code becomes an error reply with
                    // FileTransfer's message.
                    successCallback(jsCallback, null, false);
                } else if (jsCallback != null) {
                    HashMap<String, Object> result = new HashMap<>();
                    result.put("errorCode", errorInfo.first);
                    result.put("errorMsg", errorInfo.second);
                    errorCallback(jsCallback, result, false);
                }
            }
        } catch (Exception e) {
            if (e instanceof SecurityException && !TextUtils.isEmpty(e.getMessage())
                    && e.getMessage().contains("Permission")) {
                errorPermissionsRefuseCallback(jsCallback, false);
            } else {
                // Code 300 marks an unexpected exception, apart from 202 for missing parameters; a
                // SecurityException that names "Permission" was already sent as a refusal above.
                errorCallback(jsCallback, 300, e.toString(), false);
            }
        }
    }
}
