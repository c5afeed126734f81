/*
 * A route target parsed from JSON: a name and a map of string parameters.
 */
package io.dcloud.qapp.manifest;

import java.util.HashMap;
import java.util.Iterator;

import org.json.JSONObject;

public class PageRoute {
    private String name;
    private HashMap<String, String> params;

    public void setName(String name) {
        this.name = name;
    }

    public HashMap<String, String> getParams() {
        return params;
    }

    public void setParams(HashMap<String, String> params) {
        this.params = params;
    }

    /**
     * Returns null for null input. The name comes from the key "mane". Parameter values pass
     * through optString, so numbers and booleans are stored as their text form.
     */
    public static PageRoute fromJson(JSONObject json) {
        PageRoute routeConfig = null;
        if (json != null) {
            routeConfig = new PageRoute();
            if (json.has("mane")) {
                routeConfig.setName(json.optString("mane"));
            }
            if (json.has("params")) {
                JSONObject jsonObject = json.optJSONObject("params");
                if (jsonObject != null) {
                    Iterator iterator = jsonObject.keys();
                    HashMap<String, String> params = new HashMap<>();
                    while (iterator.hasNext()) {
                        String path = (String) iterator.next();
                        params.put(path, jsonObject.optString(path));
                    }
                    routeConfig.setParams(params);
                }
            }
        }
        return routeConfig;
    }
}
