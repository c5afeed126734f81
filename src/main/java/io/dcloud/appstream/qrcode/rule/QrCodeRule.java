/*
 * Holds one scan rule: the regexes it matches, its action, substitution templates for app
 * parameters, toast, scheme and url, an optional list group, and the data types it applies to.
 * fromJson builds it from one entry of the rule set's data array, and toJson writes most of it
 * back as JSON.
 */
package io.dcloud.appstream.qrcode.rule;

import android.text.TextUtils;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;
import java.util.regex.Pattern;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * 扫码规则定义
 */
public class QrCodeRule implements Serializable {
    /**
     * Null when "match" is absent or all its entries are empty; such a rule never matches.
     */
    private List<Pattern> patterns;

    private String action;
    private String appId;
    private RuleParameters parameters;
    private RuleGroup list;
    private String url;
    private String toast;
    private String scheme;
    /**
     * Null or empty means the rule applies to any scan type.
     */
    private ArrayList<String> types;

    public List<Pattern> getPatterns() {
        return patterns;
    }

    public void setPatterns(List<Pattern> patterns) {
        this.patterns = patterns;
    }

    public String getAction() {
        return action;
    }

    public void setAction(String action) {
        this.action = action;
    }

    public String getAppId() {
        return appId;
    }

    public void setAppId(String appId) {
        this.appId = appId;
    }

    public RuleParameters getParameters() {
        return parameters;
    }

    public void setParameters(RuleParameters parameters) {
        this.parameters = parameters;
    }

    public RuleGroup getList() {
        return list;
    }

    public void setList(RuleGroup list) {
        this.list = list;
    }

    public String getUrl() {
        return url;
    }

    public void setUrl(String url) {
        this.url = url;
    }

    public String getToast() {
        return toast;
    }

    public void setToast(String toast) {
        this.toast = toast;
    }

    public String getScheme() {
        return scheme;
    }

    public void setScheme(String scheme) {
        this.scheme = scheme;
    }

    public ArrayList<String> getTypes() {
        return types;
    }

    public void setTypes(ArrayList<String> types) {
        this.types = types;
    }

    /**
     * 将json转换成规则实体对象
     */
    public static QrCodeRule fromJson(JSONObject json) {
        if (json != null) {
            QrCodeRule rule = new QrCodeRule();
            // Action is always set and is "" when missing; the other strings stay null unless
            // their key is present.
            rule.setAction(json.optString("action"));
            if (json.has("appid")) {
                rule.setAppId(json.optString("appid"));
            }
            if (json.has("toast")) {
                rule.setToast(json.optString("toast"));
            }
            if (json.has("scheme")) {
                rule.setScheme(json.optString("scheme"));
            }
            if (json.has("url")) {
                rule.setUrl(json.optString("url"));
            }
            if (json.has("parameters")) {
                // A "parameters" value that is not an object gives null here, so the rule ends up
                // without parameters.
                RuleParameters parameters = RuleParameters.fromJson(json.optJSONObject("parameters"));
                rule.setParameters(parameters);
            }
            if (json.has("match")) {
                JSONArray array = json.optJSONArray("match");
                if (array != null && array.length() > 0) {
                    List<Pattern> patterns = new ArrayList<Pattern>(array.length());
                    for (int i = 0; i < array.length(); i++) {
                        // Empty entries are skipped. Pattern.compile throws on an invalid regex,
                        // which escapes fromJson and makes loadRuleSetFromAssets return null.
                        if (!TextUtils.isEmpty(array.optString(i))) {
                            Pattern pattern = Pattern.compile(array.optString(i));
                            patterns.add(pattern);
                        }
                    }
                    if (patterns != null && patterns.size() > 0) {
                        rule.setPatterns(patterns);
                    }
                }
            }
            if (json.has("list")) {
                RuleGroup list = RuleGroup.fromJson(json.optJSONObject("list"));
                if (list != null) {
                    rule.setList(list);
                }
            }
            if (json.has("type")) {
                // A "type" value that is not an array is ignored; each entry is read as a string.
                JSONArray array = json.optJSONArray("type");
                if (array != null) {
                    ArrayList<String> types = new ArrayList<>();
                    for (int i = 0; i < array.length(); i++) {
                        types.add(array.optString(i));
                    }
                    rule.setTypes(types);
                }
            }
            return rule;
        }

        return null;
    }

    /**
     * 将规则对象转换成JSONObject对象
     */
    public JSONObject toJson() {
        // The list group is not written, so a rule rebuilt from this JSON has no group.
        JSONObject object = null;
        try {
            object = new JSONObject();
            // org.json drops a key whose value is null, so unset fields are left out of the
            // output.
            object.put("action", action);
            object.put("appid", appId);
            object.put("url", url);
            object.put("toast", toast);
            object.put("scheme", scheme);
            if (patterns != null) {
                JSONArray array = new JSONArray();
                for (Pattern pattern : patterns) {
                    array.put(pattern.pattern());
                }
                // Writes the regex source strings, which fromJson can compile again.
                object.put("match", array);
            }
            if (parameters != null) {
                JSONObject jsonObject = new JSONObject();
                jsonObject.put("type", parameters.getType());
                jsonObject.put("arguments", parameters.getArguments());
                jsonObject.put("richurl", parameters.getRichUrl());
                object.put("parameters", jsonObject);
            }
            if (types != null) {
                JSONArray array = new JSONArray();
                for (String type : types) {
                    array.put(type);
                }
                object.put("type", array);
            } else {
                // Putting null removes the "type" key, so a rule without types has no "type"
                // entry.
                object.put("type", null);
            }
        } catch (Exception e) {
            e.printStackTrace();
            // Any failure gives null, and toString then also returns null.
            object = null;
        }

        return object;
    }

    @Override
    public String toString() {
        JSONObject jsonObject = toJson();
        return jsonObject != null ? jsonObject.toString() : null;
    }
}
