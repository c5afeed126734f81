/*
 * Shows one quick-app page in a SystemWebView built for that page, hands the inherited jsInterface
 * object to its scripts, and copies each received page title into the page title. Back navigation
 * goes to the web view, and destroy releases it after the base class has cleaned up.
 */
package weex;

import android.content.Context;

import com.taobao.weex.ui.view.IWebView;

import io.dcloud.qapp.ViewPage;

public class QuickAppWebPage extends ViewPage {

    private SystemWebView webView;

    public QuickAppWebPage(Context context, String page) {
        super(context, page);

        webView = new SystemWebView(context, page);
        webView.addJavascriptInterface(jsInterface, "system"); // 以"system"为名向网页开放js接口
        // Only title events are acted on; page start and finish callbacks are left empty.
        webView.setOnPageListener(new IWebView.OnPageListener() {
            @Override
            public void onPageStart(String s) {

            }

            @Override
            public void onPageFinish(String s, boolean b, boolean b1) {

            }

            @Override
            public void onReceivedTitle(String s) {
                QuickAppWebPage.this.setTitleText(s);
            }
        });
        // The web view's root view, taken from SystemWebView.getView, is what this page displays.
        attachView(webView.getView());

    }

    @Override
    protected void onPageShown() {

    }

    @Override
    protected void onPageHidden() {

    }


    @Override
    public boolean canGoBack() {
        return webView != null ? webView.canBack() : false;
    }

    @Override
    public void goBack() {
        if (webView != null) {
            webView.goBack();
        }
    }


    @Override
    public void destroy() {
        // The base cleanup runs before the web view is destroyed.
        super.destroy();
        if (webView != null) {
            webView.destroy();
        }
        // Once this is null, canGoBack() returns false and goBack() does nothing.
        webView = null;
    }


}
