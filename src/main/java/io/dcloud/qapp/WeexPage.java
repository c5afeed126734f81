/*
 * Renders a page with a Weex instance and uses the manifest as its app interface. Show and hide
 * map to the instance's resume and pause, unless the instance is already destroyed. destroy
 * detaches the page view through the base class and then destroys the instance.
 */
package io.dcloud.qapp;

import android.content.Context;

import com.taobao.weex.WXSDKInstance;

import io.dcloud.qapp.manifest2.AppManifest;

/**
 * 由 Weex 实例渲染的页面：显示、隐藏与销毁转给页面实例
 */
public class WeexPage extends AppPage {

    public WeexPage(Context context, AppManifest manifest, WXSDKInstance instance) {
        super(context);
        this.appInterface = manifest;
        this.sdkInstance = instance;
    }

    @Override
    public void onShow() {
        if (!sdkInstance.isDestroy()) {
            sdkInstance.onActivityResume();
        }
    }

    @Override
    public void onHide() {
        if (!sdkInstance.isDestroy()) {
            sdkInstance.onActivityPause();
        }
    }

    @Override
    public void destroy() {
        super.destroy();
        // The instance is destroyed after the view leaves its container, and the sdkInstance
        // reference is kept.
        sdkInstance.destroy();
    }
}
