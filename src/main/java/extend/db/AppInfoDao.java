/*
 * Keeps the history of opened apps in cache.db's app_info table. insert adds a row, the two delete
 * methods remove rows by app id (the name column), and queryAll returns every row as an AppInfo,
 * ordered by id. The table has no key and no unique constraint, so one app gets a second row
 * unless its old row is deleted before inserting again. The same SQLiteDatabase is shared with
 * FavoriteDao through CacheDao.
 */
package extend.db;

import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import extend.bean.AppInfo;

import java.util.ArrayList;
import java.util.List;

/**
 * The opened apps, one row an app, oldest first by id (the time it was last opened).
 */
public class AppInfoDao {
    private static final String TABLE = "app_info";

    private final SQLiteDatabase db;

    AppInfoDao(SQLiteDatabase db) {
        this.db = db;
    }

    static void createTable(SQLiteDatabase db) {
        // CacheDatabase.OpenHelper.onCreate runs this when cache.db is first created.
        db.execSQL("CREATE TABLE " + TABLE + " (id INTEGER, name TEXT, path TEXT, summary TEXT)");
    }

    public void insert(AppInfo appInfo) {
        ContentValues values = new ContentValues();
        // id sets the history order: rows inserted with ids 5 and then 3 come back with 3 first.
        values.put("id", appInfo.getId());
        values.put("name", appInfo.getName());
        values.put("path", appInfo.getPath());
        values.put("summary", appInfo.getSummary());
        db.insert(TABLE, null, values);
    }

    public void deleteByName(String name) {
        // Removes every row for that app at once. SQLiteDatabase rejects a null selection
        // argument, so name must not be null.
        db.delete(TABLE, "name = ?", new String[]{name});
    }

    public void delete(AppInfo appInfo) {
        // Uses only the app id, so every row of that app goes, not just the one matching this
        // object's id.
        deleteByName(appInfo.getName());
    }

    /** Empties the table (the settings panel's clear data). */
    public void clearAll() {
        // Deletes every row but keeps the table.
        db.delete(TABLE, null, null);
    }

    public List<AppInfo> queryAll() {
        List<AppInfo> list = new ArrayList<AppInfo>();
        // Ascending id puts the least recently opened app first.
        Cursor cursor = db.query(TABLE, new String[]{"id", "name", "path", "summary"}, null, null, null, null, "id");
        try {
            while (cursor.moveToNext()) {
                AppInfo appInfo = new AppInfo();
                appInfo.setId(cursor.getLong(0));
                appInfo.setName(cursor.getString(1));
                appInfo.setPath(cursor.getString(2));
                appInfo.setSummary(cursor.getString(3));
                list.add(appInfo);
            }
        } finally {
            cursor.close();
        }
        return list;
    }
}
