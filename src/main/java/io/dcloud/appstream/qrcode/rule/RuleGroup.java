/*
 * Holds the choices of a list rule: an optional title and the items shown in the action sheet,
 * parsed from the rule's "list" object.
 */
package io.dcloud.appstream.qrcode.rule;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

public class RuleGroup implements Serializable {
    private String title;   // 提示标题
    /**
     * Null when no item could be parsed; handleScanResult then shows no sheet.
     */
    private List<RuleItem> items;   // 列表项

    public void setTitle(String title) {
        this.title = title;
    }

    public List<RuleItem> getItems() {
        return items;
    }

    public void setItems(List<RuleItem> items) {
        this.items = items;
    }

    /**
     * 将json对象转换为实体对象
     */
    public static RuleGroup fromJson(JSONObject json) {
        if (json != null) {
            RuleGroup group = new RuleGroup();
            if (json.has("title")) {
                group.setTitle(json.optString("title"));
            }
            if (json.has("items")) {
                JSONArray array = json.optJSONArray("items");
                if (array != null && array.length() > 0) {
                    List<RuleItem> items = new ArrayList<RuleItem>(array.length());
                    for (int i = 0; i < array.length(); i++) {
                        // Entries that are not objects are skipped; if none remain, items stays
                        // null.
                        JSONObject jsonObject = array.optJSONObject(i);
                        if (jsonObject != null) {
                            RuleItem item = RuleItem.fromJson(jsonObject);
                            if (item != null) {
                                items.add(item);
                            }
                        }
                    }

                    if (items != null && items.size() > 0) {
                        group.setItems(items);
                    }
                }
            }

            return group;
        }

        return null;
    }

}
