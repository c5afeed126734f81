package com.android.launcher3;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Rect;
import android.os.Bundle;
import android.os.Handler;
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
import extend.launch.WebViewEngineUpdater;
import extend.launch.SwipePanelController;
import extend.launcher.StreamAppHistoryTask;
import extend.launcher.WebViewUpdateTask;
import extend.net.bean.WebViewEngineUpdateResponse;
import extend.ui.AboutSettingPanel;
import extend.ui.FavoritePanel;
import extend.ui.HistoryPanel;
import extend.ui.QRCodeScanActivity;

import io.dcloud.appstream.StreamAppMainActivity;
import io.dcloud.appstream.StreamAppManager;
import io.dcloud.appstream.StreamAppUtils;
import io.dcloud.appstream.StreamApp_Updataer;
import io.dcloud.common.constant.DataInterface;
import io.dcloud.common.util.DialogUtil;
import io.dcloud.common.util.ThreadPool;
import io.dcloud.qapp.cache.AppManager;
import io.dcloud.streamapps.R;

import java.util.ArrayList;
import java.util.List;

/**
 * The home screen: its workspace pages hold the favourites and the history panels. Apps opened
 * from here are recorded in the history; pages the browser adds to the favourites are stored.
 */
public class Launcher extends StreamAppMainActivity {
    private static final String QUICK_APP = "__QUICK_APP__";
    /** Set when an app is opened from the history list. */
    public static boolean isMyListRuning = false;

    private Workspace workspace;
    private FavoritePanel favoritePanel;
    private HistoryPanel historyPanel;
    private final ArrayList<Runnable> resumeCallbacks = new ArrayList<Runnable>();

    /** A page the browser adds to the favourites (Name, Data: its URL, Type 3). */
    private final BroadcastReceiver favoriteReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            final AIStreamNodeBean item = new AIStreamNodeBean();
            item.setName(intent.getStringExtra("Name"));
            item.setDescription(intent.getStringExtra("Data"));
            item.setType(intent.getIntExtra("Type", 3));
            item.setCanDelete(true);
            if (TextUtils.isEmpty(item.getDescription())) {
                return;
            }
            CacheManager.getHandler().post(new Runnable() {
                @Override
                public void run() {
                    FavoriteDao favorites = CacheManager.getInstance().getDao().getFavoriteDao();
                    favorites.deleteByUrl(item.getDescription());
                    favorites.insert(item);
                }
            });
            favoritePanel.addFavorite(item);
        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.launcher);
        workspace = (Workspace) findViewById(R.id.workspace);
        favoritePanel = new FavoritePanel(this);
        historyPanel = new HistoryPanel(this);
        workspace.addPage(favoritePanel.getView());
        workspace.addPage(historyPanel.getRootView());
        registerReceiver(favoriteReceiver, new IntentFilter("SIDE_BAR_FAVORITE_BROAD_CAST"));
        // the store review decides whether favourites open as apps or in the browser
        AuditManager.getInstance(this).checkAsync();
        startSettings();
        initSwipePanels(savedInstanceState);
    }

    @Override
    protected void onResume() {
        super.onResume();
        ArrayList<Runnable> callbacks = new ArrayList<Runnable>(resumeCallbacks);
        resumeCallbacks.clear();
        for (Runnable callback : callbacks) {
            callback.run();
        }
    }

    @Override
    protected void onDestroy() {
        unregisterReceiver(favoriteReceiver);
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
        if (appId.startsWith(QUICK_APP)) {
            Intent intent = new Intent();
            intent.putExtra("appid", appId.substring(QUICK_APP.length()));
            intent.putExtra("__source_pn__", getPackageName());
            AppManager.getInstance(this).startApp(this, intent);
        } else {
            StreamAppManager.getInstance().startApplicationUnStoreup(appId);
        }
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
        LauncherModel.getWorkerHandler().post(new Runnable() {
            @Override
            public void run() {
                new StreamAppHistoryTask(Launcher.this, appId, 3).run();
                List<AppInfo> history = StreamAppHistoryTask.readHistoryList(Launcher.this);
                for (int i = 0; history != null && i < history.size(); i++) {
                    final AppInfo appInfo = history.get(i);
                    if (appId.equals(appInfo.getName())) {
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

    // --- the settings panel and the updates it offers ---
    private AboutSettingPanel settingPanel;
    /** The WebView engine version the service offers, and the one on the device. */
    public String mNewWebViewEngineVersionName;
    public String mCurrentWebViewEngineVersionName;
    private String mNewWebViewEngineUrl;
    private final ArrayList<BroadcastReceiver> webViewEngineReceivers = new ArrayList<BroadcastReceiver>();

    /** The offered engine, from WebViewUpdateTask (what 1). */
    private final Handler webViewUpdateHandler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            WebViewEngineUpdateResponse response = (WebViewEngineUpdateResponse) msg.obj;
            if (msg.what == 1 && response.getRet() == 1 && settingPanel != null) {
                mNewWebViewEngineVersionName = response.getVersion();
                mNewWebViewEngineUrl = response.getUrl();
                settingPanel.setWebViewVersionTip(mNewWebViewEngineVersionName);
            }
        }
    };

    /** The settings page; the launcher's update (a download finished while away is installed) and the engine's check. */
    private void startSettings() {
        settingPanel = new AboutSettingPanel(this, new AboutSettingPanel.ClearDataListener() {
            @Override
            public void onClearData() {
                historyPanel.clearHistory();
            }
        });
        workspace.addPage(settingPanel.getView());
        new StreamApp_Updataer(this).installDownloadedUpdate();
        mCurrentWebViewEngineVersionName = WebViewEngineUpdater.getWebViewVersion(this);
        keepReceiver(WebViewEngineUpdater.checkWebViewEngineDownload(this));
        ThreadPool.self().addThreadTask(new WebViewUpdateTask(this, mCurrentWebViewEngineVersionName, webViewUpdateHandler));
    }

    private void stopSettings() {
        settingPanel.destroy();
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
        String newVersionName = getSharedPreferences("settingConfig", 0).getString("newVersionName", "");
        return !TextUtils.isEmpty(newVersionName) && !newVersionName.equals(StreamAppUtils.getAppVersionName(this)) ? 1 : 0;
    }

    @Override
    public void streamBaseNeedUpdate(String version, int versionCode) {
        getSharedPreferences("settingConfig", 0).edit().putString("newVersionName", version).commit();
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
                        keepReceiver(WebViewEngineUpdater.installOrDownloadWebViewEngine(Launcher.this,
                                mNewWebViewEngineVersionName, mNewWebViewEngineUrl));
                    }
                }).show();
    }

    // ---- swipe panels and the scanner (extend.launch.SwipePanelController, extend.ui.QRCodeScanActivity) ----
    private static final String QR_CODE_TIPS_DONE = "qrCodeTipsDone";
    private View qrCodeScanLayout;
    private View browserLayout;
    private SwipePanelController swipePanelController;
    private final DragController dragController = new DragController();
    private PopupWindow qrCodeTipsPopupWindow;

    /** The scanner and browser panels over the pages, and the swipes that pull them in. */
    private void initSwipePanels(Bundle savedInstanceState) {
        DragLayer dragLayer = (DragLayer) workspace.getParent();
        getLayoutInflater().inflate(R.layout.launcher_swipe_panels, dragLayer);
        qrCodeScanLayout = dragLayer.findViewById(R.id.qrCodeScanLayout);
        browserLayout = dragLayer.findViewById(R.id.browserLayout);
        swipePanelController = new SwipePanelController(this);
        dragLayer.setSwipePanelController(swipePanelController);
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
        openQrCodeScanFromShortcut(intent);
    }

    /** The scanner's desktop shortcut starts the home screen with its flag. */
    private void openQrCodeScanFromShortcut(Intent intent) {
        if (intent.getIntExtra(QRCodeScanActivity.QR_CODE_SCAN_SHORT_CUT_FLAG, 0) == 1) {
            startActivity(new Intent(this, QRCodeScanActivity.class));
        }
    }

    /** The page a panel opened covers the home screen: the panel is put away for the return. */
    @Override
    protected void onStop() {
        super.onStop();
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
        if (isFinishing() || getPreferences(MODE_PRIVATE).getBoolean(QR_CODE_TIPS_DONE, false)) {
            return;
        }
        if (qrCodeTipsPopupWindow == null) {
            TextView tip = new TextView(this);
            tip.setText(R.string.launcher_qr_code_tips);
            tip.setTextColor(0xFFFFFFFF);
            tip.setBackgroundColor(0xCC000000);
            int padding = Utilities.pxFromDp(8, getResources().getDisplayMetrics());
            tip.setPadding(padding, padding, padding, padding);
            qrCodeTipsPopupWindow = new PopupWindow(tip, ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        }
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
        getPreferences(MODE_PRIVATE).edit().putBoolean(QR_CODE_TIPS_DONE, true).apply();
    }
}
