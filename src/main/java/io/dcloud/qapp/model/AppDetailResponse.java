/*
 * Turns the JSON body of an app detail request into an AppDetailResponse that holds a nested
 * AppInfo. parse wraps the raw string and hands the JSONObject to fromJson, which calls
 * AppInfo.fromJson for the "app" object. Each level copies only the keys that are present, so
 * absent keys keep Java defaults of 0 or null. AppDetailTask sends the parsed result to its
 * handler, and on failure sends an empty instance instead.
 */
package io.dcloud.qapp.model;

import android.text.TextUtils;

import org.json.JSONException;
import org.json.JSONObject;

public class AppDetailResponse extends BaseResult {
    private int ret;
    private String desc;
    private AppInfo app;

    public void setRet(int ret) {
        this.ret = ret;
    }

    public void setDesc(String desc) {
        this.desc = desc;
    }

    public AppInfo getApp() {
        return app;
    }

    public void setApp(AppInfo app) {
        this.app = app;
    }

    private String deviceId;
    public void setDeviceId(String deviceId) {
        this.deviceId = deviceId;
    }


    /**
     * Returns null for an empty string or for text that is not a JSON object. The JSONException is
     * printed, not thrown, so callers must check for null.
     */
    public static AppDetailResponse parse(String responseStr) {
        if (!TextUtils.isEmpty(responseStr)) {
            try {
                JSONObject jsonObject = new JSONObject(responseStr);
                return fromJson(jsonObject);
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }
        return null;
    }

    /**
     * Returns null only for a null argument. An empty object {} yields an instance with ret 0 and
     * every reference field null.
     */
    public static AppDetailResponse fromJson(JSONObject json) {
        AppDetailResponse response = null;
        if (json != null) {
            response = new AppDetailResponse();
            if (json.has("ret")) {
                // A key that is present but not a number, e.g. "ret":"ok", still calls setRet with
                // optInt's fallback value of 0.
                response.setRet(json.optInt("ret"));
            }
            if (json.has("desc")) {
                response.setDesc(json.optString("desc"));
            }
            if (json.has("app")) {
                // optJSONObject returns null when "app" is not an object, and AppInfo.fromJson
                // turns that into a null app. For example, {"app":5} leaves app null.
                response.setApp(AppInfo.fromJson(json.optJSONObject("app")));
            }
            if (json.has("deviceId")) {
                response.setDeviceId(json.optString("deviceId"));
            }
        }
        return response;
    }

    /**
     * Describes one quick app as returned by the detail service. It is filled only through
     * fromJson or the setters.
     */
    public static class AppInfo {
        private String packageName;
        private String name;
        private String versionName;
        private int versionCode;
        private String url;
        private String icon;
        private String summary;
        private int minPlatformVersion;
        private String category;
        private int categoryId;

        public String getPackageName() {
            return packageName;
        }

        public void setPackageName(String packageName) {
            this.packageName = packageName;
        }

        public String getName() {
            return name;
        }

        public void setName(String name) {
            this.name = name;
        }

        public void setVersionName(String versionName) {
            this.versionName = versionName;
        }

        public void setVersionCode(int versionCode) {
            this.versionCode = versionCode;
        }

        public String getUrl() {
            return url;
        }

        public void setUrl(String url) {
            this.url = url;
        }

        public String getIcon() {
            return icon;
        }

        public void setIcon(String icon) {
            this.icon = icon;
        }

        public String getSummary() {
            return summary;
        }

        public void setSummary(String summary) {
            this.summary = summary;
        }

        public int getMinPlatformVersion() {
            return minPlatformVersion;
        }

        public void setMinPlatformVersion(int minPlatformVersion) {
            this.minPlatformVersion = minPlatformVersion;
        }

        public String getCategory() {
            return category;
        }

        public void setCategory(String category) {
            this.category = category;
        }

        public int getCategoryId() {
            return categoryId;
        }

        public void setCategoryId(int categoryId) {
            this.categoryId = categoryId;
        }

        /**
         * Uses the same key-by-key copy as the outer fromJson. optInt coerces numeric strings, so
         * "versionCode":"12" gives 12.
         */
        public static AppInfo fromJson(JSONObject json) {
            AppInfo info = null;
            if (json != null) {
                info = new AppInfo();
                // JSON key names differ from field names here: "package" fills packageName, and
                // further down "category_id" fills categoryId.
                if (json.has("package")) {
                    info.setPackageName(json.optString("package"));
                }
                if (json.has("name")) {
                    info.setName(json.optString("name"));
                }
                if (json.has("versionName")) {
                    info.setVersionName(json.optString("versionName"));
                }
                if (json.has("versionCode")) {
                    info.setVersionCode(json.optInt("versionCode"));
                }
                if (json.has("url")) {
                    info.setUrl(json.optString("url"));
                }
                if (json.has("icon")) {
                    info.setIcon(json.optString("icon"));
                }
                if (json.has("summary")) {
                    info.setSummary(json.optString("summary"));
                }
                if (json.has("minPlatformVersion")) {
                    info.setMinPlatformVersion(json.optInt("minPlatformVersion"));
                }
                if (json.has("category")) {
                    info.setCategory(json.optString("category"));
                }
                if (json.has("category_id")) {
                    info.setCategoryId(json.optInt("category_id"));
                }
            }
            return info;
        }
    }
}
