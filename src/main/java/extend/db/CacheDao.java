package extend.db;

import android.database.sqlite.SQLiteDatabase;

/**
 * The tables of the cache database.
 */
public class CacheDao {
    private final AppInfoDao appInfoDao;

    CacheDao(SQLiteDatabase db) {
        appInfoDao = new AppInfoDao(db);
    }

    /** The opened apps: what the history panel lists. */
    public AppInfoDao getAppInfoDao() {
        return appInfoDao;
    }
}
