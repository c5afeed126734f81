/*
 * Lets page script change its title bar: setTitleBar passes the instance id, the simple class name
 * of the instance's UI context and the params to PageManager.updateTitleBar, and never uses the
 * callback.
 */
package io.dcloud.qapp.extend.module.page;

import com.taobao.weex.annotation.JSMethod;
import com.taobao.weex.bridge.JSCallback;
import com.taobao.weex.common.WXModule;

import io.dcloud.qapp.cache.PageManager;

import java.util.HashMap;

public class PageInfoModule extends WXModule {


    @JSMethod(uiThread = true)
    public void setTitleBar(HashMap<String, Object> params,JSCallback callback) {
        PageManager.getInstance().updateTitleBar(mWXSDKInstance.getInstanceId(),mWXSDKInstance.getUIContext().getClass().getSimpleName(),params);
    }


}
