/*
 * Window-wide display defaults from the manifest, plus the page table. fromJson reads the defaults
 * and parses each page with this same JSON as the fallback, so a page inherits any window setting
 * it does not set itself. toPageConfig copies the defaults into a standalone PageConfig.
 */
package io.dcloud.qapp.manifest;

import java.util.HashMap;
import java.util.Iterator;

import org.json.JSONObject;

public class WindowConfig {
    private String backgroundColor;
    private boolean titleBar = true;
    private String titleBarBackgroundColor;
    /**
     * Applies when the window JSON has no titleBarTextColor key.
     */
    private String titleBarTextColor = "#FFFFFF";
    private boolean fullScreen;
    private String titleBarText;
    private boolean menu;
    private HashMap<String, PageConfig> pages;

    public void setBackgroundColor(String backgroundColor) {
        this.backgroundColor = backgroundColor;
    }

    public void setTitleBar(boolean titleBar) {
        this.titleBar = titleBar;
    }

    public void setTitleBarBackgroundColor(String titleBarBackgroundColor) {
        this.titleBarBackgroundColor = titleBarBackgroundColor;
    }

    public void setTitleBarTextColor(String titleBarTextColor) {
        this.titleBarTextColor = titleBarTextColor;
    }

    public void setFullScreen(boolean fullScreen) {
        this.fullScreen = fullScreen;
    }

    public void setTitleBarText(String titleBarText) {
        this.titleBarText = titleBarText;
    }

    public void setMenu(boolean menu) {
        this.menu = menu;
    }

    public HashMap<String, PageConfig> getPages() {
        return pages;
    }

    public void setPages(HashMap<String, PageConfig> pages) {
        this.pages = pages;
    }

    /**
     * Copies the seven display fields; component, path and filters stay unset on the result.
     */
    public PageConfig toPageConfig() {
        PageConfig pageConfig = new PageConfig();
        pageConfig.setTitleBar(this.titleBar);
        pageConfig.setTitleBarText(this.titleBarText);
        pageConfig.setTitleBarTextColor(this.titleBarTextColor);
        pageConfig.setTitleBarBackgroundColor(this.titleBarBackgroundColor);
        pageConfig.setBackgroundColor(this.backgroundColor);
        pageConfig.setMenu(this.menu);
        pageConfig.setFullScreen(this.fullScreen);
        return pageConfig;
    }

    /**
     * Returns null for null input; each setting is applied only when its key is present, otherwise
     * the field default stays.
     */
    public static WindowConfig fromJson(JSONObject json) {
        WindowConfig config = null;
        if (json != null) {
            config = new WindowConfig();
            if (json.has("backgroundColor")) {
                config.setBackgroundColor(json.optString("backgroundColor", "#ffffff"));
            }
            if (json.has("fullScreen")) {
                config.setFullScreen(json.optBoolean("fullScreen", false));
            }
            if (json.has("titleBar")) {
                config.setTitleBar(json.optBoolean("titleBar", true));
            }
            if (json.has("titleBarBackgroundColor")) {
                config.setTitleBarBackgroundColor(json.optString("titleBarBackgroundColor"));
            }
            if (json.has("titleBarTextColor")) {
                config.setTitleBarTextColor(json.optString("titleBarTextColor"));
            }
            if (json.has("titleBarText")) {
                config.setTitleBarText(json.optString("titleBarText"));
            }
            if (json.has("menu")) {
                config.setMenu(json.optBoolean("menu", false));
            }

            if (json.has("pages")) {
                JSONObject pagesJson = json.optJSONObject("pages");
                if (pagesJson != null) {
                    Iterator iterator = pagesJson.keys();
                    HashMap<String, PageConfig> pages = new HashMap<>();
                    while (iterator.hasNext()) {
                        String path = (String) iterator.next();
                        // The whole window object is the fallback, so PageConfig looks up missing
                        // page settings among the keys at this level.
                        pages.put(path, PageConfig.fromJson(pagesJson.optJSONObject(path), json));
                    }
                    config.setPages(pages);
                }
            }
        }
        return config;
    }

}
