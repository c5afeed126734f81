/*
 * Holds an app rule's parameter kind and its two templates, one for arguments and one for a rich
 * url; the type picks which template handleScanResult applies.
 */
package io.dcloud.appstream.qrcode.rule;

import java.io.Serializable;

import org.json.JSONObject;

public class RuleParameters implements Serializable {
    private String type;    // 参数类型
    private String arguments;   // 参数值
    private String richUrl;     // 详情地址

    public String getType() {
        return type;
    }

    public void setType(String type) {
        this.type = type;
    }

    public String getArguments() {
        return arguments;
    }

    public void setArguments(String arguments) {
        this.arguments = arguments;
    }

    public String getRichUrl() {
        return richUrl;
    }

    public void setRichUrl(String richUrl) {
        this.richUrl = richUrl;
    }

    /**
     * 将json对象转换为实体对象
     */
    public static RuleParameters fromJson(JSONObject json) {
        if (json != null) {
            RuleParameters parameters = new RuleParameters();
            // optString turns a missing key into "", so an absent template substitutes as an empty
            // string and replaceAll just removes the matched text.
            parameters.setType(json.optString("type"));
            parameters.setRichUrl(json.optString("richurl"));
            parameters.setArguments(json.optString("arguments"));

            return parameters;
        }

        return null;
    }

}
