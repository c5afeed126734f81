/*
 * Wraps a URI regular expression read from JSON, keeping both the raw string and its compiled
 * Pattern.
 */
package io.dcloud.qapp.manifest;

import android.text.TextUtils;

import java.util.regex.Pattern;

import org.json.JSONObject;

public class UrlFilter {
    private String uri;
    private Pattern pattern;

    public String getUri() {
        return uri;
    }

    public void setUri(String uri) {
        this.uri = uri;
    }

    public Pattern getPattern() {
        return pattern;
    }

    public void setPattern(Pattern pattern) {
        this.pattern = pattern;
    }


    /**
     * Returns null for null input. The pattern stays null when uri is missing or empty. An invalid
     * expression makes Pattern.compile throw PatternSyntaxException out of this method.
     */
    public static UrlFilter fromJson(JSONObject json) {
        UrlFilter filter = null;
        if (json != null) {
            filter = new UrlFilter();
            if (json.has("uri")) {
                filter.setUri(json.optString("uri"));
                if (!TextUtils.isEmpty(filter.getUri())) {
                    filter.setPattern(Pattern.compile(filter.getUri()));
                }
            }
        }
        return filter;
    }
}
