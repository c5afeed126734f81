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

/**
 * Background job for one record action, chosen by actionType: 1 caches the latest app detail, 2
 * deletes that cache, 3 appends to history, 4 removes from history. Any other value does nothing.
 */
public class StreamAppHistoryTask implements Runnable {
    private int actionType = -1;
    private Context context;
    private String packageName;

    public StreamAppHistoryTask(Context context, String str, int actionType) {
        this.context = context.getApplicationContext();
        this.packageName = str;
        this.actionType = actionType;
    }

    @Override
    public void run() {
        switch (this.actionType) {
            case 1:
                cacheAppDetail(this.packageName);
                return;
            case 2:
                deleteLatestCache(this.context);
                return;
            case 3:
                appendHistory(this.packageName);
                return;
            case 4:
                removeHistory(this.packageName);
                return;
            default:
                return;
        }
    }

    public void cacheAppDetail(String str) {
        AppInfo appDetailHistoryInfo;
        // The "latest" file holds a single AppInfo, overwritten on each call.
        if (!TextUtils.isEmpty(str) && (appDetailHistoryInfo = LauncherUtil.getAppDetailHistoryInfo(str)) != null) {
            recordAccess(appDetailHistoryInfo);
            FileUtil.saveData2Disk(this.context, appDetailHistoryInfo, "CNISANSSAFSNF.cache");
        }
    }

    public static void deleteLatestCache(Context context) {
        if (context != null) {
            File fileStreamPath = context.getFileStreamPath("CNISANSSAFSNF.cache");
            if (fileStreamPath.exists()) {
                try {
                    fileStreamPath.delete();
                } catch (Exception e) {
                }
            }
        }
    }

    public void appendHistory(String str) {
        if (!TextUtils.isEmpty(str)) {
            AppInfo appDetailHistoryInfo = LauncherUtil.getAppDetailHistoryInfo(str);
            if (appDetailHistoryInfo != null) {
                recordAccess(appDetailHistoryInfo);
                Object readData4Disk = FileUtil.readData4Disk(this.context, "CNISANSSAFSF.cache");
                // An unreadable or wrongly typed file is treated as an empty history.
                ArrayList arrayList = readData4Disk instanceof ArrayList ? (ArrayList) readData4Disk : new ArrayList();
                if (arrayList.isEmpty()) {
                    arrayList.add(appDetailHistoryInfo);
                } else {
                    Iterator it = arrayList.iterator();
                    while (it.hasNext()) {
                        // Names already in the history are not added again, and the file is not
                        // rewritten. The database access time is still updated, because
                        // recordAccess ran first.
                        if (str.equals(((AppInfo) it.next()).getName())) {
                            return;
                        }
                    }
                    arrayList.add(appDetailHistoryInfo);
                }
                FileUtil.saveData2Disk(this.context, arrayList, "CNISANSSAFSF.cache");
            }
        }
    }

    public void removeHistory(String str) {
        if (!TextUtils.isEmpty(str)) {
            Object readData4Disk = FileUtil.readData4Disk(this.context, "CNISANSSAFSF.cache");
            if (readData4Disk instanceof ArrayList) {
                ArrayList arrayList = (ArrayList) readData4Disk;
                if (!arrayList.isEmpty()) {
                    Iterator it = arrayList.iterator();
                    while (true) {
                        if (!it.hasNext()) {
                            break;
                        }
                        AppInfo appInfo = (AppInfo) it.next();
                        if (str.equals(appInfo.getName())) {
                            // Only the first match is removed, and the loop stops at once, because
                            // changing the list during iteration would make the iterator throw.
                            arrayList.remove(appInfo);
                            break;
                        }
                    }
                    FileUtil.saveData2Disk(this.context, arrayList, "CNISANSSAFSF.cache");
                }
            }
        }
    }

    public static void deleteHistoryCache(Context context) {
        if (context != null) {
            File fileStreamPath = context.getFileStreamPath("CNISANSSAFSF.cache");
            if (fileStreamPath.exists()) {
                try {
                    fileStreamPath.delete();
                } catch (Exception e) {
                }
            }
        }
    }

    public static AppInfo readLatestApp(Context context) {
        Object readData4Disk = FileUtil.readData4Disk(context, "CNISANSSAFSNF.cache");
        return readData4Disk instanceof AppInfo ? (AppInfo) readData4Disk : null;
    }

    public static ArrayList<AppInfo> readHistoryList(Context context) {
        Object readData4Disk = FileUtil.readData4Disk(context, "CNISANSSAFSF.cache");
        return readData4Disk instanceof ArrayList ? (ArrayList) readData4Disk : null;
    }

    /**
     * The current time is used as the id, and the row is deleted by name before the insert, so the
     * database keeps one row per name stamped with its last access.
     */
    private void recordAccess(AppInfo appInfo) {
        if (appInfo != null) {
            appInfo.setId(System.currentTimeMillis());
            CacheManager.getInstance().getDao().getAppInfoDao().deleteByName(appInfo.getName());
            CacheManager.getInstance().getDao().getAppInfoDao().insert(appInfo);
        }
    }
}
