/*
 * Represents one rule entry parsed from JSON: a match type, a regexp, a subdomain list and the
 * target appid. fromJson is the only way the fields get set. There are no setters, and missing
 * JSON fields become empty strings or an empty list.
 */
package io.dcloud.appstream.urlrules.model;

import java.io.Serializable;
import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * 一条规则项：type "r" 用正则 regexp 匹配整个URL，type "a" 用子域名列表 subdomains 匹配主机名。
 */
public class UrlRuleItem implements Serializable {

	private static final long serialVersionUID = 1L;

	private String type;
	private String regexp;
	private ArrayList<String> subDomains = new ArrayList<String>();
	private String appId;

	public static UrlRuleItem fromJson(JSONObject json) {
		UrlRuleItem item = new UrlRuleItem();
		// optString gives "" for a missing type, regexp or appid, so the getters never return null
		// after fromJson.
		item.type = json.optString("type");
		item.regexp = json.optString("regexp");
		item.appId = json.optString("appid");
		JSONArray array = json.optJSONArray("subdomains");
		for (int i = 0; array != null && i < array.length(); i++) {
			// Non-string entries are converted to their string form by optString rather than
			// skipped.
			item.subDomains.add(array.optString(i));
		}
		return item;
	}

	public String getType() {
		return type;
	}

	public String getRegexp() {
		return regexp;
	}

	public ArrayList<String> getSubDomains() {
		// Returns the live list, not a copy.
		return subDomains;
	}

	public String getAppId() {
		return appId;
	}
}
