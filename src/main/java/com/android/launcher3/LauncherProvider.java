/*
 * Opens launcher.db at schema version 1 and creates its single favorites table the first time the
 * database is made. LauncherAppState keeps one instance of this helper, and LauncherModel does all
 * reads and writes through it.
 */
package com.android.launcher3;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

/**
 * The home screen's database, launcher.db: its table favorites holds the apps page, folders
 * (itemType 2) and shortcuts (itemType 1) on the page (container -100) or in a folder (container
 * = the folder's _id), in the order they were added.
 */
public class LauncherProvider extends SQLiteOpenHelper {
    static final String TABLE_FAVORITES = "favorites";
    static final int ITEM_TYPE_SHORTCUT = 1;
    static final int ITEM_TYPE_FOLDER = 2;
    static final long CONTAINER_DESKTOP = -100;

    /**
     * LauncherAppState compares this against the current application context to decide whether to
     * reuse this helper.
     */
    final Context context;

    LauncherProvider(Context context) {
        super(context, "launcher.db", null, 1);
        this.context = context;
    }

    @Override
    public void onCreate(SQLiteDatabase db) {
        // Because _id is AUTOINCREMENT, ids are never reused, so _id order matches insertion
        // order. LauncherModel sorts by _id because of this.
        db.execSQL("CREATE TABLE " + TABLE_FAVORITES + " (_id INTEGER PRIMARY KEY AUTOINCREMENT, itemType INTEGER,"
                + " container INTEGER, title TEXT, intent TEXT, appId TEXT)");
    }

    /**
     * Left empty. While the version passed to super stays 1 this is never called, and raising the
     * version would leave the existing table as it is.
     */
    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
    }

    /** Clears every item, for a fresh start. */
    public void createEmptyDB() {
        // Deletes the rows but keeps the table. SQLite's AUTOINCREMENT counter isn't reset, so new
        // ids carry on after the old ones.
        getWritableDatabase().delete(TABLE_FAVORITES, null, null);
    }
}
