/*
 * Pairs a SQLiteOpenHelper, which creates cache.db's app_info and favorite tables on first open,
 * with a thin wrapper that hands out a CacheDao over an open database. Callers open the database
 * through OpenHelper, wrap it here and call newDao. Each newDao call builds new accessors over the
 * same connection.
 */
package extend.db;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

/**
 * The cache database (cache.db): the opened apps and the stored favourites.
 */
public class CacheDatabase {
    /**
     * Passed to SQLiteOpenHelper. Raising it calls onUpgrade, which changes nothing.
     */
    public static final int SCHEMA_VERSION = 1;

    private final SQLiteDatabase db;

    public CacheDatabase(SQLiteDatabase db) {
        this.db = db;
    }

    public CacheDao newDao() {
        return new CacheDao(db);
    }

    public static class OpenHelper extends SQLiteOpenHelper {

        public OpenHelper(Context context, String name, SQLiteDatabase.CursorFactory factory) {
            super(context, name, factory, SCHEMA_VERSION);
        }

        @Override
        public void onCreate(SQLiteDatabase db) {
            AppInfoDao.createTable(db);
            // Both tables are created together, so a new database always has both.
            FavoriteDao.createTable(db);
        }

        @Override
        public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
        }
    }
}
