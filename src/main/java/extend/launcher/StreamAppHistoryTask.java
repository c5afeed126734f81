/*
 * Runnable that performs one of four file-cache operations on stream-app history, chosen by
 * actionType. 1 saves one app's detail as the latest app in CNISANSSAFSNF.cache and 2 deletes that
 * file. 3 adds an app to the list in CNISANSSAFSF.cache unless an entry with the same name is
 * already there, and 4 removes the first such entry. Caching or adding first stamps the AppInfo
 * with the current time as its id and replaces its database row by name. The static helpers read
 * or delete the two files directly, and the readers return null when a file holds no object of the
 * expected type.
 */
package extend.launcher;

import android.content.Context;
import android.text.TextUtils;

import com.android.launcher3.LauncherUtil;

import extend.assist.CacheManager;
import extend.bean.AppInfo;

import io.dcloud.common.util.FileUtil;

import java.io.File;
import java.util.ArrayList;
import java.util.Iterator;

public class StreamAppHistoryTask implements Runnable {
    /**
     * Any value other than 1 to 4, including the default -1, makes run do nothing.
     */
    private int actionType = -1;
    private Context context;
    private String appId;

    public StreamAppHistoryTask(Context context, String appId, int actionType) {
        // Only the application context is kept, so a task queued from an Activity does not hold on
        // to that Activity.
        this.context = context.getApplicationContext();
        this.appId = appId;
        this.actionType = actionType;
    }

    @Override
    public void run() {
        switch (this.actionType) {
            case 1:
                cacheAppDetail(this.appId);
                return;
            case 2:
                deleteLatestCache(this.context);
                return;
            case 3:
                appendHistory(this.appId);
                return;
            case 4:
                removeHistory(this.appId);
                return;
            default:
                return;
        }
    }

    public void cacheAppDetail(String appId) {
        AppInfo appDetailHistoryInfo;
        // Nothing is written when the id is empty or no detail is found, so the previous
        // latest-app file stays.
        if (!TextUtils.isEmpty(appId) && (appDetailHistoryInfo = LauncherUtil.getAppDetailHistoryInfo(appId)) != null) {
            recordAccess(appDetailHistoryInfo);
            FileUtil.saveData2Disk(this.context, appDetailHistoryInfo, "CNISANSSAFSNF.cache");
        }
    }

    public static void deleteLatestCache(Context context) {
        if (context != null) {
            File file = context.getFileStreamPath("CNISANSSAFSNF.cache");
            // A failed delete is swallowed and the old file simply remains.
            if (file.exists()) {
                try {
                    file.delete();
                } catch (Exception e) {
                }
            }
        }
    }

    public void appendHistory(String appId) {
        if (!TextUtils.isEmpty(appId)) {
            AppInfo appDetailHistoryInfo = LauncherUtil.getAppDetailHistoryInfo(appId);
            if (appDetailHistoryInfo != null) {
                recordAccess(appDetailHistoryInfo);
                Object stored = FileUtil.readData4Disk(this.context, "CNISANSSAFSF.cache");
                // A missing file, or one holding another type, starts a new empty list.
                ArrayList history = stored instanceof ArrayList ? (ArrayList) stored : new ArrayList();
                if (history.isEmpty()) {
                    history.add(appDetailHistoryInfo);
                } else {
                    Iterator it = history.iterator();
                    while (it.hasNext()) {
                        // Entries are matched by comparing appId to AppInfo.getName(); a match
                        // returns before saving, so the file is unchanged even though recordAccess
                        // has already updated the database.
                        if (appId.equals(((AppInfo) it.next()).getName())) {
                            return;
                        }
                    }
                    history.add(appDetailHistoryInfo);
                }
                FileUtil.saveData2Disk(this.context, history, "CNISANSSAFSF.cache");
            }
        }
    }

    public void removeHistory(String appId) {
        if (!TextUtils.isEmpty(appId)) {
            Object stored = FileUtil.readData4Disk(this.context, "CNISANSSAFSF.cache");
            if (stored instanceof ArrayList) {
                ArrayList history = (ArrayList) stored;
                if (!history.isEmpty()) {
                    Iterator it = history.iterator();
                    while (true) {
                        if (!it.hasNext()) {
                            break;
                        }
                        AppInfo appInfo = (AppInfo) it.next();
                        if (appId.equals(appInfo.getName())) {
                            // Breaking right after the remove keeps the iterator from advancing
                            // over the changed list, which for an ArrayList would throw
                            // ConcurrentModificationException; only the first match is removed.
                            history.remove(appInfo);
                            break;
                        }
                    }
                    // The list is written back even when nothing matched.
                    FileUtil.saveData2Disk(this.context, history, "CNISANSSAFSF.cache");
                }
            }
        }
    }

    public static void deleteHistoryCache(Context context) {
        if (context != null) {
            File file = context.getFileStreamPath("CNISANSSAFSF.cache");
            if (file.exists()) {
                try {
                    file.delete();
                } catch (Exception e) {
                }
            }
        }
    }

    public static AppInfo readLatestApp(Context context) {
        Object stored = FileUtil.readData4Disk(context, "CNISANSSAFSNF.cache");
        return stored instanceof AppInfo ? (AppInfo) stored : null;
    }

    public static ArrayList<AppInfo> readHistoryList(Context context) {
        Object stored = FileUtil.readData4Disk(context, "CNISANSSAFSF.cache");
        // Only the list type is checked, not the types of its elements.
        return stored instanceof ArrayList ? (ArrayList) stored : null;
    }

    private void recordAccess(AppInfo appInfo) {
        if (appInfo != null) {
            // The current time in milliseconds goes into the id, so each cache or append gives the
            // app a new id.
            appInfo.setId(System.currentTimeMillis());
            // Deleting by name before inserting keeps one row per app name in the database.
            CacheManager.getInstance().getDao().getAppInfoDao().deleteByName(appInfo.getName());
            CacheManager.getInstance().getDao().getAppInfoDao().insert(appInfo);
        }
    }
}
