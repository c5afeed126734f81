package com.android.launcher3;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.text.TextUtils;

import extend.assist.AuditManager;
import extend.assist.CacheManager;
import extend.bean.AIStreamNodeBean;
import extend.bean.AppInfo;
import extend.db.FavoriteDao;
import extend.launcher.AppCategoryRequestRunnable;
import extend.launcher.AppListLoadRunnable;
import extend.launcher.CheckStreamAppExistRunnable;
import extend.launcher.LauncherDataRequestRunnable;
import extend.launcher.StreamAppHistoryTask;
import extend.net.bean.StreamAppLayout;
import extend.ui.AppListActivity;
import extend.ui.FavoritePanel;
import extend.ui.HistoryPanel;

import io.dcloud.appstream.StreamAppInfo;
import io.dcloud.appstream.StreamAppMainActivity;
import io.dcloud.appstream.StreamAppManager;
import io.dcloud.appstream.StreamAppUtils;
import io.dcloud.common.constant.DataInterface;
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
        // the store review decides whether favourites open as apps or in the browser: the full app
        // list's loader checks it on the worker
        startAppsPage();
    }

    @Override
    protected void onResume() {
        super.onResume();
        ArrayList<Runnable> callbacks = new ArrayList<Runnable>(resumeCallbacks);
        resumeCallbacks.clear();
        for (Runnable callback : callbacks) {
            callback.run();
        }
        checkAppsExist();
    }

    @Override
    protected void onDestroy() {
        unregisterReceiver(favoriteReceiver);
        unregisterReceiver(appUpdateReceiver);
        favoritePanel.destroy();
        historyPanel.destroy();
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
                        if (!LAUNCHER_ALL_APP_IDS.contains(appId)) {
                            new AppCategoryRequestRunnable(appInfo, appsHandler).run();
                        }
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

    // ---- The apps page, the work the start sets going on the model's worker (launcher data, the
    // full app list, categories, missing apps, presets and rules), apps added to a folder, app updates

    /** AppListActivity's result: the apps (StreamAppInfo) added to the folder it was opened from. */
    public static final String FOLDER_ADD_ITEMS = "FOLDER_ADD_ITEMS";
    /** The ids of the apps on the apps page, which the app list leaves out. */
    public static final Set<String> LAUNCHER_ALL_APP_IDS = new CopyOnWriteArraySet<String>();
    private static final int REQUEST_FOLDER_ADD_ITEMS = 3;
    private final LauncherModel model = new LauncherModel();
    private final AppsHandler appsHandler = new AppsHandler(this);
    private AppsPage appsPage;
    private Bitmap defaultAppIcon;
    private final BroadcastReceiver appUpdateReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            loadAppsPage();
        }
    };

    /** Shows the apps page as launcher.db holds it, then sets the start's work going. */
    private void startAppsPage() {
        // made on the main thread, so that a check started there (checkAsync) reports back
        AuditManager.getInstance(this);
        defaultAppIcon = BitmapFactory.decodeResource(getResources(), R.drawable.launcher_app_icon);
        appsPage = new AppsPage(this);
        workspace.addPage(appsPage.getView());
        registerReceiver(appUpdateReceiver, new IntentFilter(getString(R.string.broad_cast_launcher_update_app_action)));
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
    }

    /** Shows the apps page as launcher.db holds it. */
    private void loadAppsPage() {
        final Context context = getApplicationContext();
        LauncherModel.getWorkerHandler().post(new Runnable() {
            @Override
            public void run() {
                final StreamAppLayout layout = LauncherModel.loadLayout(context, defaultAppIcon);
                if (layout != null) {
                    runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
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
        Intent intent = new Intent(this, AppListActivity.class);
        intent.putExtra("categoryName", categoryName);
        startActivityForResult(intent, REQUEST_FOLDER_ADD_ITEMS);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        if (requestCode == REQUEST_FOLDER_ADD_ITEMS && resultCode == 3 && data != null && appsPage.getOpenFolder() != null) {
            ArrayList<AppInfo> chosen = new ArrayList<AppInfo>();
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
        for (ShortcutInfo item : appsPage.getShortcuts()) {
            LauncherModel.getWorkerHandler().post(new CheckStreamAppExistRunnable(this, model, item, appsHandler));
        }
    }

    /** Results of the apps page's background work. */
    private static class AppsHandler extends Handler {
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
                    init.edit().putString("launcherDbVersion", layout.getVersion()).apply();
                    break;
                case 3: // the full list
                case 5: // restricted mode's list, null once the page holds one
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
}
