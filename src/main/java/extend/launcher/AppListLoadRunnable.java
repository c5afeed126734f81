/*
 * Builds the launcher's starting app layout off the main thread and posts it to a handler. run
 * first checks the audit state through AuditManager. If auditing is disabled, it resets the
 * launcher database and posts the full list with what=3. If auditing is enabled and the app is not
 * yet audited, the class registers as the listener or starts a check. onAuditResult then posts
 * either the full list (what=3) or a small asset list (what=5). buildFullAppList merges several
 * sources into one LauncherBackup: the preset asset file, details fetched for the other installed
 * stream apps, the most recently run app and the run history. One map of installed apps passes
 * through its helpers and is changed by each, so their order matters.
 */
package extend.launcher;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Handler;
import android.os.Message;
import android.text.TextUtils;
import android.util.Log;

import com.android.launcher3.FolderInfo;
import com.android.launcher3.LauncherAppState;
import com.android.launcher3.LauncherModel;
import com.android.launcher3.LauncherUtil;
import com.android.launcher3.ShortcutInfo;
import io.dcloud.common.util.IOUtil;

import extend.assist.AuditManager;
import extend.bean.AppInfo;
import extend.bean.LauncherBackup;
import io.dcloud.appstream.StreamAppInfo;
import io.dcloud.appstream.StreamAppManager;
import io.dcloud.common.constant.StringConst;
import io.dcloud.common.util.NetTool;

import java.io.InputStream;
import java.lang.ref.SoftReference;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.Set;

import org.json.JSONArray;
import org.json.JSONObject;

public class AppListLoadRunnable implements AuditManager.AuditListener, Runnable {
    private static String tag = "HandleSpecialLogicRunnable";
    private Context context=null;
    /**
     * Soft reference: if the handler has been cleared, the layout is built but not delivered.
     */
    private SoftReference<Handler> handlerRef=null;
    /**
     * One bitmap is set as the icon of every shortcut this class builds, whatever the source.
     */
    private Bitmap icon;
    public AppListLoadRunnable(Context context, Bitmap icon, Handler handler) {
        this.context=context.getApplicationContext();
        handlerRef=new SoftReference<Handler>(handler);
        this.icon=icon;
    }

    @Override
    public void onAuditResult(boolean isAudit) {
        // true means audited, and the full layout is built exactly as run does when auditing is
        // disabled.
        if(isAudit) {
            // The empty database is created by a task posted to the model's worker thread, so this
            // method does not wait for it before building and sending the list. Nothing is posted
            // if the database file is absent or the worker handler is not yet available.
            if(context.getDatabasePath("launcher.db").exists() && LauncherModel.getWorkerHandler()!=null) {
                LauncherModel.getWorkerHandler().post(new Runnable() {
                    @Override
                    public void run() {
                        LauncherAppState.getLauncherProvider().createEmptyDB();
                    }
                });
            }
            LauncherBackup fullApps=buildFullAppList();
            if(fullApps!=null && handlerRef!=null && handlerRef.get()!=null) {
                Message msg=Message.obtain();
                // The flag is set only after the handler is known to be present. If
                // buildFullAppList returned null, nothing is sent.
                fullApps.setEnabled(true);
                msg.obj=fullApps;
                msg.what=3;
                handlerRef.get().sendMessage(msg);
            }
        } else {
            LauncherBackup fullApps=null;
            // The "isInited" flag in the "init" preferences decides whether the small preset list
            // is offered; once it is true, fullApps stays null.
            SharedPreferences sp=context.getSharedPreferences("init", Context.MODE_PRIVATE);
            boolean isInit=sp.getBoolean("isInited", false);
            if(!isInit) {
                fullApps=loadAppsFromAssets(context, "simpleApps.json", null);
            }
            // Unlike the audited path, this message is sent even when fullApps is null, so the
            // receiver of what=5 must accept a null obj.
            if(handlerRef!=null && handlerRef.get()!=null) {
                Message msg=Message.obtain();
                if(fullApps!=null) fullApps.setEnabled(true);
                msg.obj=fullApps;
                msg.what=5;
                handlerRef.get().sendMessage(msg);
            }
        }
    }

    @Override
    public void run() {
        Log.e(tag, "HandleSpecialLogicRunnable.run()");
        // If auditing is enabled and the app is already audited, none of the branches here runs
        // and no message is sent.
        if(AuditManager.getInstance(context).isAuditEnabled()) {
            if(!AuditManager.getInstance(context).isAudit()) {
                // While a check is in progress, this registers as the listener for that check's
                // result instead of starting a second one.
                if(AuditManager.getInstance(context).isChecking()) {
                    AuditManager.getInstance(context).setListener(this);
                } else {
                    AuditManager.getInstance(context).checkSync(this);
                }
            }
        } else {
            if (context.getDatabasePath("launcher.db").exists() && LauncherModel.getWorkerHandler() != null) {
                LauncherModel.getWorkerHandler().post(new Runnable() {
                    @Override
                    public void run() {
                        LauncherAppState.getLauncherProvider().createEmptyDB();
                    }
                });
            }
            // Same steps as the audited branch of onAuditResult. A null result is not
            // sent.
            LauncherBackup fullApps = buildFullAppList();
            if (fullApps != null && handlerRef != null && handlerRef.get() != null) {
                Message msg = Message.obtain();
                fullApps.setEnabled(true);
                msg.obj = fullApps;
                msg.what = 3;
                handlerRef.get().sendMessage(msg);
            }
        }
    }

    /**
     * Builds the full layout. First the installed apps are mapped by id. loadAppsFromAssets then
     * strips the preset ids from that map, and fetchAppDetails fetches the rest and empties the
     * map. Fetched apps are merged into folders and shortcuts, the latest app goes to the front,
     * and the remaining history becomes extra shortcuts. Returns null only when the assets give
     * nothing and there is neither a latest app nor any remaining history.
     */
    private LauncherBackup buildFullAppList() {
        HashMap<String, StreamAppInfo> installedApps = null;
        if (StreamAppManager.getInstance() != null) {
            ArrayList<StreamAppInfo> list = StreamAppManager.getInstance().getInstalledAppList();
            if (list != null && list.size() > 0) {
                // Keyed by appId, so a repeated id keeps only its last item. The key order here is
                // the order of the ids sent to the detail request.
                installedApps = new LinkedHashMap<String, StreamAppInfo>(list.size(), 0.75f, true);
                for (StreamAppInfo item : list) {
                    if (item != null && !TextUtils.isEmpty(item.appId)) {
                        installedApps.put(item.appId, item);
                    }
                }
                list.clear();
            }
        }
        // This removes asset-listed ids from installedApps, so only the others are fetched.
        LauncherBackup launcherData = loadAppsFromAssets(context, "fullApps.json", installedApps);
        // Gets null when no installed app is left after the preset ids are removed.
        ArrayList<ShortcutInfo> apps = fetchAppDetails(installedApps);
        // Fetched apps are merged only when the asset file loaded; if launcherData is null here,
        // they are not used.
        if (launcherData != null && apps != null && apps.size() > 0) {
            if (launcherData.getFolders() != null && launcherData.getFolders().size() > 0) {
                for (FolderInfo folder : launcherData.getFolders()) {
                    // Each fetched app moves into the first folder whose title equals its category
                    // name. For example, an app with category "Tools" goes into a folder titled
                    // "Tools" and leaves the list. The iterator's remove keeps the loop valid
                    // while items are removed.
                    for (Iterator<ShortcutInfo> iterator = apps.iterator(); iterator.hasNext(); ) {
                        ShortcutInfo app = iterator.next();
                        if (folder.title != null && folder.title.toString().equals(app
                                .categoryTitle.toString())) {
                            folder.contents.add(app);
                            iterator.remove();
                        }
                    }
                }
            }
            // Apps that matched no folder are placed ahead of the asset shortcuts, since addAll
            // inserts at index 0.
            if (apps.size() > 0) {
                if (launcherData.getShortcuts() == null) {
                    launcherData.setShortcuts(apps);
                } else {
                    launcherData.getShortcuts().addAll(0, apps);
                }
            }
        }
        // The cache is deleted right after reading, whether or not an app was found, so the latest
        // app is handled by one run only.
        AppInfo latestApp = StreamAppHistoryTask.readLatestApp(context);
        StreamAppHistoryTask.deleteLatestCache(context);
        if (latestApp != null) {
            // 最新运行的一个应用.
            ShortcutInfo shortcutInfo = LauncherUtil.createShortCutInfoFromHistoryBean(latestApp);
            if (shortcutInfo != null) {
                Bitmap bitmap = icon;
                shortcutInfo.setIcon(bitmap);
                // With no asset data, the layout consists of this one shortcut and is marked
                // enabled.
                if (launcherData == null) {
                    launcherData = new LauncherBackup();
                    launcherData.setEnabled(true);
                    ArrayList<ShortcutInfo> dirtyData = new ArrayList<>();
                    dirtyData.add(shortcutInfo);
                    launcherData.setShortcuts(dirtyData);
                } else {
                    // Any older copy of the latest app is removed from the folders before it is
                    // re-added at the front, so it does not appear twice.
                    boolean removeOK = false;
                    if (launcherData.getFolders() != null) {
                        for (FolderInfo folderInfo : launcherData.getFolders()) {
                            for (ShortcutInfo info : folderInfo.contents) {
                                if (latestApp.getName().equals(info.streamAppId)) {
                                    folderInfo.contents.remove(info);
                                    removeOK = true;
                                    // The break is needed: removing from contents and then
                                    // continuing the for-each over the same list would throw
                                    // ConcurrentModificationException.
                                    break;
                                }
                            }
                            if (removeOK) {
                                break;
                            }
                        }
                    }
                    ArrayList<ShortcutInfo> dirtyData = null;
                    if (launcherData.getShortcuts() != null) {
                        dirtyData = launcherData.getShortcuts();
                        for (ShortcutInfo shortcut : dirtyData) {
                            // In the shortcut list the match is on streamAppId too.
                            if (latestApp.getName().equals(shortcut.streamAppId)) {
                                launcherData.getShortcuts().remove(shortcut);
                                // Same reason as for folders: the loop must stop right after
                                // removing from the list it iterates.
                                break;
                            }
                        }
                    } else {
                        dirtyData = new ArrayList<>();
                    }
                    // The latest app always ends up first in the shortcut list. A new list is
                    // created when there were no shortcuts.
                    dirtyData.add(0, shortcutInfo);
                    launcherData.setShortcuts(dirtyData);
                }
            }

        }

        // History is consumed the same way as the latest app: read once, then its cache is
        // deleted.
        ArrayList<AppInfo> historyList = StreamAppHistoryTask.readHistoryList(context);
        StreamAppHistoryTask.deleteHistoryCache(context);
        // First, history entries whose id already appears in a folder or in the shortcuts are
        // dropped. This includes the latest app added above. For example, history [A, B] with A
        // already a shortcut leaves [B].
        if (historyList != null && !historyList.isEmpty()) {
            if (launcherData != null) {
                if (launcherData.getFolders() != null) {
                    for (FolderInfo folderInfo : launcherData.getFolders()) {
                        for (ShortcutInfo shortcutInfo : folderInfo.contents) {
                            Iterator<AppInfo> iterator1 = historyList.iterator();
                            while (iterator1.hasNext()) {
                                AppInfo history = iterator1.next();
                                if (history != null && !TextUtils.isEmpty(history.getName())
                                        && history.getName().equals(shortcutInfo.streamAppId)
                                        ) {
                                    iterator1.remove();
                                }
                            }
                        }
                    }
                }
                if (!historyList.isEmpty() && launcherData.getShortcuts() != null) {
                    for (ShortcutInfo shortcutInfo : launcherData.getShortcuts()) {
                        Iterator<AppInfo> iterator1 = historyList.iterator();
                        while (iterator1.hasNext()) {
                            AppInfo history = iterator1.next();
                            // Entries matched by shortcut streamAppId are dropped as well.
                            if (history != null && !TextUtils.isEmpty(history.getName())
                                    && history.getName().equals(shortcutInfo.streamAppId)
                                    ) {
                                iterator1.remove();
                            }
                        }
                    }
                }
            }
            // The entries still left become extra shortcuts. A layout holding only these is
            // created when nothing else was found.
            if (!historyList.isEmpty()) {
                if (launcherData == null) {
                    launcherData = new LauncherBackup();
                    launcherData.setEnabled(true);
                }
                ArrayList<ShortcutInfo> dirtyData = new ArrayList<>();
                for (AppInfo history : historyList) {
                    if (history != null) {
                        ShortcutInfo shortcutInfo = LauncherUtil.createShortCutInfoFromHistoryBean(history);
                        if (shortcutInfo != null) {
                            dirtyData.add(shortcutInfo);
                        }
                    }
                }
                if (dirtyData != null && !dirtyData.isEmpty()) {
                    launcherData.setExtraShortcuts(dirtyData);
                }
            }
        }

        return launcherData;
    }

    /**
     * Reads the named asset as JSON. "version" becomes the title, "up_mode" the subtitle, "apps"
     * the plain shortcuts and "category" the folders, each folder with its own "apps". Every id
     * read is also removed from installedApps when that map is given. The result starts disabled.
     * Null is returned for an empty file or any exception, including a category entry with no
     * "apps" array, because getJSONArray throws for it.
     */
    private LauncherBackup loadAppsFromAssets(Context context, String name, HashMap<String,
            StreamAppInfo> installedApps) {
        LauncherBackup launcherData = null;
        InputStream in = null;
        try {
            in = context.getAssets().open(name);
            String json = IOUtil.toString(in);
            if (TextUtils.isEmpty(json)) {
                return null;
            }
            JSONObject launcherObj = new JSONObject(json);
            if (launcherObj == null) {
                return null;
            }
            launcherData = new LauncherBackup();
            launcherData.setEnabled(false);
            if (launcherObj.has("version")) {
                launcherData.setTitle(launcherObj.getString("version"));
            }
            if (launcherObj.has("up_mode")) {
                launcherData.setSubtitle(launcherObj.getString("up_mode"));
            }
            if (launcherObj.has("apps")) {
                JSONArray appsArray = launcherObj.optJSONArray("apps");
                if (appsArray != null && appsArray.length() > 0) {
                    ArrayList<ShortcutInfo> shortcutInfos = new ArrayList<>(appsArray.length());
                    for (int j = 0; j < appsArray.length(); j++) {
                        JSONObject app = appsArray.getJSONObject(j);
                        ShortcutInfo shortcutInfo = new ShortcutInfo();
                        // Ids come from the clock, so shortcuts built within the same millisecond
                        // share an id.
                        shortcutInfo.id = System.currentTimeMillis();
                        shortcutInfo.title = app.optString("name");
                        shortcutInfo.streamAppId = app.optString("appid");
                        shortcutInfo.categoryTitle = app.optString("categoryName");
                        Bitmap bitmap = icon;
                        shortcutInfo.setIcon(bitmap);
                        shortcutInfo.intent = new Intent();
                        // The app id is inserted into the launch URI as it stands, with no
                        // encoding.
                        shortcutInfo.intent.setData(Uri.parse("streamApp://a?appId=" + shortcutInfo
                                .streamAppId));
                        shortcutInfos.add(shortcutInfo);
                        // This removal is how buildFullAppList avoids fetching details for apps
                        // already listed in the preset file.
                        if (installedApps != null && !installedApps.isEmpty()) {
                            installedApps.remove(shortcutInfo.streamAppId);
                        }
                    }
                    launcherData.setShortcuts(shortcutInfos);
                }
            }
            if (launcherObj.has("category")) {
                JSONArray category = launcherObj.optJSONArray("category");
                if (category != null && category.length() > 0) {
                    ArrayList<FolderInfo> folderInfos = new ArrayList<>(category.length());
                    for (int i = 0; i < category.length(); i++) {
                        JSONObject folder = category.getJSONObject(i);
                        if (folder != null) {
                            FolderInfo folderInfo = new FolderInfo();
                            folderInfo.title = folder.optString("name");
                            // A folder's id is its index in the category array, so folder ids
                            // start at 0 and follow the file's order.
                            folderInfo.id = i;
                            folderInfo.type = 1;
                            JSONArray apps = folder.getJSONArray("apps");
                            if (apps != null && apps.length() > 0) {
                                ArrayList<ShortcutInfo> shortcutInfos = new ArrayList<>(apps.length());
                                for (int j = 0; j < apps.length(); j++) {
                                    JSONObject app = apps.getJSONObject(j);
                                    ShortcutInfo shortcutInfo = new ShortcutInfo();
                                    shortcutInfo.id = System.currentTimeMillis();
                                    shortcutInfo.title = app.optString("name");
                                    shortcutInfo.streamAppId = app.optString("appid");
                                    // Shortcuts inside a folder take the folder's name as their
                                    // category, not a value from their own entry.
                                    shortcutInfo.categoryTitle = folderInfo.title.toString();

                                    Bitmap bitmap = icon;
                                    shortcutInfo.setIcon(bitmap);
                                    shortcutInfo.intent = new Intent();
                                    shortcutInfo.intent.setData(Uri.parse("streamApp://a?appId=" + shortcutInfo
                                            .streamAppId));
                                    shortcutInfos.add(shortcutInfo);

                                    if (installedApps != null && !installedApps.isEmpty()) {
                                        installedApps.remove(shortcutInfo.streamAppId);
                                    }
                                }
                                folderInfo.contents = shortcutInfos;
                            }
                            folderInfos.add(folderInfo);
                        }
                    }
                    launcherData.setFolders(folderInfos);
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
            return null;
        } finally {
            // The asset stream is closed on every path, including the early returns and the
            // exception path.
            IOUtil.close(in);
        }

        return launcherData;
    }

    /**
     * Sends all remaining ids in one request and builds a shortcut per entry of the reply's
     * "list". It returns null for empty input, no reply, a missing or empty "list", or any
     * exception. For example, an entry lacking "name" or "appid" makes getString throw, and the
     * whole list is lost.
     */
    private ArrayList<ShortcutInfo> fetchAppDetails(HashMap<String, StreamAppInfo> installedApps) {
        try {
            if (installedApps != null && !installedApps.isEmpty()) {
                Set<String> appIds = installedApps.keySet();
                JSONArray ids = new JSONArray();
                for (String id : appIds) {
                    ids.put(id);
                }
                // The map is cleared before the request is made, so the caller's map is empty
                // afterwards even if the request fails.
                installedApps.clear();

                // The id array's JSON text goes into the query unencoded. For example, ids a and b
                // give ?p=a&appids=["a","b"].
                StringBuffer params = new StringBuffer().append("?").append("p=a&").append("appids=" + ids.toString());
                byte[] result = NetTool.httpGet(StringConst.STREAMAPP_KEY_BASESERVICEURL() + "v2/apps/detail" + params.toString());
                if (result != null && result.length > 0) {
                    String data = new String(result);
                    JSONObject obj = new JSONObject(data);
                    if (obj != null && obj.has("list")) {
                        JSONArray appsArray = obj.getJSONArray("list");
                        if (appsArray != null && appsArray.length() > 0) {
                            ArrayList<ShortcutInfo> shortcutInfos = new ArrayList<ShortcutInfo>(appsArray.length());
                            for (int i = 0; i < appsArray.length(); i++) {
                                JSONObject app = appsArray.getJSONObject(i);
                                if (app != null) {
                                    ShortcutInfo shortcutInfo = new ShortcutInfo();
                                    shortcutInfo.id = System.currentTimeMillis();
                                    shortcutInfo.title = app.getString("name");
                                    shortcutInfo.streamAppId = app.getString("appid");
                                    shortcutInfo.categoryTitle = app.optString("category_name");
                                    shortcutInfo.categoryId = app.optString("category_id");
                                    shortcutInfo.description = app.optString("summary");
                                    Bitmap bitmap = icon;
                                    shortcutInfo.setIcon(bitmap);
                                    shortcutInfo.intent = new Intent();
                                    shortcutInfo.intent.setData(Uri.parse("streamApp://a?appId=" + shortcutInfo
                                            .streamAppId));

                                    shortcutInfos.add(shortcutInfo);
                                }
                            }
                            return shortcutInfos;
                        }
                    }
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }

        return null;
    }
}
