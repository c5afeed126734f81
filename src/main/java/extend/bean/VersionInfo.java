/*
 * Converts a favourites tree to and from JSON. fromJson builds each node with
 * AIStreamNodeBean.fromJson and skips entries that come back null. toString writes each item's
 * toJson under the same "version" and "data" keys that fromJson reads, and parse wraps fromJson
 * for raw text.
 */
package extend.bean;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

/**
 * A versioned favourites tree: {"version": ..., "data": [node, ...]}.
 */
public class VersionInfo implements Serializable {
    private String version;
    private List<TreeItem> dataList = new ArrayList<TreeItem>();

    public static VersionInfo fromJson(JSONObject json) {
        // A null object gives null, not an empty tree.
        if (json == null) {
            return null;
        }
        VersionInfo info = new VersionInfo();
        // A missing "version" key reads as optString's default, not as null.
        info.version = json.optString("version");
        JSONArray data = json.optJSONArray("data");
        // A missing "data" array leaves the list empty. optJSONObject returns null for an entry
        // that isn't an object, and fromJson receives that null.
        for (int i = 0; data != null && i < data.length(); i++) {
            TreeItem item = AIStreamNodeBean.fromJson(data.optJSONObject(i));
            if (item != null) {
                info.dataList.add(item);
            }
        }
        return info;
    }

    /** The tree written by toString; null when json isn't one. */
    public static VersionInfo parse(String json) {
        try {
            return fromJson(new JSONObject(json));
        } catch (JSONException e) {
            // Text that isn't a JSON object gives null rather than an exception.
            return null;
        }
    }

    public String getVersion() {
        return version;
    }

    public List<TreeItem> getDataList() {
        // This is the live list, not a copy, so adding to it changes what toString writes.
        return dataList;
    }

    @Override
    public String toString() {
        JSONArray data = new JSONArray();
        for (TreeItem item : dataList) {
            data.put(item.toJson());
        }
        try {
            // A null version leaves the "version" key out, because JSONObject.put with a null
            // value removes the key. Reading that text back with parse then gives optString's
            // default.
            return new JSONObject().put("version", version).put("data", data).toString();
        } catch (JSONException e) {
            // The puts here only use fixed keys, so a JSONException is turned into an unchecked
            // error.
            throw new IllegalStateException(e);
        }
    }
}
