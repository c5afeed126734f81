/*
 * Turns a JSON layout description into launcher items. Top-level "apps" become ShortcutInfo
 * entries, and each "category" becomes a FolderInfo holding its own shortcuts; all of them share
 * the caller's icon and open through a streamApp URI intent. parse takes a raw string and hands
 * the parsed object to fromJson, which returns null rather than a partial layout when anything
 * throws. toJson writes the layout back and adds isInit and others, which fromJson never reads.
 */
package extend.net.bean;

import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.text.TextUtils;

import com.android.launcher3.FolderInfo;
import com.android.launcher3.ShortcutInfo;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class StreamAppLayout extends BaseResponse {
    private String version;
    private String upMode;
    /**
     * Set only through setInit; fromJson leaves it false.
     */
    private boolean isInit;
    private ArrayList<ShortcutInfo> apps;
    private ArrayList<FolderInfo> categories;
    /**
     * Never filled by fromJson, so it is non-null only after setOthers.
     */
    private ArrayList<ShortcutInfo> others;

    public void setInit(boolean init) {
        isInit = init;
    }

    public boolean isInit() {
        return isInit;
    }

    public String getVersion() {
        return version;
    }

    public void setVersion(String version) {
        this.version = version;
    }

    public String getUpMode() {
        return upMode;
    }

    public void setUpMode(String upMode) {
        this.upMode = upMode;
    }

    public ArrayList<ShortcutInfo> getApps() {
        return apps;
    }

    public void setApps(ArrayList<ShortcutInfo> apps) {
        this.apps = apps;
    }

    public ArrayList<FolderInfo> getCategories() {
        return categories;
    }

    public void setCategories(ArrayList<FolderInfo> categories) {
        this.categories = categories;
    }

    public ArrayList<ShortcutInfo> getOthers() {
        return others;
    }

    public void setOthers(ArrayList<ShortcutInfo> others) {
        this.others = others;
    }

    /**
     * Returns null for a null or empty string and for text that is not valid JSON; otherwise it
     * returns whatever fromJson returns, which may itself be null.
     */
    public static StreamAppLayout parse(String des, Bitmap icon, int categoryId) {
        StreamAppLayout result = null;
        if (!TextUtils.isEmpty(des)) {
            try {
                JSONObject jo = new JSONObject(des);
                result = StreamAppLayout.fromJson(jo, icon, categoryId);
            } catch (JSONException e) {
                e.printStackTrace();
            }

        }
        return result;

    }

    public static StreamAppLayout fromJson(JSONObject jo, Bitmap icon, int categoryId) {
        if (null == jo) {
            return null;
        }

        try {
            StreamAppLayout bean = new StreamAppLayout();
            // Missing "up_mode" or "version" keys become empty strings, not null.
            String upMode = jo.optString("up_mode");
            bean.setUpMode(upMode);
            bean.setVersion(jo.optString("version"));
            long nextId = System.currentTimeMillis();
            if (jo.has("apps")) {
                JSONArray apps = jo.optJSONArray("apps");
                // apps stays null when the key is missing, is not an array or is empty.
                if (null != apps && apps.length() > 0) {
                    ArrayList<ShortcutInfo> result = new ArrayList<ShortcutInfo>(apps.length());
                    for (int i = 0; i < apps.length(); i++) {
                        // getJSONObject throws for an element that is not an object, which ends
                        // the whole parse with null.
                        JSONObject appobj = apps.getJSONObject(i);
                        ShortcutInfo info = new ShortcutInfo();

                        // Ids start from the clock and count up, so each shortcut gets its own id.
                        info.id = nextId++;
                        info.title = appobj.optString("name");
                        info.streamAppId = appobj.optString("appid");
                        info.categoryTitle = appobj.optString("categoryName");

                        // Every shortcut, inside and outside folders, gets the same icon bitmap
                        // passed in.
                        info.setIcon(icon);
                        Intent in = new Intent();
                        // The stream app id is appended as the appId query value, so an entry
                        // without "appid" gets a URI ending in "appId=".
                        in.setData(Uri.parse("streamApp://a?appId="
                                + info.streamAppId));
                        info.intent = in;
                        result.add(info);
                    }
                    bean.setApps(result);
                }
            }

            if (jo.has("category")) {
                JSONArray categories = jo.optJSONArray("category");
                // Likewise, categories stays null for a missing, non-array or empty "category".
                if (null != categories && categories.length() > 0) {
                    ArrayList<FolderInfo> folders = new ArrayList<FolderInfo>(categories.length());
                    for (int i = 0; i < categories.length(); i++) {
                        JSONObject jsonObject = categories.getJSONObject(i);

                        if (jsonObject == null) {
                            continue;
                        }
                        FolderInfo folderInfo = new FolderInfo();

                        folderInfo.title = jsonObject.optString("name");
                        // Folder ids are positions in the "category" array (0, 1, 2...), unlike
                        // the clock-based shortcut ids, and every folder's type is the caller's
                        // categoryId.
                        folderInfo.id = i;
                        folderInfo.type = categoryId;

                        // getJSONArray throws when a category has no "apps" array, so one such
                        // category makes fromJson return null.
                        JSONArray jArray = jsonObject.getJSONArray("apps");
                        ArrayList<ShortcutInfo> folderitemlist = new ArrayList<ShortcutInfo>();

                        if (jArray != null && jArray.length() > 0) {
                            for (int j = 0; j < jArray.length(); j++) {
                                JSONObject appobj = jArray.getJSONObject(j);
                                ShortcutInfo info = new ShortcutInfo();

                                // The counter carries on from the top-level apps: with a clock of
                                // 5000 and two top-level apps, the first folder shortcut gets
                                // 5002.
                                info.id = nextId++;
                                info.title = appobj.optString("name");
                                info.streamAppId = appobj.optString("appid");
                                // Folder shortcuts take the folder's name as categoryTitle and
                                // ignore any "categoryName" in their own JSON.
                                info.categoryTitle = folderInfo.title.toString();
                                info.setIcon(icon);
                                Intent in = new Intent();
                                in.setData(Uri.parse("streamApp://a?appId="
                                        + info.streamAppId));
                                info.intent = in;
                                folderitemlist.add(info);
                            }
                            // contents is assigned only when the folder lists at least one app;
                            // otherwise it keeps whatever FolderInfo starts with.
                            folderInfo.contents = folderitemlist;
                        }
                        folders.add(folderInfo);
                    }

                    bean.setCategories(folders);
                }
            }
            return bean;
        } catch (Exception e) {
            return null;
        }

    }

    public JSONObject toJson() {
        JSONObject bean = null;
        try {
            bean = new JSONObject();

            bean.put("version", version);
            bean.put("up_mode", upMode);
            // isInit is written here, but fromJson does not read it back.
            bean.put("isInit", isInit);


            // Each shortcut is written with name, appid, categoryName and categoryId, the same
            // four keys used for folder entries and for others.
            if (null != apps) {
                JSONArray list_JsonArray = new JSONArray();
                for (ShortcutInfo appbean : apps) {
                    JSONObject appboj = new JSONObject();
                    appboj.put("name", appbean.title);
                    appboj.put("appid", appbean.streamAppId);
                    appboj.put("categoryName", appbean.categoryTitle);
                    // fromJson never sets categoryId on a ShortcutInfo, so parsed shortcuts write
                    // whatever value ShortcutInfo holds by default.
                    appboj.put("categoryId", appbean.categoryId);
                    list_JsonArray.put(appboj);
                }
                bean.put("apps", list_JsonArray);
            }
            if (null != this.categories) {
                JSONArray c_JsonArray = new JSONArray();
                for (FolderInfo ids : categories) {
                    JSONObject folderId = new JSONObject();
                    folderId.put("name", ids.title);
                    // The folder "id" is taken from categoryId, not from id or type, which are the
                    // fields fromJson fills.
                    folderId.put("id",ids.categoryId);
                    JSONArray citem_JsonArray = new JSONArray();


                    ArrayList<ShortcutInfo> contents = ids.contents;
                    if (contents != null) {
                        for (ShortcutInfo item_content : contents) {
                            JSONObject folder_item = new JSONObject();
                            folder_item.put("name", item_content.title);
                            folder_item.put("appid", item_content.streamAppId);
                            folder_item.put("categoryName", item_content.categoryTitle);
                            folder_item.put("categoryId", item_content.categoryId);
                            citem_JsonArray.put(folder_item);
                        }
                    }
                    // A folder with null contents is still written, with an empty "apps" array.
                    folderId.put("apps", citem_JsonArray);
                    c_JsonArray.put(folderId);
                }

                bean.put("category", c_JsonArray);
            }
            // "others" is written when set: the history apps of a LauncherBackup.
            if (others != null) {
                JSONArray list_JsonArray = new JSONArray();
                for (ShortcutInfo bbbean : others) {
                    JSONObject appboj2 = new JSONObject();
                    appboj2.put("name", bbbean.title);
                    appboj2.put("appid", bbbean.streamAppId);
                    appboj2.put("categoryName", bbbean.categoryTitle);
                    appboj2.put("categoryId", bbbean.categoryId);
                    list_JsonArray.put(appboj2);
                }
                bean.put("others", list_JsonArray);
            }
        } catch (JSONException e) {
            e.printStackTrace();
            // A null result makes toString fall back to Object.toString.
            bean = null;
        }
        return bean;
    }

    @Override
    public String toString() {
        JSONObject temp = this.toJson();
        return null != temp ? temp.toString() : super.toString();
    }
}
