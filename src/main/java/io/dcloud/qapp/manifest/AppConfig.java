/*
 * Holds app-level manifest settings: a log level, a design width and a free-form data map, built
 * by fromJson from a JSON object.
 */
package io.dcloud.qapp.manifest;

import android.text.TextUtils;

import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

import org.json.JSONObject;

public class AppConfig {
    private String logLevel;
    /**
     * Kept when the JSON has no designWidth, and also used when the value is not a number.
     */
    private int designWidth = 750;
    private Map<String, Object> data;

    public String getLogLevel() {
        return logLevel;
    }

    public void setLogLevel(String logLevel) {
        this.logLevel = logLevel;
    }

    public int getDesignWidth() {
        return designWidth;
    }

    public void setDesignWidth(int designWidth) {
        this.designWidth = designWidth;
    }

    public Map<String, Object> getData() {
        return data;
    }

    public void setData(Map<String, Object> data) {
        this.data = data;
    }

    /**
     * Returns null for null input; missing keys keep their field defaults. Data keys that are
     * empty or start with "$" or "_" are dropped. Other values are stored exactly as opt returns
     * them, so nested JSON objects and arrays stay JSON types. data stays null when the key is
     * absent or not an object.
     */
    public static AppConfig fromJson(JSONObject json) {
        AppConfig config = null;
        if (json != null) {
            config = new AppConfig();
            if (json.has("logLevel")) {
                config.setLogLevel(json.optString("logLevel"));
            }
            if (json.has("designWidth")) {
                config.setDesignWidth(json.optInt("designWidth",750));
            }

            if (json.has("data")) {
                JSONObject jsonObject = json.optJSONObject("data");
                if (jsonObject != null) {
                    Map<String, Object> data = new HashMap<>();
                    for (Iterator iterator = jsonObject.keys(); iterator.hasNext(); ) {
                        String key = (String) iterator.next();
                        if (TextUtils.isEmpty(key) || key.startsWith("$") || key.startsWith("_")) {
                            //以$或_开头的为内置字段，跳过
                        } else {
                            data.put(key, jsonObject.opt(key));
                        }
                    }
                    config.setData(data);
                }
            }
        }
        return config;
    }
}
