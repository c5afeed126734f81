/*
 * Builds the home screen from workspace pages added in a fixed order (favourites, history, apps
 * page, settings), with swipe panels layered over them. Work that touches storage or the network
 * is posted to LauncherModel's worker handler, CacheManager's handler or the thread pool. Its
 * results come back through AppsHandler and webViewUpdateHandler on the main thread, where the
 * apps, history and settings panels are changed. Opening an app goes through a start method that
 * also records it in history. A recorded app that is not on the apps page gets its category looked
 * up so it can be added there. Receivers and panels created in onCreate are released in onDestroy.
 */
package com.android.launcher3;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Rect;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.PopupWindow;
import android.widget.TextView;

import extend.assist.AuditManager;
import extend.assist.CacheManager;
import extend.bean.AIStreamNodeBean;
import extend.bean.AppInfo;
import extend.db.FavoriteDao;
import extend.launch.SwipePanelController;
import extend.launch.WebViewEngineUpdater;
import extend.launcher.AppCategoryRequestRunnable;
import extend.launcher.AppListLoadRunnable;
import extend.launcher.CheckStreamAppExistRunnable;
import extend.launcher.LauncherDataRequestRunnable;
import extend.launcher.PresetUpdateRunnable;
import extend.launcher.StreamAppHistoryTask;
import extend.launcher.WebViewUpdateTask;
import extend.net.bean.StreamAppLayout;
import extend.net.bean.WebViewEngineUpdateResponse;
import extend.ui.AboutSettingPanel;
import extend.ui.AppListActivity;
import extend.ui.FavoritePanel;
import extend.ui.HistoryPanel;
import extend.ui.QRCodeScanActivity;

import io.dcloud.appstream.StreamAppInfo;
import io.dcloud.appstream.StreamAppMainActivity;
import io.dcloud.appstream.StreamAppManager;
import io.dcloud.appstream.StreamAppUtils;
import io.dcloud.appstream.StreamApp_Updataer;
import io.dcloud.common.constant.DataInterface;
import io.dcloud.common.util.DialogUtil;
import io.dcloud.common.util.ThreadPool;
import io.dcloud.qapp.cache.AppManager;
import io.dcloud.streamapps.R;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.Collection;
import java.util.List;
import java.util.Set;
import java.util.concurrent.CopyOnWriteArraySet;

/**
 * The home screen: its workspace pages hold the favourites and the history panels and the apps page. Apps opened
 * from here are recorded in the history; pages the browser adds to the favourites are stored.
 */
public class Launcher extends StreamAppMainActivity {
    /**
     * Prefix that marks a quick app's id; what follows it is passed to the quick-app container.
     */
    private static final String QUICK_APP = "__QUICK_APP__";
    /** Set when an app is opened from the history list. */
    public static boolean isMyListRuning = false;

    private Workspace workspace;
    private FavoritePanel favoritePanel;
    private HistoryPanel historyPanel;
    /**
     * Each callback runs once, on the next onResume.
     */
    private final ArrayList<Runnable> resumeCallbacks = new ArrayList<Runnable>();

    /** A page the browser adds to the favourites (Name, Data: its URL, Type 3), or an app the web-app container adds (Type 1, Data: its app id). */
    private final BroadcastReceiver favoriteReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            // Type defaults to 3 when the extra is missing, and only type 1 copies Data into the
            // app id.
            final AIStreamNodeBean item = new AIStreamNodeBean();
            item.setName(intent.getStringExtra("Name"));
            item.setDescription(intent.getStringExtra("Data"));
            item.setType(intent.getIntExtra("Type", 3));
            if (item.getType() == 1) {
                item.setAppId(item.getDescription());
            }
            item.setCanDelete(true);
            // An item with no Data is neither stored nor shown.
            if (TextUtils.isEmpty(item.getDescription())) {
                return;
            }
            CacheManager.getHandler().post(new Runnable() {
                @Override
                public void run() {
                    FavoriteDao favorites = CacheManager.getInstance().getDao().getFavoriteDao();
                    // Deleting by URL first means a page added twice keeps a single row, the
                    // newest.
                    favorites.deleteByUrl(item.getDescription());
                    favorites.insert(item);
                }
            });
            // The panel shows the item at once, without waiting for the store on the handler's
            // thread.
            favoritePanel.addFavorite(item);
        }
    };

    /** AppListActivity's result: the apps (StreamAppInfo) added to the folder it was opened from. */
    public static final String FOLDER_ADD_ITEMS = "FOLDER_ADD_ITEMS";
    /** The ids of the apps on the apps page, which the app list leaves out. */
    public static final Set<String> LAUNCHER_ALL_APP_IDS = new CopyOnWriteArraySet<String>();
    private static final int REQUEST_FOLDER_ADD_ITEMS = 3;
    private final LauncherModel model = new LauncherModel();
    /**
     * Posts to the main looper, so background runnables hand their results to the apps page on the
     * main thread.
     */
    private final AppsHandler appsHandler = new AppsHandler(this);
    private AppsPage appsPage;
    /**
     * Decoded once in startAppsPage before AppsPage is made, since addApps gives it to items
     * without an icon.
     */
    private Bitmap defaultAppIcon;
    private final BroadcastReceiver appUpdateReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            // An update broadcast reloads the page from the database.
            loadAppsPage();
        }
    };

    private AboutSettingPanel settingPanel;
    /** The WebView engine version the service offers, and the one on the device. */
    public String mNewWebViewEngineVersionName;
    /**
     * Read from the device in startSettings.
     */
    public String mCurrentWebViewEngineVersionName;
    private String mNewWebViewEngineUrl;
    /**
     * Receivers returned by the engine updater, unregistered in stopSettings.
     */
    private final ArrayList<BroadcastReceiver> webViewEngineReceivers = new ArrayList<BroadcastReceiver>();

    /** The offered engine, from WebViewUpdateTask (what 1). */
    private final Handler webViewUpdateHandler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            // Only what 1 with ret 1 is used, and only while the settings panel exists;
            // settingPanel is null after onDestroy.
            WebViewEngineUpdateResponse response = (WebViewEngineUpdateResponse) msg.obj;
            if (msg.what == 1 && response.getRet() == 1 && settingPanel != null) {
                mNewWebViewEngineVersionName = response.getVersion();
                mNewWebViewEngineUrl = response.getUrl();
                settingPanel.setWebViewVersionTip(mNewWebViewEngineVersionName);
            }
        }
    };

    private static final String QR_CODE_TIPS_DONE = "qrCodeTipsDone";
    private View qrCodeScanLayout;
    private View browserLayout;
    private SwipePanelController swipePanelController;
    private final DragController dragController = new DragController();
    private PopupWindow qrCodeTipsPopupWindow;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.launcher);
        // Pages are added in the order favourites, history, apps, settings, which becomes their
        // order in the workspace.
        workspace = (Workspace) findViewById(R.id.workspace);
        favoritePanel = new FavoritePanel(this);
        historyPanel = new HistoryPanel(this);
        workspace.addPage(favoritePanel.getView());
        workspace.addPage(historyPanel.getRootView());
        registerReceiver(favoriteReceiver, new IntentFilter("SIDE_BAR_FAVORITE_BROAD_CAST"));
        // the store review decides whether favourites open as apps or in the browser: the full app
        // list's loader checks it on the worker
        startAppsPage();
        startSettings();
        // Needs the workspace already inflated, because the swipe panels go into its parent
        // DragLayer.
        initSwipePanels(savedInstanceState);
    }

    @Override
    protected void onResume() {
        super.onResume();
        // The list is copied and cleared before the callbacks run. A callback that adds another
        // one therefore schedules it for the next resume, instead of changing the list during
        // iteration.
        ArrayList<Runnable> callbacks = new ArrayList<Runnable>(resumeCallbacks);
        resumeCallbacks.clear();
        for (Runnable callback : callbacks) {
            callback.run();
        }
        // Each return to the front checks every shortcut on the apps page against the database.
        checkAppsExist();
    }

    @Override
    protected void onDestroy() {
        // appUpdateReceiver was registered in startAppsPage; the engine receivers are released by
        // stopSettings.
        unregisterReceiver(favoriteReceiver);
        unregisterReceiver(appUpdateReceiver);
        releaseSwipePanels();
        favoritePanel.destroy();
        historyPanel.destroy();
        stopSettings();
        super.onDestroy();
    }

    /** Runs callback the next time the home screen comes back to the front. */
    public void addOnResumeCallback(Runnable callback) {
        resumeCallbacks.add(callback);
    }

    public String getIconUrl(String appId) {
        return DataInterface.getIconImageUrl(appId, StreamAppUtils.getIconUrlParam(this));
    }

    /** Opens an app by its id: a quick app in the quick-app container, any other as a stream app. */
    public void startApplicationUnStoreup(String appId) {
        // Example: __QUICK_APP__abc opens in the quick-app container with appid abc and this
        // package as its source. Any other id goes to StreamAppManager whole.
        if (appId.startsWith(QUICK_APP)) {
            Intent intent = new Intent();
            intent.putExtra("appid", appId.substring(QUICK_APP.length()));
            intent.putExtra("__source_pn__", getPackageName());
            AppManager.getInstance(this).startApp(this, intent);
        } else {
            StreamAppManager.getInstance().startApplicationUnStoreup(appId);
        }
        // History is recorded for both kinds, under the full id.
        recordHistory(appId);
    }

    public void startApplicationByRichUrl(String appId, String richUrl) {
        StreamAppManager.getInstance().startApplicationMultiParames(appId, null, richUrl, null, null, -1, null);
        recordHistory(appId);
    }

    public void startApplicationByArguments(String appId, String arguments) {
        StreamAppManager.getInstance().startApplicationMultiParames(appId, null, null, arguments, null, -1, null);
        recordHistory(appId);
    }

    /** Records the app in the history on the worker thread, then puts it first in the history panel. */
    private void recordHistory(final String appId) {
        // Runs on the worker: the task records the app, then the history list is read back and
        // every entry whose name equals appId is handled.
        LauncherModel.getWorkerHandler().post(new Runnable() {
            @Override
            public void run() {
                new StreamAppHistoryTask(Launcher.this, appId, 3).run();
                List<AppInfo> history = StreamAppHistoryTask.readHistoryList(Launcher.this);
                for (int i = 0; history != null && i < history.size(); i++) {
                    final AppInfo appInfo = history.get(i);
                    if (appId.equals(appInfo.getName())) {
                        if (!LAUNCHER_ALL_APP_IDS.contains(appId)) {
                            // Run inline on the worker. Its result reaches appsHandler as what 2,
                            // and AppsPage.addToCategory puts the app on the page.
                            new AppCategoryRequestRunnable(appInfo, appsHandler).run();
                        }
                        // Panel changes go back to the main thread.
                        runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                historyPanel.addHistory(appInfo);
                            }
                        });
                    }
                }
            }
        });
    }

    /** Shows the apps page as launcher.db holds it, then sets the start's work going. */
    private void startAppsPage() {
        // Must be decoded before the page exists, because binding gives items this icon.
        defaultAppIcon = BitmapFactory.decodeResource(getResources(), R.drawable.launcher_app_icon);
        appsPage = new AppsPage(this);
        workspace.addPage(appsPage.getView());
        registerReceiver(appUpdateReceiver, new IntentFilter(getString(R.string.broad_cast_launcher_update_app_action)));
        // The stored layout is requested first, and the worker runs posts in order. The stored
        // layout is therefore handed to the main thread before any list the later runnables send.
        loadAppsPage();
        final Context context = getApplicationContext();
        Handler worker = LauncherModel.getWorkerHandler();
        worker.post(new AppListLoadRunnable(context, defaultAppIcon, appsHandler));
        worker.post(new Runnable() {
            @Override
            public void run() {
                // in restricted mode the page keeps the simple list
                if (AuditManager.getInstance(context).isAudit()) {
                    new LauncherDataRequestRunnable(context, defaultAppIcon, appsHandler).run();
                }
            }
        });
        worker.post(new PresetUpdateRunnable(context));
    }

    /** Shows the apps page as launcher.db holds it. */
    private void loadAppsPage() {
        final Context context = getApplicationContext();
        LauncherModel.getWorkerHandler().post(new Runnable() {
            @Override
            public void run() {
                final StreamAppLayout layout = LauncherModel.loadLayout(context);
                // With no stored layout the page is left as it is.
                if (layout != null) {
                    runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            // stored is true because the layout came from the database, so nothing
                            // is written back.
                            appsPage.bind(layout, true);
                        }
                    });
                }
            }
        });
    }

    Bitmap getDefaultAppIcon() {
        return defaultAppIcon;
    }

    /** Opens the app list of a category for the folder that shows it. */
    void startAppList(String categoryName) {
        // The result returns to onActivityResult under REQUEST_FOLDER_ADD_ITEMS.
        Intent intent = new Intent(this, AppListActivity.class);
        intent.putExtra("categoryName", categoryName);
        startActivityForResult(intent, REQUEST_FOLDER_ADD_ITEMS);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Only result code 3 with data counts, and only while a folder is still open, since the
        // apps go into it.
        if (requestCode == REQUEST_FOLDER_ADD_ITEMS && resultCode == 3 && data != null && appsPage.getOpenFolder() != null) {
            ArrayList<AppInfo> chosen = new ArrayList<AppInfo>();
            // Each StreamAppInfo becomes an AppInfo: appId as name, appName as path, summary as
            // summary.
            for (Object item : (Collection<?>) data.getSerializableExtra(FOLDER_ADD_ITEMS)) {
                StreamAppInfo app = (StreamAppInfo) item;
                AppInfo appInfo = new AppInfo();
                appInfo.setName(app.appId);
                appInfo.setPath(app.appName);
                appInfo.setSummary(app.summary);
                chosen.add(appInfo);
            }
            appsPage.addToOpenFolder(chosen);
        }
    }

    /** Takes off the apps page the shortcuts launcher.db no longer holds. */
    private void checkAppsExist() {
        // One runnable per shortcut, posted from a snapshot of the page; each shortcut that is
        // gone comes back as what 6.
        for (ShortcutInfo item : appsPage.getShortcuts()) {
            LauncherModel.getWorkerHandler().post(new CheckStreamAppExistRunnable(this, model, item, appsHandler));
        }
    }

    /** Results of the apps page's background work. */
    private static class AppsHandler extends Handler {
        /**
         * A weak reference, so queued messages do not keep a destroyed launcher; their results are
         * dropped once it is gone.
         */
        private final WeakReference<Launcher> launcherRef;

        AppsHandler(Launcher launcher) {
            super(Looper.getMainLooper());
            launcherRef = new WeakReference<Launcher>(launcher);
        }

        @Override
        public void handleMessage(Message msg) {
            Launcher launcher = launcherRef.get();
            if (launcher == null) {
                return;
            }
            SharedPreferences init = launcher.getSharedPreferences("init", MODE_PRIVATE);
            switch (msg.what) {
                case 1: // the server's layout
                    StreamAppLayout layout = (StreamAppLayout) msg.obj;
                    launcher.appsPage.bind(layout, false);
                    // The layout's version is stored under launcherDbVersion after binding.
                    init.edit().putString("launcherDbVersion", layout.getVersion()).apply();
                    break;
                case 3: // the full list
                case 5: // restricted mode's list, null once the page holds one
                    // Null means there is nothing to bind, and isInited is left unchanged.
                    if (msg.obj != null) {
                        launcher.appsPage.bind((StreamAppLayout) msg.obj, false);
                        init.edit().putBoolean("isInited", true).apply();
                    }
                    break;
                case 2: // an opened app's category
                    launcher.appsPage.addToCategory((AppInfo) msg.obj);
                    break;
                case 6: // a shortcut launcher.db no longer holds
                    launcher.appsPage.remove((ShortcutInfo) msg.obj);
                    break;
            }
        }
    }

    /** The settings page; the launcher's update (a download finished while away is installed) and the engine's check. */
    private void startSettings() {
        settingPanel = new AboutSettingPanel(this, new AboutSettingPanel.ClearDataListener() {
            @Override
            public void onClearData() {
                historyPanel.clearHistory();
            }
        });
        workspace.addPage(settingPanel.getView());
        // A downloaded launcher update is installed at start.
        new StreamApp_Updataer(this).installDownloadedUpdate();
        mCurrentWebViewEngineVersionName = WebViewEngineUpdater.getWebViewVersion(this);
        // A receiver returned for a pending engine download is kept so stopSettings can unregister
        // it; null is not kept.
        keepReceiver(WebViewEngineUpdater.checkWebViewEngineDownload(this));
        // The check runs on the thread pool and answers on webViewUpdateHandler.
        ThreadPool.self().addThreadTask(new WebViewUpdateTask(this, mCurrentWebViewEngineVersionName, webViewUpdateHandler));
    }

    private void stopSettings() {
        settingPanel.destroy();
        // Set to null so that late handler messages and version callbacks skip the panel.
        settingPanel = null;
        for (BroadcastReceiver receiver : webViewEngineReceivers) {
            unregisterReceiver(receiver);
        }
        webViewEngineReceivers.clear();
    }

    private void keepReceiver(BroadcastReceiver receiver) {
        if (receiver != null) {
            webViewEngineReceivers.add(receiver);
        }
    }

    /** 1 while a newer version of the launcher than this one has been found, else 0. */
    public int needShowSettingTip() {
        String newVersionName = getSharedPreferences("settingConfig", MODE_PRIVATE).getString("newVersionName", "");
        // Any stored name that differs from the running version gives 1. Example: stored X while
        // running Y gives 1, while a stored name equal to the running one, or nothing stored,
        // gives 0.
        return !TextUtils.isEmpty(newVersionName) && !newVersionName.equals(StreamAppUtils.getAppVersionName(this)) ? 1 : 0;
    }

    @Override
    public void streamBaseNeedUpdate(String version, int versionCode) {
        // commit writes synchronously, so needShowSettingTip reads the new name at once.
        getSharedPreferences("settingConfig", MODE_PRIVATE).edit().putString("newVersionName", version).commit();
        if (settingPanel != null) {
            settingPanel.setNewVersionTip(version);
        }
    }

    /** Asks to update the WebView engine; the update button downloads or installs the offered version. */
    public void showWebViewEngineUpdateDialog(String message, String cancel, String update) {
        DialogUtil.initDialogTheme(this).setMessage(message).setNegativeButton(cancel, null)
                .setPositiveButton(update, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        // Uses the version and URL that webViewUpdateHandler stored; the returned
                        // receiver is kept for stopSettings.
                        keepReceiver(WebViewEngineUpdater.installOrDownloadWebViewEngine(Launcher.this,
                                mNewWebViewEngineVersionName, mNewWebViewEngineUrl));
                    }
                }).show();
    }

    /** The scanner and browser panels over the pages, and the swipes that pull them in. */
    private void initSwipePanels(Bundle savedInstanceState) {
        // The workspace's parent must be the DragLayer; the panels are inflated into it, over the
        // pages.
        DragLayer dragLayer = (DragLayer) workspace.getParent();
        getLayoutInflater().inflate(R.layout.launcher_swipe_panels, dragLayer);
        qrCodeScanLayout = dragLayer.findViewById(R.id.qrCodeScanLayout);
        browserLayout = dragLayer.findViewById(R.id.browserLayout);
        swipePanelController = new SwipePanelController(this);
        dragLayer.setSwipePanelController(swipePanelController);
        // Only on a fresh start, so recreating the activity does not open the scanner again.
        if (savedInstanceState == null) {
            openQrCodeScanFromShortcut(getIntent());
        }
    }

    private void releaseSwipePanels() {
        hideQrCodeTipsPopupWindow();
        swipePanelController.release();
    }

    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        // A shortcut tap while the home screen is already running arrives here.
        openQrCodeScanFromShortcut(intent);
    }

    /** The scanner's desktop shortcut starts the home screen with its flag. */
    private void openQrCodeScanFromShortcut(Intent intent) {
        // Any other flag value, or none, opens nothing.
        if (intent.getIntExtra(QRCodeScanActivity.QR_CODE_SCAN_SHORT_CUT_FLAG, 0) == 1) {
            startActivity(new Intent(this, QRCodeScanActivity.class));
        }
    }

    /** The page a panel opened covers the home screen: the panel is put away for the return. */
    @Override
    protected void onStop() {
        super.onStop();
        // Hidden, not removed, so the views stay in place for the swipes.
        qrCodeScanLayout.setVisibility(View.INVISIBLE);
        browserLayout.setVisibility(View.INVISIBLE);
    }

    public Workspace getWorkspace() {
        return workspace;
    }

    public DragController getDragController() {
        return dragController;
    }

    public View getQrCodeScanLayout() {
        return qrCodeScanLayout;
    }

    public View getBrowserLayout() {
        return browserLayout;
    }

    /** The home screen has no voice button whose touches the swipes must leave alone. */
    public Rect getCommonVoiceRect() {
        return null;
    }

    /** After a swipe that fell short: a right swipe opens the scanner; no more once one has. */
    public void showQrCodeTipsPopupWindow() {
        // Nothing is shown while finishing, or once realHideQrCodeTipsPopupWindow has set the
        // flag.
        if (isFinishing() || getPreferences(MODE_PRIVATE).getBoolean(QR_CODE_TIPS_DONE, false)) {
            return;
        }
        // Built once and reused: white text on a translucent black background, with 8 dp of
        // padding converted to pixels.
        if (qrCodeTipsPopupWindow == null) {
            TextView tip = new TextView(this);
            tip.setText(R.string.launcher_qr_code_tips);
            tip.setTextColor(0xFFFFFFFF);
            tip.setBackgroundColor(0xCC000000);
            int padding = Utilities.pxFromDp(8, getResources().getDisplayMetrics());
            tip.setPadding(padding, padding, padding, padding);
            qrCodeTipsPopupWindow = new PopupWindow(tip, ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        }
        // Never shown twice; it sits at the left edge, centred vertically over the workspace.
        if (!qrCodeTipsPopupWindow.isShowing()) {
            qrCodeTipsPopupWindow.showAtLocation(workspace, Gravity.LEFT | Gravity.CENTER_VERTICAL, 0, 0);
        }
    }

    /** While a panel is dragged. */
    public void hideQrCodeTipsPopupWindow() {
        if (qrCodeTipsPopupWindow != null && qrCodeTipsPopupWindow.isShowing()) {
            qrCodeTipsPopupWindow.dismiss();
        }
    }

    /** The scanner panel was pulled all the way: the tip has done its work. */
    public void realHideQrCodeTipsPopupWindow() {
        hideQrCodeTipsPopupWindow();
        // apply stores the flag in the background, in this activity's own preferences.
        getPreferences(MODE_PRIVATE).edit().putBoolean(QR_CODE_TIPS_DONE, true).apply();
    }
}
