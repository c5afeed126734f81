/*
 * Lets page script ask for a URL load: loadUrl, with or without a callback, passes the instance
 * id, the UI context's simple class name and the params to PageManager.callPageCallback, and never
 * uses the callback.
 */
package io.dcloud.qapp.extend.module.page;

import com.taobao.weex.annotation.JSMethod;
import com.taobao.weex.bridge.JSCallback;
import com.taobao.weex.common.WXModule;

import io.dcloud.qapp.cache.PageManager;

import java.util.HashMap;

public class WebModule extends WXModule {


    @JSMethod(uiThread = true)
    public void loadUrl(HashMap<String, Object> params) {
        loadUrl(params,null);
    }

    @JSMethod(uiThread = true)
    public void loadUrl(HashMap<String, Object> params,JSCallback callback) {
        PageManager.getInstance().callPageCallback(mWXSDKInstance.getInstanceId(),mWXSDKInstance.getUIContext().getClass().getSimpleName(),params);
    }

}
