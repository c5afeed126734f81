/*
 * Holds a favorites tree (VersionInfo) and a list of deleted entries, both stored in files through
 * FileUtil. getFavorite loads lazily: the cached value first, then the saved
 * DCloudDefaultFavorite.data file, then the bundled default_favorite.json asset. The deleted list
 * is read on demand by loadDeletedItems. addDeletedItem appends to it and saves on CacheManager's
 * worker thread, while removeDeletedItem shrinks it and saves on the caller's thread. isSameItem
 * decides which entries count as the same.
 */
package extend.assist;

import android.content.Context;
import android.text.TextUtils;

import extend.bean.TreeItem;
import extend.bean.VersionInfo;

import io.dcloud.common.util.FileUtil;
import io.dcloud.common.util.IOUtil;

import java.io.InputStream;
import java.util.ArrayList;

import org.json.JSONObject;

/**
 * 收藏夹管理，用来管理收藏夹的增删改查，提供收藏夹获取接口
 */
public class FavoriteManager {

    /**
     * Null until loadDeletedItems finds a saved list or addDeletedItem creates one, so
     * getDeletedItems may return null.
     */
    private ArrayList<TreeItem> deletedItems = null; // 收藏夹中删除项集合
    private VersionInfo favorite; // 收藏夹

    private Context context;
    /**
     * Volatile so the double-checked getInstance sees a fully built instance.
     */
    private static volatile FavoriteManager instance = null;

    private FavoriteManager(Context context) {
        this.context = context.getApplicationContext();
    }

    public static FavoriteManager getInstance(Context context) {
        if (instance == null) {
            synchronized (FavoriteManager.class) {
                if (instance == null) {
                    instance = new FavoriteManager(context);
                }
            }
        }
        return instance;
    }

    /**
     * 提前加载收藏夹信息
     */
    public void loadFavorite() {
        // 提前加载收藏夹
        this.getFavorite();
    }

    /**
     * 提前加载收藏夹删除列表信息
     */
    public void loadDeletedItems() {
        // The file is read only while the field is null. Any content other than an ArrayList
        // leaves the field null, and the elements are cast to TreeItem without being checked.
        if (this.deletedItems == null) {
            Object data = FileUtil.readData4Disk(this.context, "DCloudDefaultFavoriteDelete.data");
            if (data instanceof ArrayList) {
                deletedItems = (ArrayList<TreeItem>)data;
            }
        }
    }

    /**
     * 添加到删除
     */
    public void addDeletedItem(TreeItem item) {
        if (item != null) {
            if (this.deletedItems == null) {
                this.deletedItems = new ArrayList<>();
            }
            // If loadDeletedItems has not run, this starts a new list, and saving it replaces the
            // existing file. The save runs later on the worker thread and writes whatever the list
            // holds at that moment.
            this.deletedItems.add(item);
            // 保存到本地
            if (CacheManager.getHandler() != null) {
                CacheManager.getHandler().post(new Runnable() {
                    @Override
                    public void run() {
                        FileUtil.saveData2Disk(context, deletedItems, "DCloudDefaultFavoriteDelete.data");
                    }
                });
            }
        }
    }

    /**
     * 重新恢复收藏夹列表
     */
    public void removeDeletedItem(TreeItem item) {
        // Returns without writing when item is null or the list is empty or not loaded.
        if (item == null || deletedItems == null || deletedItems.size() <= 0) {
            return;
        }
        // The search runs over a copy that has the same order, so the index found matches
        // deletedItems; only the first match is removed.
        ArrayList<TreeItem> copyItems = new ArrayList<>(deletedItems.size());
        copyItems.addAll(deletedItems);
        int pos = -1;
        TreeItem tree = null;
        for (int i = 0; i < copyItems.size(); i++) {
            tree = copyItems.get(i);
            if (isSameItem(item, tree)) {
                pos = i;
                break;
            }
        }
        if (-1 != pos) {
            deletedItems.remove(pos);
            // Saved at once on the calling thread, unlike addDeletedItem.
            FileUtil.saveData2Disk(this.context, deletedItems, "DCloudDefaultFavoriteDelete.data");
        }
    }

    /**
     * 判读是否同一条收藏项
     */
    public static boolean isSameItem(TreeItem before, TreeItem after) {
        // Items of different types never match. Type 1 compares names; types 2, 3 and 4 compare
        // both name and description; any other type returns false. A null or empty name (or
        // description, for types 2 to 4) on before never matches. Example: two type-2 items named
        // "News" with descriptions "a" and "b" do not match.
        boolean result = false;
        if (before != null && after != null) {
            // 类型相同
            if (before.getType() == after.getType()) {
                if (1 == before.getType()) {
                    // 仅判断名称
                    if (!TextUtils.isEmpty(before.getName()) &&
                            before.getName().equals(after.getName())) {
                        result = true;
                    }
                } else if (2 == before.getType() || 3 == before.getType()){
                    // 判断名称和URL
                    if (!TextUtils.isEmpty(before.getName()) &&
                            before.getName().equals(after.getName()) && !TextUtils.isEmpty(before.getDescription()) &&
                            before.getDescription().equals(after.getDescription())){
                        result = true;
                    }
                } else if (4 == before.getType()) {
                    // 判断名称和URL
                    if (!TextUtils.isEmpty(before.getName()) &&
                            before.getName().equals(after.getName()) && !TextUtils.isEmpty(before.getDescription()) &&
                            before.getDescription().equals(after.getDescription())) {
                        result = true;
                    }
                }
            }
        }
        return result;
    }

    /**
     * 获取收藏夹中删除项列表
     */
    public ArrayList<TreeItem> getDeletedItems() {
        // Returns the live list, not a copy, and may return null.
        return this.deletedItems;
    }

    /**
     * 获取收藏夹数据
     */
    public VersionInfo getFavorite() {
        // A non-null result is cached for good. A null result leaves favorite null, so the next
        // call tries the disk file and the asset again.
        if (this.favorite != null) {
            return favorite;
        }
        this.favorite = this.loadFavoriteFromDisk();
        // 本地收藏夹获取成功，直接返回
        if (this.favorite != null) {
            return this.favorite;
        } else {
            this.favorite = this.loadDefaultFavorite();
            // 默认收藏夹获取成功，直接返回
            if (this.favorite != null) {
                return this.favorite;
            }
        }
        return null;
    }

    /**
     * 从本地读取收藏夹数据
     */
    private VersionInfo loadFavoriteFromDisk() {
        if (context != null) {
            // The file may hold a String, parsed with VersionInfo.parse, or a VersionInfo object;
            // saveFavorite writes the String form. Either way the favorite field is set here too.
            Object data = FileUtil.readData4Disk(context, "DCloudDefaultFavorite.data");
            if (data instanceof String) {
                favorite = VersionInfo.parse((String)data);
                return favorite;
            }else if (data instanceof VersionInfo) {
                favorite = (VersionInfo)data;
                return favorite;
            }
        }
        return null;
    }

    /**
     * 保存收藏夹数据
     */
    public void saveFavorite(VersionInfo data) {
        if (context != null && data != null) {
            // Writes data.toString(), which loadFavoriteFromDisk reads back through
            // VersionInfo.parse; the cached favorite field is left unchanged.
            FileUtil.saveData2Disk(context, data.toString(), "DCloudDefaultFavorite.data");
        }
    }

    /**
     * 读取初始化默认收藏夹
     */
    private VersionInfo loadDefaultFavorite() {
        // Returns null for a missing context, an empty asset, a null result from fromJson or any
        // exception; exceptions are printed.
        VersionInfo versionInfo = null;
        if (context == null) {
            return versionInfo;
        }
        InputStream is = null;
        try {
            is = context.getAssets().open("default_favorite.json");
            String json = IOUtil.toString(is);
            if (TextUtils.isEmpty(json)) {
                return versionInfo;
            }
            JSONObject obj = new JSONObject(json);
            if (obj == null) {
                return versionInfo;
            }
            VersionInfo info = VersionInfo.fromJson(obj);
            if (info == null) {
                return versionInfo;
            }
            favorite = info;
            versionInfo = favorite;
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            IOUtil.close(is);
        }
        return versionInfo;
    }

    public void setFavorite(VersionInfo version) {
        this.favorite = version;
    }

    /**
     * Clears the context, the singleton and the cached favorite, but not deletedItems. Afterwards
     * getFavorite on this object returns null, and the next getInstance builds a new manager.
     */
    public void release() {
        context = null;
        instance = null;
        favorite = null;
    }
}
