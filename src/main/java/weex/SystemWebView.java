/*
 * Wraps a DCloud SDK webview behind the Weex IWebView interface. The constructor sets up an
 * EntryProxy and the SDK for the given activity, creates the webview for the URL and, when an
 * Android WebView is present, installs clients that pass titles, page start and finish, and load
 * errors to the listeners stored by setOnPageListener and setOnErrorListener. Those fields are
 * read at each callback, so listeners may be set after construction. Navigation calls go to the
 * Android WebView, and destroy releases the frame view and the EntryProxy and sets both fields to
 * null.
 */
package weex;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Context;
import android.graphics.Bitmap;
import android.net.http.SslError;
import android.text.TextUtils;
import android.view.View;
import android.webkit.SslErrorHandler;
import android.webkit.WebChromeClient;
import android.webkit.WebResourceError;
import android.webkit.WebResourceRequest;
import android.webkit.WebResourceResponse;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import com.taobao.weex.ui.view.IWebView;

import io.dcloud.EntryProxy;
import io.dcloud.common.DHInterface.IWebview;
import io.dcloud.common.DHInterface.IWebviewStateListener;
import io.dcloud.feature.internal.sdk.SDK;

public class SystemWebView implements IWebView {

    /**
     * Null until set, and while it is null the error callbacks are dropped.
     */
    IWebView.OnErrorListener errorListener;
    OnPageListener pageListener;
    EntryProxy entryProxy;
    /**
     * Set to null by destroy, after which the guarded navigation methods return false or do
     * nothing.
     */
    IWebview webview;
    private Context context;

    public SystemWebView(Context context) {
        // Used by BaseQuickAppActivity.getWebView; the webview is created with an empty URL.
        this(context, "");
    }

    public SystemWebView(Context context, String url) {
        this.context = context;
        // The context must be an Activity, because it is cast here and its intent extras are
        // handed to onCreate.
        entryProxy = EntryProxy.init((Activity) context);
        entryProxy.onCreate((Activity) context, ((Activity) context).getIntent().getExtras(), SDK.IntegratedMode.WEBVIEW, null);
        // SDK setup and webview creation run again on every construction.
        SDK.initSDK(entryProxy.getCoreHandler());
        // The state listener ignores every callback and returns null.
        webview = SDK.createWebview((Activity) context, url, new IWebviewStateListener() {

            @Override
            public Object onCallBack(int pType, Object pArgs) {
                return null;
            }
        });

        // webView标题监听
        if (webview.obtainWebview() != null) {
            // These clients are installed only when obtainWebview() is non-null at construction;
            // without them no title, page or error event reaches the listeners.
            webview.obtainWebview().setWebChromeClient(new WebChromeClient() {
                @Override
                public void onReceivedTitle(WebView webView, String s) {
                    super.onReceivedTitle(webView, s);
                    if (SystemWebView.this.pageListener != null) {
                        SystemWebView.this.pageListener.onReceivedTitle(s);
                    }
                }
            });
            // 网页加载监听
            webview.obtainWebview().setWebViewClient(new WebViewClient() {
                @Override
                public void onPageStarted(WebView view, String url, Bitmap favicon) {
                    super.onPageStarted(view, url, favicon);
                    if (SystemWebView.this.pageListener != null) {
                        SystemWebView.this.pageListener.onPageStart(url);
                    }
                }

                @Override
                public void onPageFinished(WebView view, String url) {
                    super.onPageFinished(view, url);
                    if (SystemWebView.this.pageListener != null) {
                        // Back and forward availability are sampled from the WebView at the moment
                        // the page finishes.
                        SystemWebView.this.pageListener.onPageFinish(url, view.canGoBack(), view.canGoForward());
                    }
                }

                @Override
                public void onReceivedError(WebView view, WebResourceRequest request, WebResourceError error) {
                    super.onReceivedError(view, request, error);
                    if (SystemWebView.this.errorListener != null) {
                        // Each error kind reports "error" plus a fixed message that names only its
                        // kind; nothing from the request or error object is passed on.
                        SystemWebView.this.errorListener.onError("error", "page error");
                    }
                }

                @Override
                public void onReceivedHttpError(WebView view, WebResourceRequest request, WebResourceResponse errorResponse) {
                    super.onReceivedHttpError(view, request, errorResponse);
                    if (SystemWebView.this.errorListener != null) {
                        SystemWebView.this.errorListener.onError("error", "http error");
                    }
                }

                @Override
                public void onReceivedSslError(WebView view, SslErrorHandler handler, SslError error) {
                    // The default WebViewClient handling cancels the load, so the listener hears
                    // of the SSL error after the page has been refused.
                    super.onReceivedSslError(view, handler, error);
                    if (SystemWebView.this.errorListener != null) {
                        SystemWebView.this.errorListener.onError("error", "ssl error");
                    }
                }
            });
        }

    }

    @Override
    public boolean canBack() {
        // Returns false after destroy or when no Android WebView exists.
        return webview != null && webview.obtainWebview() != null ? webview.obtainWebview().canGoBack() : false;
    }

    @Override
    public void goBack() {
        if (webview != null && webview.obtainWebview() != null) {
            webview.obtainWebview().goBack();
        }
    }

    @Override
    public boolean canForward() {
        return webview != null && webview.obtainWebview() != null ? webview.obtainWebview().canGoForward() : false;
    }

    @Override
    public void goForward() {
        if (webview != null && webview.obtainWebview() != null) {
            webview.obtainWebview().goForward();
        }
    }

    @Override
    public void loadUrl(String url) {
        webview.obtainWebview().loadUrl(url);
    }

    @Override
    public void reload() {
        webview.obtainWebview().reload();
    }

    @Override
    public void setShowLoading(boolean b) {

    }


    @Override
    public void setOnErrorListener(IWebView.OnErrorListener onErrorListener) {
        this.errorListener = onErrorListener;
    }

    @Override
    public void setOnPageListener(OnPageListener onPageListener) {
        this.pageListener = onPageListener;
    }

    /**
     * 支持JavaScript调用的公共方法
     *
     * @param obj 交互方法实现对象（包括所有公共方法）
     */
    @SuppressLint({"JavascriptInterface", "AddJavascriptInterface"})
    public void addJavascriptInterface(Object obj, String name) {
        // A null object, an empty name or a missing WebView makes this a silent no-op.
        if (obj == null || TextUtils.isEmpty(name)) {
            return;
        }

        if (webview == null || webview.obtainWebview() == null) {
            return;
        }
        webview.obtainWebview().addJavascriptInterface(obj, name);
    }

    @Override
    public View getView() {
        // Returns the frame view's main view, or null once destroy has run.
        return webview != null ? webview.obtainFrameView().obtainMainView() : null;
    }

    @Override
    public void destroy() {
        // The frame view is destroyed first, then the webview reference is dropped, then the
        // EntryProxy is torn down with the construction context; a second call finds both fields
        // null and does nothing.
        if (webview != null && webview.obtainFrameView() != null) {
            webview.obtainFrameView().onDestroy();
        }

        webview = null;

        if (entryProxy != null) {
            entryProxy.destroy((Activity) context);
        }
        entryProxy = null;
    }
}
