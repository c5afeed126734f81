/*
 * Per-page display settings (component, path, title bar visibility, text and colours, background,
 * menu, full screen) plus named URL filters. For each display setting, fromJson reads the page's
 * own JSON first and falls back to a shared window JSON object when the page lacks the key.
 * WindowConfig passes its own JSON as that fallback; EntryConfig passes null.
 */
package io.dcloud.qapp.manifest;

import java.util.HashMap;
import java.util.Iterator;

import org.json.JSONObject;

public class PageConfig {
    private String component;
    private String path;
    /**
     * These initial values apply when neither the page nor the window sets the key, or when there
     * is no window.
     */
    private boolean titleBar = true;
    private String titleBarText;
    private String backgroundColor;
    private String titleBarTextColor = "#FFFFFF";
    private String titleBarBackgroundColor;
    private boolean menu = false;
    private boolean fullScreen;
    private HashMap<String, UrlFilter> filters;

    public String getComponent() {
        return component;
    }

    public void setComponent(String component) {
        this.component = component;
    }

    public String getPath() {
        return path;
    }

    public void setPath(String path) {
        this.path = path;
    }

    public boolean isTitleBar() {
        return titleBar;
    }

    public void setTitleBar(boolean titleBar) {
        this.titleBar = titleBar;
    }

    public void setTitleBarText(String text) {
        this.titleBarText = text;
    }

    public String getTitleBarText() {
        return titleBarText;
    }

    public void setBackgroundColor(String backgroundColor) {
        this.backgroundColor = backgroundColor;
    }

    public String getBackgroundColor() {
        return backgroundColor;
    }

    public void setTitleBarTextColor(String color) {
        this.titleBarTextColor = color;
    }

    public String getTitleBarTextColor() {
        return this.titleBarTextColor;
    }

    public void setTitleBarBackgroundColor(String color) {
        this.titleBarBackgroundColor = color;
    }

    public String getTitleBarBackgroundColor() {
        return this.titleBarBackgroundColor;
    }

    public boolean isMenu() {
        return menu;
    }

    public void setMenu(boolean menu) {
        this.menu = menu;
    }

    public boolean isFullScreen() {
        return fullScreen;
    }

    public void setFullScreen(boolean fullScreen) {
        this.fullScreen = fullScreen;
    }

    public HashMap<String, UrlFilter> getFilters() {
        return filters;
    }

    public void setFilters(HashMap<String, UrlFilter> filters) {
        this.filters = filters;
    }

    /**
     * Returns null for null input. Example: page {"titleBar":false} with window
     * {"titleBar":true,"backgroundColor":"#000"} gives titleBar false from the page and
     * backgroundColor "#000" from the window.
     */
    public static PageConfig fromJson(JSONObject json, JSONObject window) {
        PageConfig config = null;
        if (json != null) {
            config = new PageConfig();
            if (json.has("component")) {
                config.setComponent(json.optString("component"));
            }
            if (json.has("path")) {
                config.setPath(json.optString("path"));
            }
            // With neither the page key nor a window, backgroundColor stays null; with a window
            // that lacks the key, it becomes "#ffffff".
            if (json.has("backgroundColor")) {
                config.setBackgroundColor(json.optString("backgroundColor", "#ffffff"));
            } else if (window != null) {
                config.setBackgroundColor(window.optString("backgroundColor", "#ffffff"));
            }
            if (json.has("titleBar")) {
                config.setTitleBar(json.optBoolean("titleBar", true));
            } else if (window != null) {
                config.setTitleBar(window.optBoolean("titleBar", true));
            }
            // A window without titleBarText yields an empty string here, while having no window at
            // all leaves the field null.
            if (json.has("titleBarText")) {
                config.setTitleBarText(json.optString("titleBarText"));
            } else if (window != null) {
                config.setTitleBarText(window.optString("titleBarText"));
            }

            if (json.has("titleBarTextColor")) {
                config.setTitleBarTextColor(json.optString("titleBarTextColor", "#FFFFFF"));
            } else if (window != null) {
                config.setTitleBarTextColor(window.optString("titleBarTextColor", "#FFFFFF"));
            }

            if (json.has("titleBarBackgroundColor")) {
                config.setTitleBarBackgroundColor(json.optString("titleBarBackgroundColor"));
            } else if (window != null) {
                config.setTitleBarBackgroundColor(window.optString("titleBarBackgroundColor"));
            }

            if (json.has("fullScreen")) {
                config.setFullScreen(json.optBoolean("fullScreen", false));
            } else if (window != null) {
                config.setFullScreen(window.optBoolean("fullScreen", false));
            }

            if (json.has("menu")) {
                config.setMenu(json.optBoolean("menu", false));
            } else if (window != null) {
                config.setMenu(window.optBoolean("menu", false));
            }

            // Filters are read from the key "filter" on the page only, with no window fallback.
            // Each entry goes through UrlFilter.fromJson, so a non-object value maps to null, and
            // filters stays null when the key is absent.
            JSONObject filtersJson = json.optJSONObject("filter");
            if (filtersJson != null) {
                Iterator iterator = filtersJson.keys();
                HashMap<String, UrlFilter> filters = new HashMap<>();
                while (iterator.hasNext()) {
                    String path = (String) iterator.next();
                    filters.put(path, UrlFilter.fromJson(filtersJson.optJSONObject(path)));
                }
                config.setFilters(filters);
            }
        }
        return config;
    }

}
