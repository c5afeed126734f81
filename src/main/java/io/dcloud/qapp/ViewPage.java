/*
 * Shows a URL in a web view supplied by the host listener and exposes a "system" JavaScript object
 * so the page can ask to open quick app pages. The web view is created lazily when the listener is
 * set. Back navigation, destroy and show or hide go to that web view or to the hooks subclasses
 * override.
 */
package io.dcloud.qapp;

import android.content.Context;
import android.webkit.JavascriptInterface;

import com.taobao.weex.ui.view.IWebView;

/**
 * 网页页面：在宿主提供的 IWebView 中打开 url，网页可经 "system" 接口打开快应用页面
 */
public class ViewPage extends AppPage {

    public interface ViewPageListener {
        /**
         * 网页请求打开的快应用页面
         */
        void openLink(String uri);

        /**
         * 宿主提供的网页视图
         */
        IWebView getWebView();
    }

    /**
     * 以 "system" 为名向网页开放的 js 接口对象
     */
    protected Object jsInterface = new SystemInterface();
    private String url;
    private IWebView webView;

    public ViewPage(Context context, String url) {
        super(context);
        this.url = url;
    }

    /**
     * 子类未设置内容时，使用宿主提供的网页视图打开 url
     */
    @Override
    public void setViewPageListener(ViewPageListener listener) {
        super.setViewPageListener(listener);
        // The web view is taken and loaded only once, and only if no subclass content is attached.
        // Later listener changes do not reload the URL.
        if (listener != null && webView == null && getContentView() == null) {
            webView = listener.getWebView();
            if (webView != null) {
                attachView(webView.getView());
                webView.loadUrl(url);
            }
        }
    }

    @Override
    public void onShow() {
        onPageShown();
    }

    @Override
    public void onHide() {
        onPageHidden();
    }

    protected void onPageShown() {
    }

    protected void onPageHidden() {
    }

    @Override
    public boolean canGoBack() {
        return webView != null && webView.canBack();
    }

    @Override
    public void goBack() {
        if (webView != null) {
            webView.goBack();
        }
    }

    @Override
    public void destroy() {
        // The base destroy detaches the page view first, and then the web view itself is
        // destroyed.
        super.destroy();
        if (webView != null) {
            webView.destroy();
        }
        webView = null;
    }

    public class SystemInterface {
        /**
         * 打开快应用页面，如 system.go("/Detail")
         */
        @JavascriptInterface
        public void go(String uri) {
            // Methods marked @JavascriptInterface are called on a WebView background thread, so
            // openLink runs off the main thread.
            if (viewPageListener != null) {
                viewPageListener.openLink(uri);
            }
        }
    }
}
