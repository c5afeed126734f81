/*
 * Provides one shared writable cache.db database and its DAO, opened on the first getInstance call
 * using the application instance. It also starts a single background HandlerThread when the class
 * loads; getHandler gives callers that thread's Handler, so work posted there runs one task at a
 * time.
 */
package extend.assist;

import android.os.Handler;
import android.os.HandlerThread;

import io.dcloud.application.DCloudApplication;

import extend.db.CacheDao;
import extend.db.CacheDatabase;

public class CacheManager {

    final static HandlerThread cacheThread = new HandlerThread("cache-work-thread");
    final static Handler cacheHandler;
    static {
        cacheThread.start();
        cacheHandler = new Handler(cacheThread.getLooper());
    }

    private CacheDatabase database;
    private CacheDao dao;

    private static CacheManager instance;

    private CacheManager() {
        // This check is always true here, because getInstance assigns instance only after the
        // constructor returns.
        if (instance == null) {
            CacheDatabase.OpenHelper helper = new CacheDatabase.OpenHelper(DCloudApplication.getInstance(), "cache.db", null);
            // getWritableDatabase may create or upgrade the file, so the first getInstance call
            // does that work on the calling thread.
            database = new CacheDatabase(helper.getWritableDatabase());
            dao = database.newDao();
        }
    }

    public static CacheManager getInstance() {
        if (instance == null) {
            synchronized (CacheManager.class) {
                if (instance == null) {
                    instance = new CacheManager();
                }
            }
        }
        return instance;
    }

    public CacheDao getDao() {
        return dao;
    }

    public static Handler getHandler() {
        return cacheHandler;
    }
}
