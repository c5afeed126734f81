/*
 * Adds a Weex web component that hosts a SystemWebView in a frame, loads src into it and turns
 * page start, finish, title and error callbacks into component events. Events are sent only if the
 * DOM registered them. The reload, back and forward methods and activity destroy go straight to
 * the web view created in initComponentHostView.
 */
package io.dcloud.qapp.extend.component.webview;

import android.content.Context;
import android.view.ViewGroup;
import android.widget.FrameLayout;

import com.taobao.weex.WXSDKInstance;
import com.taobao.weex.annotation.JSMethod;
import com.taobao.weex.dom.WXDomObject;
import com.taobao.weex.ui.component.WXComponent;
import com.taobao.weex.ui.component.WXVContainer;
import com.taobao.weex.ui.view.IWebView;
import com.taobao.weex.utils.WXUtils;

import java.util.HashMap;
import java.util.Map;

import weex.SystemWebView;

/**
 * 自定义 web 组件：在 IWebView 中加载 src，页面与错误回调转为组件事件
 */
public class WXWebView extends WXComponent<FrameLayout> {

    /**
     * Created with the host view, and used by setProperty and the JS methods afterward.
     */
    private IWebView mWebView;

    public WXWebView(WXSDKInstance instance, WXDomObject dom, WXVContainer parent) {
        super(instance, dom, parent);
    }

    @Override
    protected FrameLayout initComponentHostView(Context context) {
        FrameLayout host = new FrameLayout(context);
        mWebView = new SystemWebView(context);
        host.addView(mWebView.getView(), new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
        mWebView.setOnPageListener(new IWebView.OnPageListener() {
            @Override
            public void onPageStart(String url) {
                Map<String, Object> params = new HashMap<>();
                params.put("url", url);
                fire("pagestart", params);
            }

            @Override
            public void onPageFinish(String url, boolean canGoBack, boolean canGoForward) {
                Map<String, Object> params = new HashMap<>();
                params.put("url", url);
                params.put("canBack", canGoBack);
                params.put("canForward", canGoForward);
                // canBack and canForward tell the page whether the back and forward methods will
                // move in history.
                fire("pagefinish", params);
            }

            @Override
            public void onReceivedTitle(String title) {
                Map<String, Object> params = new HashMap<>();
                params.put("title", title);
                fire("titlereceive", params);
            }
        });
        mWebView.setOnErrorListener(new IWebView.OnErrorListener() {
            @Override
            public void onError(String type, Object message) {
                Map<String, Object> params = new HashMap<>();
                // The message is passed on as the listener received it, under the key errorMsg.
                params.put("errorMsg", message);
                fire("error", params);
            }
        });
        return host;
    }

    private void fire(String type, Map<String, Object> params) {
        if (getDomObject().getEvents().contains(type)) {
            fireEvent(type, params, null);
        }
    }

    @Override
    protected boolean setProperty(String key, Object param) {
        switch (key) {
            case "src":
                String src = WXUtils.getString(param, null);
                // A null src loads nothing, but the property is still reported as handled.
                if (src != null) {
                    mWebView.loadUrl(src);
                }
                return true;
        }
        return super.setProperty(key, param);
    }

    @JSMethod
    public void reload() {
        mWebView.reload();
    }

    @JSMethod
    public void back() {
        mWebView.goBack();
    }

    @JSMethod
    public void forward() {
        mWebView.goForward();
    }

    @Override
    public void onActivityDestroy() {
        super.onActivityDestroy();
        // The web view is destroyed when the activity is, after the base component's own cleanup.
        mWebView.destroy();
    }
}
