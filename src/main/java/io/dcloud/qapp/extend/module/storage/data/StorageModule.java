/*
 * Gives Weex JavaScript a key–value store through get, set, clear and delete, each using the
 * SharedPreferences of the page resources that PageManager holds for this Weex instance id and
 * answering through the JSCallback. In get, set and delete the parameter checks run inside a
 * do/while(false) block, so the first failing check breaks out with a message; after the block, a
 * non-empty message sends an error callback with errorCode 202 and that message. set only writes
 * plain strings, but get can also read a string set stored under a key. When no page resources or
 * no preferences are found, each call ends without any callback.
 */
package io.dcloud.qapp.extend.module.storage.data;

import android.content.SharedPreferences;
import android.text.TextUtils;

import com.taobao.weex.annotation.JSMethod;
import com.taobao.weex.bridge.JSCallback;

import io.dcloud.qapp.AppFileLocator;
import io.dcloud.qapp.cache.PageManager;
import io.dcloud.qapp.extend.module.BaseModule;

import java.util.HashMap;
import java.util.Set;

public class StorageModule extends BaseModule {
    private static final String QUICK_STORAGE_VALUE = "value";
    private static final String QUICK_STORAGE_KEY = "key";

    /**
     * Replies with the string stored under params.key. If there is none, it replies with a string
     * set under that key joined as [a,b], or with an empty string when neither exists.
     */
    @JSMethod(uiThread = false)
    public void get(HashMap<String, Object> params, JSCallback jsCallback) {
        int errorCode = 202;
        // Stays null on success, so the check after the block sends no error reply; each failed
        // check sets it and breaks.
        String errorMsg = null;
        do {
            if (params == null) {
                errorMsg = "parameters is not define";
                break;
            }
            if (!params.containsKey(QUICK_STORAGE_KEY)) {
                errorMsg = "key not define";
                break;
            }

            // A key that is present but mapped to null also fails here, because instanceof is
            // false for null.
            if (!(params.get(QUICK_STORAGE_KEY) instanceof String)) {
                errorMsg = "key is not String";
                break;
            }
            String key = (String) params.get(QUICK_STORAGE_KEY);
            AppFileLocator pageResources = null;
            pageResources = PageManager.getInstance().getPageResources(mWXSDKInstance.getInstanceId());
            if(pageResources!=null){
                SharedPreferences sp = pageResources.getSharedPreferences();
                if(sp!=null){
                    // An absent key gives the default empty string, and so does a stored empty
                    // string; both go on to the string-set fallback.
                    String value = sp.getString(key, "");
                    if (TextUtils.isEmpty(value)) {
                        // No plain string stored: fall back to a string set, rendered as [a,b,...]
                        Set<String> values = sp.getStringSet(key, null);
                        StringBuilder buffer = new StringBuilder();
                        if(values!=null){
                            buffer.append("[");
                            for(String item : values){
                                buffer.append(item);
                                buffer.append(",");
                            }
                            // For the set {a, b} the buffer reads "[a,b," and trimming the comma
                            // gives "[a,b]". An empty set leaves "[" with no comma, giving "[]".
                            // Items appear in the set's iteration order.
                            String tmp = buffer.toString();
                            if(tmp.endsWith(",")){
                                tmp = tmp.substring(0, tmp.length()-1);
                            }
                            tmp += "]";
                            value = tmp;
                        }
                    }
                    // value is "" when the key holds neither a string nor a string set.
                    if(jsCallback!=null){
                        successCallback(jsCallback, value, false);
                    }
                }
            }
            errorCode = 0;
            break;
        } while (false);
        // Every error reply from get carries 202, since errorMsg is only set on the
        // parameter-check paths.
        if (!TextUtils.isEmpty(errorMsg) && jsCallback != null) {
            HashMap<String, Object> result = new HashMap<>();
            result.put("errorCode", errorCode);
            result.put("errorMsg", errorMsg);
            errorCallback(jsCallback, result, false);
        }
    }

    /**
     * Stores params.value under params.key. An empty value removes the key instead, so set(key,
     * "") acts like delete but replies with the empty value.
     */
    @JSMethod(uiThread = false)
    public void set(HashMap<String, Object> params, JSCallback jsCallback) {
        String errorMsg = null;
        int errorCode = 202;
        do {
            if (params == null) {
                errorMsg = "parameters is not define";
                break;
            }
            if (!params.containsKey("key")) {
                errorMsg = "key not define";
                break;
            }
            if (!(params.get("key") instanceof String)) {
                errorMsg = "key is not String";
                break;
            }
            if (!params.containsKey("value")) {
                errorMsg = "value not define";
                break;
            }
            // Values that are not strings, such as numbers, are rejected rather than converted.
            if (!(params.get("value") instanceof String)) {
                errorMsg = "\"value\"不是字符串类型";
                break;
            }
            String value = (String) params.get("value");
            AppFileLocator pageResources = null;
            pageResources = PageManager.getInstance().getPageResources(mWXSDKInstance.getInstanceId());
            if(pageResources!=null){
                SharedPreferences sp = pageResources.getSharedPreferences();
                if(sp!=null ){
                    // apply() updates the in-memory preferences at once and writes to disk in the
                    // background, so the success reply below does not wait for the disk.
                    SharedPreferences.Editor editor = sp.edit();
                    if(value.length()==0){
                        editor.remove((String) params.get("key")).apply();
                    }else{
                        editor.putString((String) params.get("key"), (String) params.get("value")).apply();
                    }
                    if(jsCallback!=null){
                        successCallback(jsCallback, value, false);
                    }
                }
            }
            errorCode = 0;
            break;
        } while (false);
        if (!TextUtils.isEmpty(errorMsg) && jsCallback != null) {
            HashMap<String, Object> result = new HashMap<>();
            result.put("errorCode", errorCode);
            result.put("errorMsg", errorMsg);
            errorCallback(jsCallback, result, false);
        }
    }

    /**
     * Removes every entry in the page's preferences and replies with a null payload. params is
     * ignored, and an exception is reported as an error callback with a null result instead of a
     * code and message.
     */
    @JSMethod(uiThread = false)
    public void clear(HashMap<String, Object> params, JSCallback jsCallback) {
        try {
            AppFileLocator pageResources = null;
            pageResources = PageManager.getInstance().getPageResources(mWXSDKInstance.getInstanceId());
            if(pageResources!=null){
                SharedPreferences sp = pageResources.getSharedPreferences();
                if(sp!=null){
                    sp.edit().clear().apply();
                    if (jsCallback != null) {
                        successCallback(jsCallback, null, false);
                    }
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
            if(jsCallback!=null){
                errorCallback(jsCallback, null, false);
            }
        }
    }

    /**
     * Removes params.key and replies with the string it held before removal, or "" when there was
     * none.
     */
    @JSMethod(uiThread = false)
    public void delete(HashMap<String, Object> params, JSCallback jsCallback) {
        String errorMsg = null;
        int errorCode = 202;
        do {
            if (params == null) {
                errorMsg = "parameters is not define";
                break;
            }
            if (!params.containsKey("key")) {
                errorMsg = "key not define";
                break;
            }
            if (!(params.get("key") instanceof String)) {
                errorMsg = "key is not String";
                break;
            }
            AppFileLocator pageResources = null;
            pageResources = PageManager.getInstance().getPageResources(mWXSDKInstance.getInstanceId());
            if(pageResources!=null){
                SharedPreferences sp = pageResources.getSharedPreferences();
                if(sp!=null){
                    // The read must come before the remove; afterwards the key would read as "".
                    String value = sp.getString((String)params.get("key"), "");
                    sp.edit().remove((String) params.get("key")).apply();
                    if(jsCallback!=null){
                        successCallback(jsCallback, value, false);
                    }
                }
            }
            errorCode = 0;
            break;
        } while (false);

        if (!TextUtils.isEmpty(errorMsg) && jsCallback != null) {
            HashMap<String, Object> result = new HashMap<>();
            result.put("errorCode", errorCode);
            result.put("errorMsg", errorMsg);
            errorCallback(jsCallback, result, false);
        }
    }



}
