/*
 * Parses a manifest's entry section: the entry page string and a map from page path to PageConfig.
 */
package io.dcloud.qapp.manifest;

import java.util.HashMap;
import java.util.Iterator;

import org.json.JSONObject;

public class EntryConfig {
    private String entry;  //入口主页
    private HashMap<String, PageConfig> pages;

    public String getEntry() {
        return entry;
    }

    public void setEntry(String entry) {
        this.entry = entry;
    }

    public HashMap<String, PageConfig> getPages() {
        return pages;
    }

    public void setPages(HashMap<String, PageConfig> pages) {
        this.pages = pages;
    }

    /**
     * Returns null for null input. Pages are parsed with no window fallback, so each PageConfig
     * gets only its own values and the field defaults. A page value that is not an object maps to
     * null under its key.
     */
    public static EntryConfig fromJson(JSONObject json) {
        EntryConfig config = null;
        if (json != null) {
            config = new EntryConfig();
            if (json.has("entry")) {
                config.setEntry(json.optString("entry"));
            }
            if (json.has("pages")) {
                JSONObject pagesJson = json.optJSONObject("pages");
                if (pagesJson != null) {
                    Iterator iterator = pagesJson.keys();
                    HashMap<String, PageConfig> pages = new HashMap<>();
                    while (iterator.hasNext()) {
                        String path = (String) iterator.next();
                        pages.put(path, PageConfig.fromJson(pagesJson.optJSONObject(path), null));
                    }
                    config.setPages(pages);
                }
            }
        }
        return config;
    }

}
