/*
 * Runs a quick app inside one Android activity. It finds the app's manifest in bundled assets, in
 * an installed copy, or by fetching details and installing a package, then starts a Weex instance
 * for the app script. Each page is rendered as its own Weex instance and kept in a per-app-id
 * stack held by the PageManager singleton. Navigation callbacks push, replace or pop entries in
 * that stack, and onViewCreated attaches each finished view and plays its enter animation. Loading
 * waits until the JS framework is ready, tracked by jsReady. A bound MultiProcessService and a
 * broadcast receiver let other components finish this activity or trigger a rebind.
 */
package io.dcloud.qapp;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.PixelFormat;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.os.RemoteException;
import android.support.v7.app.AppCompatActivity;
import android.text.TextUtils;
import android.util.Pair;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.widget.FrameLayout;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;
import com.example.libweexextend.R;
import com.nostra13.dcloudimageloader.core.ImageLoader;
import com.nostra13.dcloudimageloader.core.assist.FailReason;
import com.nostra13.dcloudimageloader.core.assist.ImageLoadingListener;
import com.taobao.weex.IWXRenderListener;
import com.taobao.weex.IWXStatisticsListener;
import com.taobao.weex.RenderContainer;
import com.taobao.weex.WXEnvironment;
import com.taobao.weex.WXSDKEngine;
import com.taobao.weex.WXSDKInstance;
import com.taobao.weex.WXSDKManager;
import com.taobao.weex.bridge.WXBridgeManager;
import com.taobao.weex.common.WXRenderStrategy;
import com.taobao.weex.ui.view.IWebView;

import io.dcloud.common.util.FileUtil;
import io.dcloud.qapp.aidl.IMultiProcessClient;
import io.dcloud.qapp.aidl.IMultiProcessServer;
import io.dcloud.qapp.callback.CallbackHandler;
import io.dcloud.qapp.callback.TaskListener;
import io.dcloud.qapp.model.AppDetailResponse;
import io.dcloud.qapp.model.BaseResult;
import io.dcloud.qapp.cache.PageManager;
import io.dcloud.qapp.cache.QuickAppManager;
import io.dcloud.qapp.extend.module.channel.ChannelManager;
import io.dcloud.qapp.log.AnimationHelper;
import io.dcloud.qapp.log.DeviceUtils;
import io.dcloud.qapp.log.FileUtils;
import io.dcloud.qapp.log.NetworkInfoHelper;
import io.dcloud.qapp.log.QuickAppHelper;
import io.dcloud.qapp.log.ShortcutHelper;
import io.dcloud.qapp.log.TaskExecutor;
import io.dcloud.qapp.manifest.PageConfig;
import io.dcloud.qapp.manifest2.AppManifest;
import io.dcloud.qapp.service.MultiProcessService;
import io.dcloud.qapp.task.AppDetailTask;
import io.dcloud.qapp.task.StartupReporter;
import io.dcloud.qapp.ui.AvatarItem;
import io.dcloud.qapp.ui.FrameContainer;
import io.dcloud.qapp.ui.ToolbarLayout;
import io.dcloud.sharedpreferences.SharedPreferencesWrapper;

import java.net.MalformedURLException;
import java.net.URISyntaxException;
import java.net.URL;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * Besides being an activity, this class is the Weex render and statistics listener, the
 * PageManager handler and callback, the TaskListener for app detail results, and the toolbar back
 * and menu listener for every page it creates.
 */
public class QuickAppBaseActivity extends AppCompatActivity implements IWXRenderListener, IWXStatisticsListener, PageManager.PageHandler, PageManager.PageCallback, TaskListener, ToolbarLayout.BackListener, ToolbarLayout.MenuListener, PageLifecycleListener, ViewPage.ViewPageListener {
    /**
     * Set by initRootLayout to the same view as contentLayout. Every page view is added to and
     * removed from this group.
     */
    private ViewGroup rootLayout;
    private AppManifest appInfo;
    private WXSDKInstance weexInstance;
    private IMultiProcessServer multiProcessServer;
    private boolean isFromAssets = false;
    /**
     * Base directory handed to parseManifest when the app falls back to the bundled copy. The
     * manifest text itself is read from manifestPath.
     */
    private String assetsDir = "qapp/";
    private String manifestPath = "qapp/manifest.json";
    private FrameContainer pageContainer = null;
    private FrameLayout contentLayout = null;
    /**
     * Non-null only while the loading splash is on screen. showLoading creates it once and
     * hideSplash removes it and nulls it again.
     */
    private AvatarItem splashView = null;
    private Handler handler = null;
    /**
     * Guards loadApp so it runs once per JS framework start. It is cleared by the reload
     * broadcasts and reload intents, so the next onJsFrameworkReady loads the app again.
     */
    private boolean jsReady = false;
    private AlertDialog loadingDialog = null;
    private AlertDialog errorDialog = null;
    private boolean isNetworkAvailable = false;
    private String appId = null;
    private String appName = null;
    private String launchUri = null;
    /**
     * Taken from the launching intent and true by default. When false, reportUsage skips the
     * startApp call after an installed app is rendered.
     */
    private boolean needUpdateApp = true;
    /**
     * Cache of appInfo.toMap() built lazily by getAppInfoMap and passed to every page as
     * __appInfo__.
     */
    private HashMap<String, Object> appInfoMap = null;
    /**
     * Maps a router URI that is being rendered to the instance id of the page it replaces.
     * onViewCreated consumes the entry and destroys the old page once the new page's enter
     * animation ends.
     */
    private HashMap<String, String> pendingUriPages = null;
    /**
     * Connection to MultiProcessService. On connect it registers the current app id with the
     * server. On disconnect it binds again.
     */
    private ServiceConnection serviceConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName name, IBinder service) {
            multiProcessServer = IMultiProcessServer.Stub.asInterface(service);
            // If no app id is known when the binder arrives, nothing is registered.
            if (TextUtils.isEmpty(appId)) return;
            sendAppIds(new String[]{appId});
        }

        @Override
        public void onServiceDisconnected(ComponentName name) {
            multiProcessServer = null;
            // multiProcessServer is nulled first so that the null check inside
            // bindMultiProcessService lets the rebind go through.
            bindMultiProcessService();
        }
    };
    /**
     * Passed with every request in sendBundleToServer so the server can push bundles back. Pushed
     * bundles go through the same handleServerData as synchronous replies.
     */
    private IMultiProcessClient clientCallback = new IMultiProcessClient.Stub() {
        @Override
        public int onServerSendData2Client(Bundle bundle) throws RemoteException {
            return handleServerData(bundle);
        }
    };
    /**
     * Listens for the server broadcast and for the two Weex reload actions registered in
     * registerBroadcastReceiver.
     */
    private BroadcastReceiver broadcastReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            if (intent == null) return;
            String action = intent.getAction();
            if (TextUtils.isEmpty(action)) return;
            if ("QUICK_APP_SERVER_SEND_BROAD_CAST".equals(action)) {
                // A missing FLAG extra yields -1, which matches no case and is ignored.
                int flag = intent.getIntExtra("FLAG", -1);
                switch (flag) {
                    case 3000:
                        // For flag 3000 the activity rebinds only when it has no server or the
                        // server's binder has died.
                        if (multiProcessServer == null || !multiProcessServer.asBinder().isBinderAlive()) {
                            bindMultiProcessService();
                        }
                        break;
                    case 30001:
                        finish();
                        break;
                }
            } else if ("DEBUG_INSTANCE_REFRESH".equals(action) || "js_framework_reload".equals(action)) {
                // After a debug refresh or framework reload the app has to be loaded again, so
                // clearing the flag lets the next onJsFrameworkReady call loadApp.
                jsReady = false;
            }
        }
    };

    /**
     * Startup order matters. The saved intent is restored before any extras are read, and
     * PageManager is wired to this activity before anything renders. The app then loads
     * immediately only when the JS framework is already up and debug mode is off.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        WXSDKManager.getInstance().registerStatisticsListener(this);
        isFromAssets = false;
        // restoreIntent may replace the activity's intent, so it must run before the appid,
        // appName, uri and reload extras are read below.
        restoreIntent();
        bindMultiProcessService();
        registerBroadcastReceiver();
        QuickAppManager.init(this);
        QuickAppManager.getInstance();
        // Handler and callback are registered under the simple class name, and onDestroy
        // unregisters them with the same key.
        PageManager.getInstance().registerPageHandler(getClass().getSimpleName(), (PageManager.PageHandler) this);
        PageManager.getInstance().registerPageCallback(getClass().getSimpleName(), (PageManager.PageCallback) this);
        PageManager.getInstance().setActivity(this);
        handler = new CallbackHandler(this);
        pageContainer = new FrameContainer(this);
        contentLayout = pageContainer.getContentLayout();
        setContentView(pageContainer.getRootLayout());
        getWindow().setFormat(PixelFormat.TRANSLUCENT);
        appId = getIntent().getStringExtra("appid");
        appName = getIntent().getStringExtra("appName");
        launchUri = getIntent().getStringExtra("uri");
        needUpdateApp = getIntent().getBooleanExtra("needUpdateApp", true);
        initRootLayout();
        // NetworkInfoHelper reports "none" as the first element when there is no connection. The
        // result is captured once here and handed to every page created later.
        isNetworkAvailable = !"none".equals(NetworkInfoHelper.getNetworkInfo(this).first);
        // isDebugConnectable reloads the Weex engine itself when debug mode is on. In that case
        // nothing is loaded here, and loading is left to onJsFrameworkReady.
        if (!isDebugConnectable(getIntent())) {
            if (WXBridgeManager.getInstance().isJSFrameworkInit()) {
                // A reload request discards every page of this app and restarts the engine.
                // loadApp then runs from onJsFrameworkReady because jsReady is false.
                if (getIntent().getBooleanExtra("reload", false)) {
                    PageManager.getInstance().removeAllPages(appId);
                    jsReady = false;
                    WXSDKEngine.reload();
                } else {
                    jsReady = true;
                    loadApp();
                }
            } else {
                // The framework is not initialised yet, so loadApp is deferred until
                // onJsFrameworkReady.
                jsReady = false;
            }
        }
    }

    private void initRootLayout() {
        rootLayout = pageContainer.getContentLayout();
    }

    /**
     * Weex calls this when a page instance has produced its root view. The matching AppPage is
     * found by instance identity, its view is attached under rootLayout, and pushed or replacing
     * pages are animated in over the page beneath them.
     */
    @Override
    public void onViewCreated(WXSDKInstance instance, View view) {
        if (instance != null && view != null && instance.getExtendData("RouterUri") instanceof String) {
            // The router URI stored by renderPage becomes the view's tag and is the key looked up
            // in pendingUriPages.
            final String routerUri = String.valueOf(instance.getExtendData("RouterUri"));
            if (routerUri == null) return;
            view.setTag(routerUri);
            AppPage thisPage = null;
            List<AppPage> pages = PageManager.getInstance().getPageList(appId);
            int index = 0;
            if (pages != null && 1 <= pages.size()) {
                // The search runs from the top of the stack down, so the most recently added page
                // for an instance is found first. index records its position for picking the page
                // beneath.
                for (int i = pages.size() - 1; i >= 0; --i) {
                    if (instance == pages.get(i).getSdkInstance()) {
                        thisPage = pages.get(i);
                        index = i;
                        break;
                    }
                }
            }
            // Views that arrive before a manifest has been rendered are not attached.
            if (appInfo == null) return;
            if (thisPage != null) {
                thisPage.onShow();
                thisPage.attachView(view);
                final View child = thisPage.getView();
                // A view that already has a parent is not added again.
                if (child.getParent() == null) {
                    rootLayout.addView(child);
                }
                // type 3: page pushed on top of the stack; a page in pendingUriPages replaces the one it names after its enter animation
                if (3 == thisPage.getType() || (pendingUriPages != null && pendingUriPages.containsKey(routerUri))) {
                    // The page just below the found one supplies the outgoing view. For a page
                    // found at index 2, index becomes 1 and pages.get(1) is used. A page at index
                    // 0 gives -1 and a null previous view.
                    View prevChild = (--index >= 0 && index < pages.size()) ? pages.get(index).getView() : null;
                    AnimationHelper.startEnterAnimation(this, prevChild, child, new Animation.AnimationListener() {
                        @Override
                        public void onAnimationStart(Animation animation) {
                        }

                        @Override
                        public void onAnimationEnd(Animation animation) {
                            // remove returns the instance id recorded by onPageEvent or
                            // navigateTo, so each replacement happens once. The old page stays
                            // visible until the animation finishes, then it is removed from
                            // PageManager, hidden and destroyed.
                            if (pendingUriPages != null) {
                                AppPage oldPage = PageManager.getInstance().getPageByInstanceId(pendingUriPages.remove(routerUri));
                                if (oldPage != null) {
                                    PageManager.getInstance().removePage(appId, oldPage);
                                    oldPage.onHide();
                                    oldPage.destroy();
                                }
                            }
                        }

                        @Override
                        public void onAnimationRepeat(Animation animation) {

                        }
                    });
                }
                rootLayout.requestLayout();
                // Only the entry page (type 1) or the launch page (type 2) dismisses the splash.
                // Pushed pages leave it alone.
                if (1 == thisPage.getType()
                        || 2 == thisPage.getType()) {
                    hideSplash();
                }
            }
        }
    }

    @Override
    public void onRenderSuccess(WXSDKInstance instance, int width, int height) {
    }

    @Override
    public void onRefreshSuccess(WXSDKInstance instance, int width, int height) {
    }

    @Override
    public void onException(WXSDKInstance instance, String errCode, String msg) {
    }

    /**
     * Handles a relaunch into this running activity. It can reload the whole app, or open the
     * intent's uri as a page of the current app.
     */
    @Override
    protected void onNewIntent(Intent intent) {
        if (intent == null || !intent.hasExtra("appid")) {
            super.onNewIntent(intent);
            return;
        }
        String newAppId = intent.getStringExtra("appid");
        // isDebugConnectable is evaluated only when the app id matches and may reload the engine
        // as a side effect. Intents for another app id return here without further handling.
        if (!TextUtils.equals(appId, newAppId) || isDebugConnectable(intent)) {
            return;
        }
        if (intent.hasExtra("reload") && intent.getBooleanExtra("reload", false)) {
            PageManager.getInstance().removeAllPages(appId);
            jsReady = false;
            WXSDKEngine.reload();
            return;
        } else if (!intent.hasExtra("uri")) {
            super.onNewIntent(intent);
            return;
        }
        String uri = intent.getStringExtra("uri");
        if (TextUtils.isEmpty(uri)) {
            super.onNewIntent(intent);
            return;
        }
        HashMap<String, String> params = null;
        // A query string is split off so the page path and its parameters travel separately.
        if (uri.contains("?")) {
            Pair<String, HashMap<String, String>> pair = QuickAppHelper.splitUrlParams(uri);
            if (pair != null) {
                uri = pair.first;
                params = pair.second;
            }
        }
        HashMap<String, Object> map = new HashMap<>();
        map.put("uri", uri);
        if (params != null && !params.isEmpty()) {
            // Parameters are converted with fastjson's JSON.toJSON, which yields a JSONObject for
            // a map. onOpenUrl only merges "params" when it is a JSONObject.
            map.put("params", JSON.toJSON(params));
        }
        intent.removeExtra("uri");
        // An empty source key means onOpenUrl's HTTP link fallback runs without an originating
        // page.
        onOpenUrl("", map);
        super.onNewIntent(intent);
    }

    /**
     * Each return to the foreground tells the multi-process server that this app id is launched
     * again. The server's reply is ignored.
     */
    @Override
    protected void onRestart() {
        sendAppLaunch(appId);
        super.onRestart();
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Lifecycle events are forwarded only to the pages registered under the current app id.
        PageManager.getInstance().dispatchResume(appId);
    }

    @Override
    protected void onPause() {
        super.onPause();
        PageManager.getInstance().dispatchPause(appId);
    }

    @Override
    protected void onStop() {
        super.onStop();
        PageManager.getInstance().dispatchStop(appId);
    }

    /**
     * Tears down in a fixed order. AppDestroy is fired while the app instance is still alive,
     * because fireAppDestroy skips destroyed instances. Then pages, dialogs, the splash, the
     * service binding, the receiver and the shared QuickAppManager and PageManager state are
     * released.
     */
    @Override
    protected void onDestroy() {
        if (null != weexInstance) {
            fireAppDestroy(weexInstance);
            weexInstance.destroy();
        }
        weexInstance = null;
        ChannelManager.getInstance().clear();
        PageManager.getInstance().dispatchDestroy();
        super.onDestroy();
        if (loadingDialog != null) {
            loadingDialog.dismiss();
        }
        loadingDialog = null;
        WXSDKManager.getInstance().registerStatisticsListener(null);
        hideSplash();
        unbindMultiProcessService();
        unregisterBroadcastReceiver();
        // The shared manager's manifest is cleared so a later activity does not see this app's
        // information.
        QuickAppManager.getInstance().setAppInfo((AppManifest) null);
        appInfo = null;
        AnimationHelper.clear();
        // Pages are removed by app id before the handler and callback registrations keyed by class
        // name are dropped.
        PageManager.getInstance().removeAllPages(appId);
        PageManager.getInstance().unregisterPageHandler(getClass().getSimpleName());
        PageManager.getInstance().unregisterPageCallback(getClass().getSimpleName());
        PageManager.getInstance().setActivity((Activity) null);
        PageManager.getInstance().clearActivityListeners();
        if (appInfoMap != null) appInfoMap.clear();
        appInfoMap = null;
        if (pendingUriPages != null) pendingUriPages.clear();
        pendingUriPages = null;
    }

    @Override
    public void finish() {
        super.finish();
    }

    /**
     * Back handling has three levels. PageManager listeners get the event first, then the top
     * page's own back handling, and only if both decline is the top page popped or the activity
     * finished.
     */
    @Override
    public void onBackPressed() {
        if (!PageManager.getInstance().dispatchBack(appId) && !closeCurrentPage()) {
            popPage();
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        PageManager.getInstance().dispatchActivityResult(appId, requestCode, resultCode, data);
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        PageManager.getInstance().dispatchPermissionResult(appId, requestCode, permissions, grantResults);
    }

    /**
     * Picks the manifest source and starts rendering. Bundled assets and the no-app-id fallback
     * render synchronously at the end. An installed app goes through an asynchronous update check
     * first. An unknown app id shows the splash and fetches details in the background, with
     * results arriving in onSuccess or onFailure.
     */
    private void loadApp() {
        AppManifest manifest = null;
        // Any app instance from an earlier load is destroyed before a new one is started.
        if (null != weexInstance) {
            weexInstance.destroy();
        }
        if (isFromAssets) {
            manifest = loadDefaultApp();
        } else {
            if (!TextUtils.isEmpty(appId)) {
                if (QuickAppManager.getInstance().isInstalled(appId)) {
                    // A successful update check yields a new manifest. Its stored setting is
                    // removed before it is rendered and its usage is reported.
                    QuickAppManager.getInstance().checkUpdate(appId, new QuickAppManager.UpdateListener() {
                        @Override
                        public void onSuccess(AppManifest manifest) {
                            if (manifest != null) {
                                QuickAppHelper.removeQuickAppSetting(QuickAppBaseActivity.this, manifest.getPackageName());
                                renderApp(manifest);
                                reportUsage(manifest);
                            }
                        }

                        @Override
                        public void onError(int code, String msg) {
                            // The status code is compared by ordinal. The 不需要更新 status means the
                            // installed copy is current, so its stored manifest is loaded instead.
                            if (QAppStatus.StatusCode.不需要更新.ordinal() == code) {
                                QuickAppManager.getInstance().loadAppInfo(appId, new QuickAppManager.InstallListener() {
                                    @Override
                                    public void onSuccess(AppManifest manifest) {
                                        if (manifest != null) {
                                            renderApp(manifest);
                                            reportUsage(manifest);
                                        }
                                    }

                                    @Override
                                    public void onError(int code, String msg) {
                                        if (!TextUtils.isEmpty(msg)) {
                                            showErrorDialog(msg);
                                        }
                                    }
                                });
                            } else {
                                // 更新包无法安装：丢弃更新，打开已安装的版本
                                QuickAppHelper.removeQuickAppSetting(QuickAppBaseActivity.this, appId);
                                // loadApp is called again after the stored setting for this app id
                                // has been removed.
                                loadApp();
                            }
                        }
                    });
                    return;
                } else {
                    runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            showLoading();
                        }
                    });
                    // AppDetailTask receives this activity and the CallbackHandler. An
                    // AppDetailResponse is handled in onSuccess and onFailure below.
                    TaskExecutor.getInstance().execute(new AppDetailTask(this, appId, handler));
                    return;
                }
            } else {
                // With no app id, the first installed app is used, then the bundled assets copy.
                // If neither exists, an error dialog is shown, and dismissing it finishes the
                // activity.
                manifest = QuickAppManager.getInstance().findInstalledApp();
                if (manifest == null) {
                    manifest = loadDefaultApp();
                }
                if (manifest == null) {
                    showErrorDialog("没有可用的应用!");
                    return;
                }
            }
        }
        renderApp(manifest);
    }

    /**
     * Has the side effect of marking the session as asset-based even if parsing fails, so later
     * page bundle URLs get the assets prefix.
     */
    private AppManifest loadDefaultApp() {
        isFromAssets = true;
        return QuickAppHelper.parseManifest(assetsDir, FileUtils.readFile(manifestPath, this));
    }

    /**
     * Renders a manifest that has a home page. The app script instance is started with the app id
     * held so far, and only afterwards is appId replaced by the manifest's package name, which
     * then keys every page list. The first page is either the launch URI or the home page.
     */
    private void renderApp(AppManifest manifest) {
        if (manifest != null && !TextUtils.isEmpty(manifest.getHomePage())) {
            HashMap<String, String> params = null;
            QuickAppHelper.updateTaskDescription(manifest.getPackageName(), manifest.getAppName(), this);
            // shouldIntercept returns false in this class, so this branch always runs for a
            // manifest with a home page.
            if (!shouldIntercept(manifest.getMinPlatformVersion())) {
                // The file locator stored as state is what pushPage later uses to resolve HTML
                // URLs.
                manifest.setState(new AppFileLocator(this, manifest.getBasePath(), manifest.getPackageName()));
                manifest.readSourceFromIntent(getIntent());
                startWeexInstance(manifest);
                fireAppCreate(weexInstance);
                appInfo = manifest;
                appId = appInfo.getPackageName();
                QuickAppManager.getInstance().setAppInfo(manifest);
                if (!TextUtils.isEmpty(launchUri)) {
                    URL url = null;
                    // java.net.URL throws for strings with no known protocol. For a launch URI
                    // like "/pages/detail" the URL stays null, the scheme stays null, and the URI
                    // is rendered as a local page below.
                    try {
                        url = new URL(launchUri);
                    } catch (MalformedURLException e) {

                    }
                    String scheme = null;
                    if (url != null) {
                        scheme = url.getProtocol();
                        if (TextUtils.isEmpty(scheme)) {
                            scheme = url.getAuthority();
                        }
                    }
                    // A launch URI with an http or https scheme opens as a pushed web page, using
                    // whatever page config the manifest gives for it.
                    if ("http".equalsIgnoreCase(scheme) || "https".equalsIgnoreCase(scheme)) {
                        pushPage(launchUri, appInfo.findPageConfig(launchUri), null);
                        return;
                    }
                    // A query string is split off, launchUri is replaced by the path part, and the
                    // parsed parameters become the page's initial data.
                    if (launchUri.contains("?")) {
                        Pair<String, HashMap<String, String>> pair = QuickAppHelper.splitUrlParams(launchUri);
                        if (pair != null) {
                            launchUri = pair.first;
                            params = pair.second;
                        }
                    }
                    renderPage(launchUri, params);
                } else {
                    openPage(manifest.getHomePage());
                }
            }
        }
    }

    /**
     * Reports the start to QuickAppManager only when needUpdateApp is set. A download notification
     * saves the returned id and name as a quick app setting, and errors are ignored.
     */
    private void reportUsage(AppManifest manifest) {
        if (needUpdateApp) {
            QuickAppManager.getInstance().startApp(manifest.getPackageName(), manifest.getVersionCode(), DeviceUtils.getDeviceId(this), new QuickAppManager.DownloadListener2() {
                @Override
                public void onDownloaded(String id, String name) {
                    QuickAppHelper.saveQuickAppSetting(QuickAppBaseActivity.this, id, name);
                }

                @Override
                public void onError(int code, String msg) {
                }
            });
        }
    }

    /**
     * The app-level script is app.js under the manifest's base path. It is read synchronously and
     * rendered with the application context, and pages are separate instances created in
     * renderPage.
     */
    private void startWeexInstance(AppManifest manifest) {
        if (manifest != null) {
            weexInstance = new WXSDKInstance(getApplicationContext());
            Map<String, Object> pageOptions = new HashMap<>();
            String indexUrl = manifest.getBasePath() + "app.js";
            pageOptions.put("bundleUrl", indexUrl);
            weexInstance.render(appId, FileUtils.readFile(indexUrl, this), pageOptions, null, WXRenderStrategy.APPEND_ASYNC);
        }
    }

    /**
     * Like the other splash helpers below, it re-posts itself to the main thread when called from
     * elsewhere. The splash is created only once and fills the content layout.
     */
    private void showLoading() {
        if (Looper.getMainLooper() != Looper.myLooper()) {
            runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    showLoading();
                }
            });
            return;
        }
        if (splashView == null) {
            splashView = new AvatarItem(this, null, appName);
            contentLayout.addView(splashView, new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
        }
    }

    private void setSplashImage(final Bitmap bitmap) {
        if (Looper.getMainLooper() != Looper.myLooper()) {
            runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    setSplashImage(bitmap);
                }
            });
            return;
        }
        // Without a splash, or with a null bitmap, nothing changes.
        if (splashView == null || bitmap == null) return;
        splashView.setImageBitmap(bitmap);
    }

    private void setSplashName(final String name) {
        if (Looper.getMainLooper() != Looper.myLooper()) {
            runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    setSplashName(name);
                }
            });
            return;
        }
        if (splashView == null || name == null) return;
        splashView.setNameText(name);
    }

    /**
     * Safe to call repeatedly, because a second call finds splashView null and does nothing.
     */
    private void hideSplash() {
        if (Looper.getMainLooper() != Looper.myLooper()) {
            runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    hideSplash();
                }
            });
            return;
        }
        if (splashView != null) {
            contentLayout.removeView(splashView);
            splashView = null;
        }
    }

    /**
     * Tries navigateTo first for targets that resolve to the home page or the root route. For
     * requests that came from a URI, it then tries to map an http or https link to a local page.
     * False means the caller should render the path as a new page.
     */
    private boolean routeToPage(boolean fromUri, String fromPage, String uri, Object data) {
        if (TextUtils.isEmpty(uri)) {
            return false;
        }
        return navigateTo(uri, data) || (fromUri && openHttpLink(fromPage, uri));
    }

    private void openPage(String filePath) {
        renderPage(filePath, null);
    }

    /**
     * Creates a new Weex instance for one page and registers it with PageManager before rendering
     * starts, so onViewCreated can find it by instance. Returns true only when the path resolves
     * and its script is non-empty. It returns false for an empty path, a missing manifest, an
     * unresolved path or an empty script.
     */
    private boolean renderPage(String filePath, Object data) {
        boolean result = false;
        if (!TextUtils.isEmpty(filePath) && appInfo != null) {
            String appUrl = appInfo.resolvePagePath(filePath);
            if (!TextUtils.isEmpty(appUrl)) {
                String appScript = FileUtils.readFile(appUrl, this);
                if (!TextUtils.isEmpty(appScript)) {
                    RenderContainer renderContainer = new RenderContainer(this);
                    WXSDKInstance instance = new WXSDKInstance(this);
                    instance.setRenderContainer(renderContainer);
                    instance.registerRenderListener(this);
                    instance.setTrackComponent(true);
                    if (appInfo.getConfig() != null) {
                        instance.setInstanceViewPortWidth(appInfo.getConfig().getDesignWidth());
                    }
                    // RouterUri is read back in onViewCreated as the view tag and pendingUriPages
                    // key. PagePath and appid are extra data for the page.
                    instance.setExtendData("RouterUri", filePath);
                    instance.setExtendData("appid", appId);
                    instance.setExtendData("PagePath", appInfo.resolvePageDirectory(filePath));
                    Map<String, Object> pageOptions = new HashMap<>();
                    pageOptions.put("__appInfo__", getAppInfoMap());
                    pageOptions.put("__bundlePath__", appInfo.resolvePageDirectory(filePath));
                    Map<String, Object> params = new HashMap<>();
                    if (data != null && data instanceof Map) {
                        // Values that are not strings or boxed primitives are replaced in place by
                        // their JSON text. For example {"id":5,"f":{"a":1}} keeps id as 5 and f
                        // becomes "{\"a\":1}". Only values of existing keys change, which does not
                        // disturb iteration of the HashMaps the callers pass. The caller's map is
                        // modified.
                        Set<String> keys = ((Map<String, Object>) data).keySet();
                        for (String key : keys) {
                            Object item = ((Map<String, Object>) data).get(key);
                            if (item instanceof String
                                    || item instanceof Integer
                                    || item instanceof Boolean
                                    || item instanceof Long
                                    || item instanceof Short
                                    || item instanceof Character
                                    || item instanceof Byte
                                    || item instanceof Float
                                    || item instanceof Double) {
                                continue;
                            }
                            ((Map<String, Object>) data).put(key, JSON.toJSONString(item));
                        }
                        params.putAll((Map<String, Object>) data);
                    }
                    // Manifest config data is added after the navigation data, so a config key
                    // overrides a parameter with the same name.
                    if (appInfo.getConfig() != null) {
                        Map<String, Object> map = appInfo.getConfig().getData();
                        if (map != null && !map.isEmpty()) {
                            params.putAll(map);
                        }
                    }
                    String jsonInitData = null;
                    // With no parameters, the initial data passed to render is null.
                    if (!params.isEmpty()) {
                        jsonInitData = JSON.toJSONString(params);
                    }
                    final List<AppPage> pages = PageManager.getInstance().getPageList(appId);
                    if (pages != null && 1 <= pages.size()) {
                        // The current top page is hidden before the new one is added on top of it.
                        AppPage prevPage = pages.get(pages.size() - 1);
                        if (prevPage != null) {
                            prevPage.onHide();
                        }
                    }
                    WeexPage thisPage = new WeexPage(this, appInfo, instance);
                    // 1: entry page, 2: launch page, 3: pushed page
                    int pageStrategy;
                    // The type is decided by path. The resolved home path gives 1. Any filePath
                    // that contains launchUri gives 2, so "/detail/x" also matches a launch URI
                    // "/detail". Everything else gives 3, a pushed page.
                    if (appUrl.equals(appInfo.resolvePagePath(appInfo.getHomePage()))) {
                        pageStrategy = 1;
                    } else if (!TextUtils.isEmpty(launchUri) && filePath.contains(launchUri)) {
                        pageStrategy = 2;
                    } else {
                        pageStrategy = 3;
                    }
                    thisPage.setType(pageStrategy);
                    String pageKey = appInfo.findPageName(filePath);
                    thisPage.setPageConfig(appInfo.findPageConfig(pageKey));
                    thisPage.setPageKey(pageKey);
                    thisPage.setPushed(3 == pageStrategy);
                    thisPage.setBundlePath(appInfo.resolvePageDirectory(filePath));
                    thisPage.setActivity((Activity) this);
                    thisPage.setNetworkAvailable(isNetworkAvailable);
                    thisPage.setBackListener((ToolbarLayout.BackListener) this);
                    thisPage.setMenuListener((ToolbarLayout.MenuListener) this);
                    PageManager.getInstance().addPage(appId, thisPage);
                    if (isFromAssets) {
                        pageOptions.put("bundleUrl", "file://assets/" + appUrl);
                    } else {
                        pageOptions.put("bundleUrl", "file://" + appUrl);
                    }
                    // Rendering is asynchronous, and the page's view reaches the layout later
                    // through onViewCreated.
                    instance.render(appId, appScript, pageOptions, jsonInitData, WXRenderStrategy.APPEND_ASYNC);
                    result = true;
                }
            }
        }
        return result;
    }

    /**
     * Opens a URI requested by the page with instance id key, or with an empty key from intents
     * and links. Parameters come from the URI's query and from a "params" JSONObject, and the
     * latter wins on duplicate keys. Routing is tried first and rendering as a new page second,
     * and the return value reports whether either worked.
     */
    @Override
    public boolean onOpenUrl(String key, HashMap<String, Object> data) {
        boolean result = false;
        if (data != null && !data.isEmpty() && data.containsKey("uri")) {
            Object value = data.get("uri");
            if (value instanceof String) {
                String uri = (String) value;
                if (!TextUtils.isEmpty(uri)) {
                    HashMap<String, String> params = null;
                    Pair<String, HashMap<String, String>> paramsPair = QuickAppHelper.splitUrlParams(uri);
                    if (paramsPair != null) {
                        // When the split yields an empty path, the original URI is kept.
                        uri = TextUtils.isEmpty(paramsPair.first) ? uri : paramsPair.first;
                        params = paramsPair.second != null ? paramsPair.second : null;
                    }
                    Object params0 = data.get("params");
                    if (params0 != null && params0 instanceof JSONObject) {
                        // The JSONObject is re-parsed from its text into a HashMap before being
                        // merged.
                        HashMap<String, String> jsonObject = JSON.parseObject(params0.toString(), HashMap.class);
                        if (params == null) {
                            params = jsonObject;
                        } else {
                            params.putAll(jsonObject);
                        }
                    }
                    result = routeToPage(true, key, uri, params);
                    if (!result) {
                        result = renderPage(uri, params);
                    }
                }
            }
        }
        return result;
    }

    /**
     * Same parameter handling as onOpenUrl, but it requires a source page key and never falls back
     * to HTTP link matching. When routing fails, the new page is recorded as replacing the source
     * page, so the source page is destroyed after the new one animates in.
     */
    @Override
    public void onPageEvent(String key, HashMap<String, Object> data) {
        if (!TextUtils.isEmpty(key) && data != null && !data.isEmpty() && data.containsKey("uri")) {
            Object value = data.get("uri");
            if (value instanceof String) {
                String uri = (String) value;
                if (!TextUtils.isEmpty(uri)) {
                    HashMap<String, String> params = null;
                    Pair<String, HashMap<String, String>> paramsPair = QuickAppHelper.splitUrlParams(uri);
                    if (paramsPair != null) {
                        uri = TextUtils.isEmpty(paramsPair.first) ? uri : paramsPair.first;
                        params = paramsPair.second != null ? paramsPair.second : null;
                    }
                    Object params0 = data.get("params");
                    if (params0 != null && params0 instanceof JSONObject) {
                        HashMap<String, String> jsonObject = JSON.parseObject(params0.toString(), HashMap.class);
                        if (params == null) {
                            params = jsonObject;
                        } else {
                            params.putAll(jsonObject);
                        }
                    }
                    if (!routeToPage(false, key, uri, params)) {
                        final AppPage thisPage = PageManager.getInstance().getPageByInstanceId(key);
                        if (thisPage != null) {
                            if (pendingUriPages == null) {
                                pendingUriPages = new HashMap<>();
                            }
                            // A later event for the same URI overwrites the earlier entry, so only
                            // the latest source page is replaced.
                            pendingUriPages.put(uri, key);
                        }
                        renderPage(uri, params);
                    }
                }
            }
        }
    }

    @Override
    public void onPageClose() {
        popPage();
    }

    /**
     * Despite its parameter name, fromPage is the target URI. A root route that resolves to a
     * non-home path is rendered directly. A target that is the home page unwinds the stack
     * instead. Returns false when neither applies, leaving the caller to try other routes.
     */
    private boolean navigateTo(String fromPage, Object data) {
        boolean result = false;
        if ("/".equals(fromPage) && appInfo != null) {
            String path = appInfo.resolveRoutePath(fromPage);
            if (!TextUtils.isEmpty(path) && !path.contains(appInfo.getHomePage())) {
                renderPage(path, data);
                return true;
            }
        }
        boolean toHome = "/".equals(fromPage);
        if (!toHome && appInfo != null && !TextUtils.isEmpty(fromPage)) {
            String pageFile = appInfo.resolveRelativePagePath(fromPage);
            // A relative target counts as home when its resolved file equals the home page's
            // resolved file.
            toHome = !TextUtils.isEmpty(pageFile) && pageFile.equals(appInfo.resolveRelativePagePath(appInfo.getHomePage()));
        }
        if (toHome) {
            final List<AppPage> pages = PageManager.getInstance().getPageList(appId);
            if (pages != null) {
                // With a single page, an entry page (type 1) is already home and nothing is done.
                // Any other page is replaced by a freshly rendered home page through
                // pendingUriPages.
                if (1 == pages.size()) {
                    AppPage appPage = pages.get(0);
                    if (1 == appPage.getType()) {
                        result = true;
                    } else {
                        if (pendingUriPages == null) {
                            pendingUriPages = new HashMap<>();
                        }
                        pendingUriPages.put(appInfo.getHomePage(), appPage.getSdkInstance().getInstanceId());
                        renderPage(appInfo.getHomePage(), data);
                        result = true;
                    }
                } else if (1 <= pages.size()) {
                    final View topView = pages.get(pages.size() - 1).getView();
                    View rootView = pages.get(0).getView();
                    while (true) {
                        // Trace for the stack [A,B,C,D] with D on top: C is removed, giving
                        // [A,B,D]. Then B is removed, giving [A,D]. Then A is the root, D's exit
                        // animation starts, and when it ends D is removed and A is shown.
                        final AppPage child = pages.get(pages.size() - 2);
                        final View child0 = child.getView();
                        if (child0 == rootView) {
                            if (rootView.getParent() == null) {
                                // The root view is re-inserted at index 0, behind the top view, so
                                // it is visible as the top slides out.
                                rootLayout.addView(rootView, 0);
                            }
                            AnimationHelper.startExitAnimation(this, topView, new Animation.AnimationListener() {
                                @Override
                                public void onAnimationStart(Animation animation) {
                                }

                                @Override
                                public void onAnimationEnd(Animation animation) {
                                    // If any captured reference is null when the animation ends,
                                    // the cleanup is skipped.
                                    if (rootLayout == null || topView == null || pages == null) return;
                                    if (topView.getParent() != null) {
                                        ((ViewGroup) (topView.getParent())).removeView(topView);
                                    }
                                    for (AppPage item : pages) {
                                        if (topView == item.getView()) {
                                            pages.remove(item);
                                            item.onHide();
                                            item.destroy();
                                            break;
                                        }
                                    }
                                    if (pages != null && 1 <= pages.size()) {
                                        AppPage fakePage = pages.get(pages.size() - 1);
                                        if (fakePage != null) {
                                            fakePage.onShow();
                                        }
                                    }
                                }

                                @Override
                                public void onAnimationRepeat(Animation animation) {
                                }
                            }, rootView, null);
                            result = true;
                            break;
                        } else {
                            boolean canFinish = false;
                            // An intermediate page is detached from its parent view and then
                            // dropped from the stack, hidden and destroyed without animation.
                            if (topView != child0) {
                                canFinish = true;
                                if (child0 != null && child0.getParent() != null) {
                                    ((ViewGroup) (child0.getParent())).removeView(child0);
                                }
                            }
                            if (canFinish) {
                                pages.remove(child);
                                child.onHide();
                                child.destroy();
                            }
                        }
                    }
                }
            }
        }
        return result;
    }

    /**
     * Only http and https URIs are considered. The manifest maps the web URL to a local page path,
     * which is opened as a new page. Parse errors are printed and give false.
     */
    private boolean openHttpLink(String fromPage, String uri) {
        if (!TextUtils.isEmpty(uri)) {
            try {
                Uri target = Uri.parse(uri);
                String scheme = target.getScheme();
                if ("http".equals(scheme) || "https".equals(scheme)) {
                    String path = appInfo.matchViewUrl(uri);
                    if (!TextUtils.isEmpty(path)) {
                        openPage(path);
                        return true;
                    }
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
        return false;
    }

    /**
     * Forwards the back press to the top page's own handler. Whenever that page has a Weex
     * instance it returns true, leaving the decision to the page, so popPage is reached only when
     * there is no top page or it lacks an instance.
     */
    private boolean closeCurrentPage() {
        boolean needCloseApp = false;
        AppPage thisPage = PageManager.getInstance().getTopPage(appId);
        if (thisPage != null && thisPage.getSdkInstance() != null) {
            thisPage.dispatchBackPressed();
            needCloseApp = true;
        }
        return needCloseApp;
    }

    /**
     * Pops the top page with an exit animation, or finishes the activity when one page or none
     * remains. A top page that can go back in its own history navigates back instead of being
     * popped.
     */
    private void popPage() {
        final List<AppPage> pages = PageManager.getInstance().getPageList(appId);
        if (pages != null && 1 < pages.size()) {
            final AppPage page = pages.get(pages.size() - 1);
            if (page.canGoBack()) {
                page.goBack();
            } else {
                final AppPage child = pages.get(pages.size() - 2);
                final View topView = page.getView();
                final View child0 = child.getView();
                try {
                    // A Runnable stored in the top view's tag is cancelled and cleared before the
                    // view goes away. Errors there are ignored.
                    Object value = topView.getTag(R.id.tv_volume);
                    if (value != null && value instanceof Runnable) {
                        topView.setTag(R.id.tv_volume, null);
                        topView.removeCallbacks((Runnable) value);
                    }
                } catch (Exception e) {

                }
                // The page leaves the list immediately, so the stack already reflects the new top
                // during the animation. The view is removed and the page destroyed only when the
                // animation ends.
                pages.remove(page);
                // The underlying view is re-attached at index 0 if it was detached, so it sits
                // behind the outgoing one.
                if (child0.getParent() == null) {
                    rootLayout.addView(child0, 0);
                }
                AnimationHelper.startExitAnimation(this, topView, new Animation.AnimationListener() {
                    @Override
                    public void onAnimationStart(Animation animation) {
                    }

                    @Override
                    public void onAnimationEnd(Animation animation) {
                        try {
                            if (topView.getParent() != null) {
                                ((ViewGroup) (topView.getParent())).removeView(topView);
                            }
                        } catch (Exception e) {

                        }
                        page.onHide();
                        page.destroy();
                        child.onShow();
                    }

                    @Override
                    public void onAnimationRepeat(Animation animation) {
                    }
                }, child0, null);
            }
        } else {
            finish();
        }
    }

    /**
     * Handles a web URL sent from the page with instance id key. That page is hidden and a web
     * view page is pushed over it using its own page config. Nothing is pushed unless both the
     * config and the page's view exist.
     */
    @Override
    public void invoke(String key, HashMap<String, Object> data) {
        if (!TextUtils.isEmpty(key) && data != null && !data.isEmpty() && data.containsKey("url")) {
            Object value = data.get("url");
            if (value instanceof String) {
                String url = (String) value;
                if (QuickAppHelper.isWebUrl(url)) {
                    AppPage thisPage = PageManager.getInstance().getPageByInstanceId(key);
                    if (thisPage != null) {
                        thisPage.onHide();
                        PageConfig pagePermission = appInfo.findPageConfig(thisPage.getPageKey());
                        View view = thisPage.getView();
                        if (pagePermission != null && view != null) {
                            pushPage(url, pagePermission, view);
                        }
                    }
                }
            }
        }
    }

    /**
     * Resolves the URL against the app's file locator and pushes a web view page of type 3. The
     * page is added to PageManager and rootLayout directly, because no Weex render callback exists
     * for it, and is then animated in over prevView.
     */
    private void pushPage(String url, PageConfig pagePermission, final View prevView) {
        String packageRoot = QuickAppHelper.resolveHtmlUrl(this, appInfo.getState(), url);
        // findPage returns null in this class, so unless a subclass overrides it a new ViewPage is
        // created every time.
        AppPage appPage = findPage(packageRoot);
        if (appPage == null) {
            appPage = new ViewPage(this, packageRoot);
        }
        appPage.setPageConfig(pagePermission);
        appPage.setType(3);
        appPage.setPushed(true);
        appPage.setViewPageListener((ViewPage.ViewPageListener) this);
        appPage.setBackListener((ToolbarLayout.BackListener) this);
        appPage.setActivity((Activity) this);
        appPage.setNetworkAvailable(isNetworkAvailable);
        appPage.onShow();
        PageManager.getInstance().addPage(appId, appPage);
        rootLayout.addView(appPage.getView());
        AnimationHelper.startEnterAnimation(this, prevView, appPage.getView(), null);
    }

    /**
     * Called by web view pages. It hops to the main thread first. Links that are not http or https
     * are opened as app pages through onOpenUrl with an empty key, and http and https links are
     * not handled here.
     */
    @Override
    public void openLink(final String uri) {
        if (!TextUtils.isEmpty(uri)) {
            if (Looper.getMainLooper() != Looper.myLooper()) {
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        openLink(uri);
                    }
                });
            } else {
                Uri target = Uri.parse(uri);
                String scheme = target.getScheme();
                if (!"http".equals(scheme) && !"https".equals(scheme)) {
                    HashMap<String, Object> data = new HashMap<>();
                    data.put("uri", uri);
                    onOpenUrl("", data);
                }
            }
        }
    }

    /**
     * The toolbar back button follows the same three-level chain as the system back key.
     */
    @Override
    public void onBack() {
        if (!PageManager.getInstance().dispatchBack(appId) && !closeCurrentPage()) {
            popPage();
        }
    }

    /**
     * Sends a menuPress global event to the top page's Weex instance, but only while that instance
     * is alive.
     */
    @Override
    public void onMenu() {
        AppPage page = PageManager.getInstance().getTopPage(appId);
        if (page != null && page.getSdkInstance() != null && !page.getSdkInstance().isDestroy()) {
            page.getSdkInstance().fireGlobalEventCallback("menuPress", new HashMap<String, Object>());
        }
    }

    @Override
    public void onSDKEngineInitialize() {

    }

    @Override
    public void onJsFrameworkStart() {

    }

    /**
     * The callback is moved to the UI thread. jsReady prevents a second load when onCreate already
     * loaded the app because the framework was initialised.
     */
    @Override
    public void onJsFrameworkReady() {
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                if (!jsReady) {
                    jsReady = true;
                    loadApp();
                }
            }
        });
    }

    @Override
    public void onFirstView() {

    }

    @Override
    public void onFirstScreen() {

    }

    @Override
    public void onHttpStart() {

    }

    @Override
    public void onHeadersReceived() {

    }

    @Override
    public void onHttpFinish() {

    }

    @Override
    public void onException(String key, String errorCode, String errorMsg) {

    }

    /**
     * Returns true when Weex remote debugging is switched on, and in that case sets the
     * WXEnvironment debug fields and reloads the engine. Intent extras take precedence, but only
     * when both extras exist, the flag is true and the URL is non-empty. Otherwise the
     * "weexConfig" preferences decide, and they always overwrite sDebugServerConnectable.
     */
    private boolean isDebugConnectable(Intent intent) {
        boolean connectable = true;
        if (intent != null
                && intent.hasExtra("sDebugServerConnectable")
                && intent.hasExtra("sRemoteDebugProxyUrl")) {
            boolean debugServerConnectable = intent.getBooleanExtra("sDebugServerConnectable", false);
            String remoteDebugProxyUrl = intent.getStringExtra("sRemoteDebugProxyUrl");
            if (debugServerConnectable && !TextUtils.isEmpty(remoteDebugProxyUrl)) {
                WXEnvironment.sDebugServerConnectable = debugServerConnectable;
                WXEnvironment.sRemoteDebugProxyUrl = remoteDebugProxyUrl;
                WXSDKEngine.reload();
                return connectable;
            }
        }
        SharedPreferences preferences = new SharedPreferencesWrapper(this, "weexConfig");
        // An intent whose debug flag is false, or whose URL is empty, falls through to the stored
        // preference.
        WXEnvironment.sDebugServerConnectable = preferences.getBoolean("sDebugServerConnectable", false);
        if (WXEnvironment.sDebugServerConnectable) {
            WXEnvironment.sRemoteDebugProxyUrl = preferences.getString("sRemoteDebugProxyUrl", "");
            WXSDKEngine.reload();
        } else {
            connectable = false;
        }
        return connectable;
    }

    /**
     * Reads an intent URI that was saved to disk under this class name. If both intents carry an
     * app id and the saved one is non-empty and different, the saved intent becomes this
     * activity's intent. For example, current "a" with saved "b" switches to "b", while saved "a"
     * changes nothing. The saved file is always deleted, so a restore happens at most once.
     */
    private void restoreIntent() {
        Object value = FileUtil.readData4Disk(this, getClass().getName());
        if (value != null && value instanceof String) {
            Intent originIntent = getIntent();
            Intent savedIntent = null;
            try {
                savedIntent = Intent.parseUri((String) value, 0);
            } catch (URISyntaxException e) {
                e.printStackTrace();
            }
            if (savedIntent != null && savedIntent.hasExtra("appid") && originIntent.hasExtra("appid")) {
                String thisAppId = originIntent.getStringExtra("appid");
                String savedAppId = savedIntent.getStringExtra("appid");
                if (!TextUtils.isEmpty(savedAppId) && !savedAppId.equals(thisAppId)) {
                    setIntent(savedIntent);
                }
            }
        }
        FileUtil.deleteFile(this, getClass().getName());
    }

    private void registerBroadcastReceiver() {
        IntentFilter intentFilter = new IntentFilter("QUICK_APP_SERVER_SEND_BROAD_CAST");
        intentFilter.addAction("DEBUG_INSTANCE_REFRESH");
        intentFilter.addAction("js_framework_reload");
        registerReceiver(broadcastReceiver, intentFilter);
    }

    private void unregisterBroadcastReceiver() {
        // Exceptions from unregisterReceiver, such as when the receiver was never registered, are
        // printed and otherwise ignored.
        try {
            unregisterReceiver(broadcastReceiver);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Always returns false here, so the minimum platform version never blocks rendering or
     * installation in this class.
     */
    private boolean shouldIntercept(int minPlatformVersion) {
        return false;
    }

    /**
     * The dialog is built once with the first message, and later calls only show it again if it is
     * hidden. The button, an outside touch and any other dismissal all finish the activity.
     */
    private void showErrorDialog(String msg) {
        if (errorDialog == null) {
            AlertDialog.Builder builder = new AlertDialog.Builder(this);
            builder.setTitle("提示");
            builder.setMessage(msg);
            builder.setPositiveButton("确定", new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    finish();
                }
            });
            errorDialog = builder.create();
            errorDialog.setCanceledOnTouchOutside(true);
            errorDialog.setOnDismissListener(new DialogInterface.OnDismissListener() {
                @Override
                public void onDismiss(DialogInterface dialog) {
                    finish();
                }
            });
        }
        if (errorDialog != null && !errorDialog.isShowing()) {
            errorDialog.show();
        }
    }

    /**
     * Binds only while no server interface is held. The class object travels as the APP_CLASS
     * extra, and BIND_AUTO_CREATE starts the service if needed.
     */
    private void bindMultiProcessService() {
        if (multiProcessServer == null) {
            Intent intent = new Intent(this, MultiProcessService.class);
            intent.putExtra("APP_CLASS", getClass());
            bindService(intent, serviceConnection, Context.BIND_AUTO_CREATE);
        }
    }

    private void unbindMultiProcessService() {
        // serviceConnection is assigned at construction and never reassigned, so this always
        // unbinds.
        if (serviceConnection != null) {
            unbindService(serviceConnection);
        }
    }

    /**
     * Sends a request with FLAG 10005. The server's synchronous reply is handled like a pushed
     * bundle, so a reply carrying FLAG 2001 finishes this activity.
     */
    private void sendAppIds(String[] appIds) {
        Bundle bundle = new Bundle();
        bundle.putInt("FLAG", 10005);
        bundle.putStringArray("APP_IDS", appIds);
        bundle.putSerializable("APP_CLASS", getClass());
        handleServerData(sendBundleToServer(bundle));
    }

    public void sendAppLaunch(String appid) {
        Bundle bundle = new Bundle();
        bundle.putInt("FLAG", 1010);
        bundle.putString("appid", appid);
        sendBundleToServer(bundle);
    }

    /**
     * Returns null when no live server binder exists or the call throws. handleServerData treats
     * null as nothing to do.
     */
    private Bundle sendBundleToServer(Bundle bundle) {
        if (multiProcessServer != null && multiProcessServer.asBinder().isBinderAlive()) {
            try {
                return multiProcessServer.onClientSendData2Server(bundle, clientCallback);
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
        return null;
    }

    /**
     * Returns 1 when the bundle triggers finishWithResult and 0 otherwise. A null or empty bundle
     * gives 0, and a missing FLAG reads as 0 and matches no case.
     */
    private int handleServerData(Bundle bundle) {
        int result = 0;
        if (bundle == null || bundle.isEmpty()) {
            return result;
        }
        switch (bundle.getInt("FLAG")) {
            case 2001:
                result = finishWithResult(true);
                break;
        }
        return result;
    }

    private int finishWithResult(boolean result) {
        // The appid extra is stripped from the current intent before finishing. The return value
        // mirrors the argument as 1 or 0.
        getIntent().removeExtra("appid");
        finish();
        return result ? 1 : 0;
    }

    /**
     * Global events are fired only at an instance that exists and is not destroyed, so the same
     * guard applies to AppDestroy below.
     */
    private void fireAppCreate(WXSDKInstance instance) {
        if (instance != null && !instance.isDestroy()) {
            instance.fireGlobalEventCallback("AppCreate", new HashMap<String, Object>());
        }
    }

    private void fireAppDestroy(WXSDKInstance instance) {
        if (instance != null && !instance.isDestroy()) {
            instance.fireGlobalEventCallback("AppDestroy", new HashMap<String, Object>());
        }
    }

    /**
     * Returns null in this class. pushPage then always creates a new ViewPage unless this is
     * overridden.
     */
    public AppPage findPage(String path) {
        return null;
    }

    @Override
    public IWebView getWebView() {
        return null;
    }

    /**
     * Only AppDetailResponse results are acted on here. Other results are ignored.
     */
    @Override
    public void onSuccess(BaseResult result) {
        if (result instanceof AppDetailResponse) {
            handleUpdateEvent((AppDetailResponse) result);
        }
    }

    /**
     * A failed detail request removes the splash and shows an error dialog, whose dismissal
     * finishes the activity.
     */
    @Override
    public void onFailure(BaseResult result) {
        if (result instanceof AppDetailResponse) {
            hideSplash();
            showErrorDialog("网络异常，请稍后重试！");
        }
    }

    /**
     * Continues the path for apps that are not installed. It broadcasts the app's category data,
     * puts the name and icon on the splash, then installs the package and renders it. The icon URL
     * and package URL fall back to URLs built from the app id, plus the device id for the package.
     */
    private void handleUpdateEvent(AppDetailResponse appDetail) {
        if (appDetail == null) return;
        AppDetailResponse.AppInfo app = appDetail.getApp();
        if (app == null) return;
        QuickAppManager.getInstance().sendCategoryBroadcast(app.getPackageName(), app.getName(), app.getCategory(), app.getCategoryId(), app.getSummary());
        setSplashName(app.getName());
        String iconUrl = app.getIcon();
        if (TextUtils.isEmpty(iconUrl)) {
            iconUrl = QuickAppHelper.buildIconUrl(this, appId);
        }
        ImageLoader.getInstance().loadImage(iconUrl, new ImageLoadingListener() {
            @Override
            public void onLoadingStarted(String imageUri, View view) {

            }

            @Override
            public void onLoadingFailed(String imageUri, View view, FailReason failReason) {

            }

            @Override
            public void onLoadingComplete(String imageUri, View view, Bitmap loadedImage) {
                // setSplashImage moves itself to the main thread, so the loader may call back on
                // any thread.
                setSplashImage(loadedImage);
            }

            @Override
            public void onLoadingCancelled(String imageUri, View view) {

            }
        });
        if (!shouldIntercept(app.getMinPlatformVersion())) {
            String packageUrl = app.getUrl();
            if (TextUtils.isEmpty(packageUrl)) {
                packageUrl = QuickAppHelper.buildPackageUrl(this, appId, DeviceUtils.getDeviceId(this));
            }
            QuickAppManager.getInstance().install(packageUrl, new QuickAppManager.ResultListener() {
                @Override
                public void onSuccess(AppManifest manifest) {
                    if (manifest != null) {
                        // The startup report runs on the task executor. A shortcut is created only
                        // when the launching intent set __create_short_cut__.
                        TaskExecutor.getInstance().execute(new StartupReporter(QuickAppBaseActivity.this, manifest.getPackageName(), manifest.getVersionCode(), DeviceUtils.getDeviceId(QuickAppBaseActivity.this)));
                        if (getIntent().getBooleanExtra("__create_short_cut__", false)) {
                            ShortcutHelper.createShortcutWithIcon(QuickAppBaseActivity.this, manifest.getAppName(), manifest.getPackageName());
                        }
                        renderApp(manifest);
                    }
                }

                // Any other error code removes the splash. The existing note explains why the 成功
                // code is not treated as a failure.
                @Override
                public void onError(int code, String msg) {
                    // 开始安装时以成功状态回调
                    if (QAppStatus.StatusCode.成功.ordinal() != code) {
                        hideSplash();
                    }
                }
            });
        }
    }

    /**
     * Returns the cached manifest map, building it from appInfo on first use. Returns null when
     * there is no manifest or toMap gives an empty map. An empty map is not cached, so the next
     * call tries again.
     */
    private HashMap<String, Object> getAppInfoMap() {
        HashMap<String, Object> map = null;
        if (appInfoMap != null && !appInfoMap.isEmpty()) {
            map = appInfoMap;
        } else {
            if (appInfo != null) {
                appInfoMap = appInfo.toMap();
                if (appInfoMap != null && !appInfoMap.isEmpty()) {
                    map = appInfoMap;
                }
            }
        }
        return map;
    }
}
