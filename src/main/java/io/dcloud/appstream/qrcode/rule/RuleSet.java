/*
 * Holds the whole rule list with its version, ret and type values, parsed from the top-level JSON
 * object whose "data" array supplies the rules in match order.
 */
package io.dcloud.appstream.qrcode.rule;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * 扫码规则集
 */
public class RuleSet implements Serializable {
    private String version;
    /**
     * The -1 defaults last only for sets not built by fromJson, since optInt gives 0 for a missing
     * key.
     */
    private int ret = -1;
    private int type = -1;
    private List<QrCodeRule> rules;

    public String getVersion() {
        return version;
    }

    public void setVersion(String version) {
        this.version = version;
    }

    public int getRet() {
        return ret;
    }

    public void setRet(int ret) {
        this.ret = ret;
    }

    public int getType() {
        return type;
    }

    public void setType(int type) {
        this.type = type;
    }

    public List<QrCodeRule> getRules() {
        return rules;
    }

    public void setRules(List<QrCodeRule> rules) {
        this.rules = rules;
    }

    /**
     * 将json转换为规则集对象
     */
    public static RuleSet fromJson(JSONObject json) {
        if (json != null) {
            RuleSet ruleSet = new RuleSet();
            ruleSet.setVersion(json.optString("version"));
            ruleSet.setRet(json.optInt("ret"));
            ruleSet.setType(json.optInt("type"));
            if (json.has("data")) {
                JSONArray jsonArray = json.optJSONArray("data");
                // Rules stay null when "data" is missing, empty or has no object entries;
                // handleScanResult then returns null.
                if (jsonArray != null && jsonArray.length() > 0) {
                    List<QrCodeRule> rules = new ArrayList<>(jsonArray.length());
                    for (int i = 0; i < jsonArray.length(); i++) {
                        JSONObject jsonObject = jsonArray.optJSONObject(i);
                        if (jsonObject != null) {
                            // Can throw on an invalid regex; the exception leaves this method to
                            // the caller.
                            QrCodeRule rule = QrCodeRule.fromJson(jsonObject);
                            if (rule != null) {
                                rules.add(rule);
                            }
                        }
                    }

                    if (rules != null && rules.size() > 0) {
                        ruleSet.setRules(rules);
                    }
                }
            }

            return ruleSet;
        }

        return null;
    }
}
