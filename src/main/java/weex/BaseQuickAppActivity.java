/*
 * Base activity for quick apps: each page URI is shown as a new QuickAppWebPage, and each webview
 * request builds a new SystemWebView.
 */
package weex;

import com.taobao.weex.ui.view.IWebView;

import io.dcloud.qapp.QuickAppBaseActivity;
import io.dcloud.qapp.AppPage;

public class BaseQuickAppActivity extends QuickAppBaseActivity {

    @Override
    public AppPage findPage(String dataUri) {
        // 实现自定义webView
        return new QuickAppWebPage(this, dataUri);
    }

    @Override
    public IWebView getWebView() {
        // 使用系统的webView
        return new SystemWebView(this);
    }
}
