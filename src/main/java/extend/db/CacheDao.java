/*
 * Groups cache.db's two table accessors over one shared SQLiteDatabase. Both are made once in the
 * constructor, so every caller of the same CacheDao gets the same two objects.
 */
package extend.db;

import android.database.sqlite.SQLiteDatabase;

/**
 * The tables of the cache database.
 */
public class CacheDao {
    private final AppInfoDao appInfoDao;
    private final FavoriteDao favoriteDao;

    /**
     * Package-private; CacheDatabase.newDao is how callers get one.
     */
    CacheDao(SQLiteDatabase db) {
        appInfoDao = new AppInfoDao(db);
        favoriteDao = new FavoriteDao(db);
    }

    /** The opened apps: what the history panel lists. */
    public AppInfoDao getAppInfoDao() {
        return appInfoDao;
    }

    /** The favourites the user added. */
    public FavoriteDao getFavoriteDao() {
        return favoriteDao;
    }
}
