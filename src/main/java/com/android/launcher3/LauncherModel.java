/*
 * Reads and writes the apps page in launcher.db's favorites table, and owns the single background
 * thread the launcher posts its work to. Every query and write goes through db(), which asks
 * LauncherAppState for the current provider, so all methods share one database. The insert methods
 * write the new row id back into the item they were given. loadLayout turns the stored rows into a
 * StreamAppLayout of loose apps and folders. The SQL in these methods runs on whatever thread
 * calls them; the worker handler is only handed out for callers to post to.
 */
package com.android.launcher3;

import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.os.Handler;
import android.os.HandlerThread;
import android.util.Pair;

import extend.net.bean.StreamAppLayout;

import java.net.URISyntaxException;
import java.util.ArrayList;
import java.util.HashMap;

/**
 * The launcher's data; its work runs on one background thread.
 */
public class LauncherModel {
    /**
     * The static block starts this thread before sWorker is built, because getLooper needs a
     * running thread. Nothing here quits it, so its looper lasts as long as the process.
     */
    private static final HandlerThread sWorkerThread = new HandlerThread("launcher-loader");
    private static final Handler sWorker;

    static {
        sWorkerThread.start();
        sWorker = new Handler(sWorkerThread.getLooper());
    }

    /** The handler of the launcher's background thread. */
    public static Handler getWorkerHandler() {
        return sWorker;
    }

    /** Whether launcher.db still holds a shortcut with this intent. */
    public static boolean queryStreamAppByIntent(Context context, Intent intent) {
        // The match is on the exact toUri(0) text that addItemToDatabase stores. An intent whose
        // data, action or extras differ in any way therefore finds no row.
        Cursor c = db().query(LauncherProvider.TABLE_FAVORITES, new String[]{"_id"}, "intent=?",
                new String[]{intent.toUri(0)}, null, null, null);
        // The finally block closes the cursor even if reading it throws.
        try {
            return c.moveToFirst();
        } finally {
            c.close();
        }
    }

    /** The row id and title of the app's first shortcut in launcher.db; null when it has none. */
    public static Pair<Long, String> queryStreamAppTitleByAppId(Context context, String appId) {
        // Folder rows are excluded by the itemType filter. Ordering by _id makes the oldest
        // shortcut win: rows 7 and 12 with the same appId return 7.
        Cursor c = db().query(LauncherProvider.TABLE_FAVORITES, new String[]{"_id", "title"}, "appId=? AND itemType=?",
                new String[]{appId, String.valueOf(LauncherProvider.ITEM_TYPE_SHORTCUT)}, null, null, "_id");
        try {
            return c.moveToFirst() ? new Pair<Long, String>(c.getLong(0), c.getString(1)) : null;
        } finally {
            c.close();
        }
    }

    /**
     * Updates the title of the row with this id. An id with no row updates nothing and raises no
     * error.
     */
    public static void updateItemNameInDatabase(Context context, long id, String name) {
        ContentValues values = new ContentValues();
        values.put("title", name);
        db().update(LauncherProvider.TABLE_FAVORITES, values, "_id=?", new String[]{String.valueOf(id)});
    }

    /** Stores item in container (the apps page or a folder's id); item.id becomes its row id. */
    public static void addItemToDatabase(Context context, ShortcutInfo item, long container) {
        ContentValues values = new ContentValues();
        values.put("itemType", LauncherProvider.ITEM_TYPE_SHORTCUT);
        values.put("container", container);
        // String.valueOf turns a null title into the text "null", not into SQL NULL.
        values.put("title", String.valueOf(item.title));
        // item.intent must not be null. loadLayout parses this text back with Intent.parseUri, and
        // queryStreamAppByIntent compares against it.
        values.put("intent", item.intent.toUri(0));
        values.put("appId", item.streamAppId);
        // SQLiteDatabase.insert returns -1 when the row can't be written, and that -1 then becomes
        // item.id.
        item.id = db().insert(LauncherProvider.TABLE_FAVORITES, null, values);
    }

    /** Stores an empty folder on the apps page; folder.id becomes its row id. */
    public static void addFolderToDatabase(Context context, FolderInfo folder) {
        ContentValues values = new ContentValues();
        values.put("itemType", LauncherProvider.ITEM_TYPE_FOLDER);
        values.put("container", LauncherProvider.CONTAINER_DESKTOP);
        values.put("title", String.valueOf(folder.title));
        // The folder's row id is what its shortcuts later store as their container.
        folder.id = db().insert(LauncherProvider.TABLE_FAVORITES, null, values);
    }

    /** The whole apps page as launcher.db holds it; null when it holds nothing. */
    public static StreamAppLayout loadLayout(Context context) {
        ArrayList<ShortcutInfo> apps = new ArrayList<ShortcutInfo>();
        ArrayList<FolderInfo> folders = new ArrayList<FolderInfo>();
        HashMap<Long, FolderInfo> byId = new HashMap<Long, FolderInfo>();
        // Ordering by _id puts every folder before the shortcuts stored in it, for rows written by
        // these methods. A folder is inserted before its id can become a container, and
        // AUTOINCREMENT keeps ids rising. The byId lookup below relies on this order.
        Cursor c = db().query(LauncherProvider.TABLE_FAVORITES, new String[]{"_id", "itemType", "container", "title", "intent", "appId"},
                null, null, null, null, "_id");
        try {
            while (c.moveToNext()) {
                if (c.getInt(1) == LauncherProvider.ITEM_TYPE_FOLDER) {
                    FolderInfo folder = new FolderInfo();
                    folder.id = c.getLong(0);
                    folder.title = c.getString(3);
                    folders.add(folder);
                    byId.put(folder.id, folder);
                    continue;
                }
                ShortcutInfo item = new ShortcutInfo();
                item.id = c.getLong(0);
                item.title = c.getString(3);
                // A malformed intent string makes parseUri throw URISyntaxException. The catch
                // below then ends the whole loop, keeping only the rows read before that one.
                item.intent = Intent.parseUri(c.getString(4), 0);
                item.streamAppId = c.getString(5);
                // A container that matches no folder seen so far, such as CONTAINER_DESKTOP
                // (-100), leaves the shortcut loose on the page.
                FolderInfo folder = byId.get(c.getLong(2));
                if (folder != null) {
                    folder.contents.add(item);
                } else {
                    apps.add(item);
                }
            }
        } catch (URISyntaxException e) {
            e.printStackTrace();
        } finally {
            c.close();
        }
        // An empty table yields null rather than an empty layout. So does a table whose first row
        // fails to parse.
        if (apps.isEmpty() && folders.isEmpty()) {
            return null;
        }
        StreamAppLayout layout = new StreamAppLayout();
        // Marks the layout as the page's initial data. This is the same flag
        // LauncherBackup.setEnabled sets.
        layout.setInit(true);
        layout.setApps(apps);
        layout.setCategories(folders);
        return layout;
    }

    /**
     * Asks for the writable database on every call. This means a provider replaced after a context
     * change is picked up at once.
     */
    private static SQLiteDatabase db() {
        return LauncherAppState.getLauncherProvider().getWritableDatabase();
    }
}
