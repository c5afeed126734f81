/*
 * Stores favourites the user adds in cache.db's favorite table and reads them back as
 * AIStreamNodeBean items. Only the name, type, app id and description (kept in the url column)
 * survive the round trip. Icon, environments and children aren't stored. Deletion matches on URL,
 * so all favourites sharing one URL are removed together.
 */
package extend.db;

import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import extend.bean.AIStreamNodeBean;
import extend.bean.TreeItem;

import java.util.ArrayList;
import java.util.List;

/**
 * The favourites the user added, oldest first; each deletable, with sort index 0.
 */
public class FavoriteDao {
    private static final String TABLE = "favorite";

    private final SQLiteDatabase db;

    FavoriteDao(SQLiteDatabase db) {
        this.db = db;
    }

    static void createTable(SQLiteDatabase db) {
        // AUTOINCREMENT on _id keeps insertion order, which queryAll sorts by.
        db.execSQL("CREATE TABLE " + TABLE + " (_id INTEGER PRIMARY KEY AUTOINCREMENT, name TEXT, type INTEGER, appid TEXT, url TEXT)");
    }

    public void insert(TreeItem item) {
        ContentValues values = new ContentValues();
        values.put("name", item.getName());
        values.put("type", item.getType());
        values.put("appid", item.getAppId());
        // The description holds the URL or arguments, or the app id for type 1.
        values.put("url", item.getDescription());
        db.insert(TABLE, null, values);
    }

    public void deleteByUrl(String url) {
        // A null url can't be passed, since SQLiteDatabase rejects null selection arguments.
        db.delete(TABLE, "url = ?", new String[]{url});
    }

    public List<TreeItem> queryAll() {
        List<TreeItem> list = new ArrayList<TreeItem>();
        // Ordering by _id returns the oldest favourite first.
        Cursor cursor = db.query(TABLE, new String[]{"name", "type", "appid", "url"}, null, null, null, null, "_id");
        try {
            while (cursor.moveToNext()) {
                AIStreamNodeBean item = new AIStreamNodeBean();
                item.setName(cursor.getString(0));
                item.setType(cursor.getInt(1));
                item.setAppId(cursor.getString(2));
                item.setDescription(cursor.getString(3));
                // Every stored favourite is marked deletable. sortIndex stays at its default of 0,
                // which marks a favourite from the cache database.
                item.setCanDelete(true);
                list.add(item);
            }
        } finally {
            cursor.close();
        }
        return list;
    }
}
