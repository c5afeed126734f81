/*
 * Defines a page shown inside a host activity as a ToolbarLayout wrapping the page content.
 * Configure the page through setPageConfig, the setters and attachView, then call setActivity.
 * Full-screen status bar handling is applied only if the config is already present when
 * setActivity runs. Subclasses override onShow, onHide, canGoBack and goBack. destroy detaches the
 * view and drops the activity and listener references.
 */
package io.dcloud.qapp;

import android.app.Activity;
import android.content.Context;
import android.view.View;
import android.view.ViewGroup;

import com.taobao.weex.WXSDKInstance;

import io.dcloud.qapp.cache.PageManager;
import io.dcloud.qapp.manifest.PageConfig;
import io.dcloud.qapp.ui.ToolbarLayout;

/**
 * 快应用页面：标题栏（ToolbarLayout，按页面配置显示）加页面内容，由 PageManager 按应用入栈管理
 */
public abstract class AppPage {
    protected Context context;
    protected Activity activity;
    protected WXSDKInstance sdkInstance;
    protected AppInterface appInterface;
    /**
     * Read by subclasses such as ViewPage to forward link requests; cleared in destroy.
     */
    protected ViewPage.ViewPageListener viewPageListener;
    private ToolbarLayout toolbarLayout;
    private View contentView;
    private PageConfig pageConfig;
    private String pageKey;
    private String bundlePath;
    private int type;
    private boolean networkAvailable;

    public AppPage(Context context) {
        this.context = context;
        toolbarLayout = new ToolbarLayout(context);
    }

    public WXSDKInstance getSdkInstance() {
        return sdkInstance;
    }

    public AppInterface getAppInterface() {
        return appInterface;
    }

    public String getAppId() {
        // getAppId is the package name of the app interface, or null if none was set.
        return appInterface != null ? appInterface.getPackageName() : null;
    }

    /**
     * 页面根视图：标题栏与内容
     */
    public View getView() {
        return toolbarLayout.getRootView();
    }

    /**
     * 设置页面内容
     */
    public void attachView(View view) {
        // Null and the current content are ignored, so re-attaching the same view does not reset
        // the toolbar's content.
        if (view != null && view != contentView) {
            contentView = view;
            toolbarLayout.setContentView(view);
        }
    }

    protected View getContentView() {
        return contentView;
    }

    public void onShow() {
    }

    public void onHide() {
    }

    /**
     * Closing only calls onHide; removing the view and releasing resources happen in destroy.
     */
    public void close() {
        onHide();
    }

    /**
     * 销毁页面，页面视图随之移出页面容器
     */
    public void destroy() {
        View view = getView();
        // The page view may never have been added to a container, so the parent is checked before
        // removal.
        if (view.getParent() != null) {
            ((ViewGroup) view.getParent()).removeView(view);
        }
        toolbarLayout.release();
        contentView = null;
        activity = null;
        viewPageListener = null;
    }

    /**
     * 页面自身的返回：关闭本页（与 router.back 相同）
     */
    public void dispatchBackPressed() {
        // Does nothing before setActivity or after destroy, since activity is null then. The host
        // is identified to PageManager by the activity's simple class name.
        if (activity != null) {
            PageManager.getInstance().notifyPageClose(activity.getClass().getSimpleName());
        }
    }

    public boolean canGoBack() {
        return false;
    }

    public void goBack() {
    }

    public int getType() {
        return type;
    }

    /**
     * @param type 1 入口页，2 启动页，3 跳转打开的页面
     */
    public void setType(int type) {
        this.type = type;
    }

    public String getPageKey() {
        return pageKey;
    }

    public void setPageKey(String pageKey) {
        this.pageKey = pageKey;
    }

    public String getName() {
        // Returns the page key, the same value as getPageKey.
        return pageKey;
    }

    public String getPath() {
        return bundlePath;
    }

    public void setBundlePath(String bundlePath) {
        this.bundlePath = bundlePath;
    }

    /**
     * 按页面配置设置背景、标题栏（文字、颜色、菜单）与全屏
     */
    public void setPageConfig(PageConfig pageConfig) {
        this.pageConfig = pageConfig;
        if (pageConfig == null) {
            // A null config is stored but leaves the toolbar as it was.
            return;
        }
        toolbarLayout.setRootBackground(pageConfig.getBackgroundColor());
        toolbarLayout.setTitleColor(pageConfig.getTitleBarTextColor());
        toolbarLayout.setToolbarColor(pageConfig.getTitleBarBackgroundColor());
        toolbarLayout.setTitle(pageConfig.getTitleBarText());
        toolbarLayout.adjustToolbar(pageConfig);
        // A config without a menu does not hide a menu that is already visible.
        if (pageConfig.isMenu()) {
            toolbarLayout.setMenuVisible(true);
        }
    }

    /**
     * 跳转打开的页面在标题栏显示返回按钮
     */
    public void setPushed(boolean pushed) {
        toolbarLayout.setBackIconVisible(pushed);
    }

    public void setActivity(Activity activity) {
        this.activity = activity;
        // Full-screen mode depends on the config already being set, so setPageConfig must come
        // before setActivity.
        if (pageConfig != null && pageConfig.isFullScreen()) {
            toolbarLayout.applyStatusBar(true, true, activity);
        }
    }

    public void setNetworkAvailable(boolean networkAvailable) {
        this.networkAvailable = networkAvailable;
    }

    public void setBackListener(ToolbarLayout.BackListener listener) {
        toolbarLayout.setBackListener(listener);
    }

    public void setMenuListener(ToolbarLayout.MenuListener listener) {
        toolbarLayout.setMenuListener(listener);
    }

    public void setViewPageListener(ViewPage.ViewPageListener listener) {
        this.viewPageListener = listener;
    }

    public void setTitleText(String text) {
        toolbarLayout.setTitle(text);
    }

    public void setTitleTextColor(String color) {
        toolbarLayout.setTitleColor(color);
    }

    public void setTitleBackgroundColor(String color) {
        toolbarLayout.setToolbarColor(color);
    }

    public void setTitleBackgroundOpacity(float opacity) {
        toolbarLayout.setToolbarAlpha(opacity);
    }
}
