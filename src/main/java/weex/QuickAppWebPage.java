package weex;

import android.content.Context;

import com.taobao.weex.ui.view.IWebView;

import io.dcloud.qapp.i;

public class QuickAppWebPage extends i {

    private SystemWebView webView;

    public QuickAppWebPage(Context context, String page) {
        super(context, page);

        webView = new SystemWebView(context, page);
        // If the inherited field h is null, the registration is skipped silently and pages get no
        // "system" object.
        webView.addJavascriptInterface2(h, "system"); // 以"system"为名向网页开放js接口
        webView.setOnPageListener(new IWebView.OnPageListener() {
            @Override
            public void onPageStart(String s) {

            }

            @Override
            public void onPageFinish(String s, boolean b, boolean b1) {

            }

            @Override
            public void onReceivedTitle(String s) {
                // Only title events are forwarded; page start and finish are ignored.
                QuickAppWebPage.this.d(s);
            }
        });
        // The web view must be built before its view can be handed to the base page.
        a(webView.getView());

    }

    @Override
    protected void o() {

    }

    @Override
    protected void p() {

    }


    @Override
    public boolean g() {
        return webView != null ? webView.canBack() : false;
    }

    @Override
    public void h() {
        if (webView != null) {
            webView.goBack();
        }
    }


    @Override
    public void n() {
        super.n();
        if (webView != null) {
            webView.destroy();
        }
        // Once this is null, g() returns false and h() does nothing.
        webView = null;
    }


}
