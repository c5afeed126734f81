package com.android.launcher3;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.text.TextUtils;

import extend.assist.AuditManager;
import extend.assist.CacheManager;
import extend.bean.AIStreamNodeBean;
import extend.bean.AppInfo;
import extend.db.FavoriteDao;
import extend.launcher.StreamAppHistoryTask;
import extend.ui.FavoritePanel;
import extend.ui.HistoryPanel;

import io.dcloud.appstream.StreamAppMainActivity;
import io.dcloud.appstream.StreamAppManager;
import io.dcloud.appstream.StreamAppUtils;
import io.dcloud.common.constant.DataInterface;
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
}
