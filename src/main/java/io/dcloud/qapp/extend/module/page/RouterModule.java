/*
 * Exposes page navigation calls to page script, and each one forwards to the PageManager
 * singleton. Every one-argument or no-argument form delegates to its two-argument form with a null
 * callback, and that callback is never invoked. push, replace and back identify the page by the
 * Weex instance id and the simple class name of its UI context. clear, getLength and getState
 * instead read the "appid" extend data of the instance, and when it is not a String they do
 * nothing, return 0 or return null.
 */
package io.dcloud.qapp.extend.module.page;

import com.taobao.weex.annotation.JSMethod;
import com.taobao.weex.bridge.JSCallback;
import com.taobao.weex.common.WXModule;

import io.dcloud.qapp.cache.PageManager;

import java.util.HashMap;

public class RouterModule extends WXModule {


    @JSMethod(uiThread = true)
    public void push(HashMap<String, Object> params) {
        push(params,null);
    }

    @JSMethod(uiThread = true)
    public void push(HashMap<String, Object> params,JSCallback callback) {
        // The UI context itself is passed as well as its class name, so openUrl gets a context
        // along with the page identity.
        PageManager.getInstance().openUrl(mWXSDKInstance.getUIContext(), mWXSDKInstance.getInstanceId(), mWXSDKInstance.getUIContext().getClass().getSimpleName(),params);
    }

    @JSMethod(uiThread = true)
    public void replace(HashMap<String, Object> params) {
        replace(params,null);
    }

    @JSMethod(uiThread = true)
    public void replace(HashMap<String, Object> params,JSCallback callback) {
        // replace goes through sendPageEvent rather than openUrl, with the same id, class name and
        // params.
        PageManager.getInstance().sendPageEvent(mWXSDKInstance.getInstanceId(),mWXSDKInstance.getUIContext().getClass().getSimpleName(),params);
    }

    @JSMethod(uiThread = true)
    public void back(HashMap<String, Object> params) {
        back(params,null);
    }

    @JSMethod(uiThread = true)
    public void back(HashMap<String, Object> params,JSCallback callback) {
        // Only the UI context's class name reaches PageManager; params are ignored.
        PageManager.getInstance().notifyPageClose(mWXSDKInstance.getUIContext().getClass().getSimpleName());
    }

    @JSMethod(uiThread = true)
    public void clear() {
        clear(null,null);
    }

    @JSMethod(uiThread = true)
    public void clear( HashMap<String, Object> params,JSCallback callback) {
        Object p = mWXSDKInstance.getExtendData("appid");
        if(p instanceof String) {
            PageManager.getInstance().closePagesBelowTop((String) p);
        }
    }

    /**
     * Unlike the navigation calls, this is not dispatched to the UI thread, and it returns its
     * value straight back to the caller.
     */
    @JSMethod(uiThread = false)
    public int getLength() {
        return getLength(null,null);
    }

    @JSMethod(uiThread = false)
    public int getLength(HashMap<String, Object> params,JSCallback callback) {
        Object p = mWXSDKInstance.getExtendData("appid");
        if(p instanceof String) {
            return PageManager.getInstance().getPageCount((String) p);
        }
        return 0;
    }

    @JSMethod(uiThread = false)
    public HashMap<String,Object> getState() {
        return getState(null,null);
    }

    @JSMethod(uiThread = false)
    public HashMap<String,Object> getState(HashMap<String, Object> params,JSCallback callback) {
        Object p = mWXSDKInstance.getExtendData("appid");
        if(p instanceof String) {
            // The page info is looked up by both the app id and this instance's id.
            return PageManager.getInstance().getPageInfo((String)p,mWXSDKInstance.getInstanceId());
        }
        return null;
    }

}
