/*
 * Holds one URL-to-appid rule set parsed from JSON, keyed by domain, with each key's items in
 * array order. fromJson is the only builder of the domain map. Missing fields fall back to the
 * org.json defaults. Instances are Serializable so the parsed rules can be stored and read back as
 * a whole.
 */
package io.dcloud.appstream.urlrules.model;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * URL到appid的规则集：{version, ret, type, data:{根域名:[规则项]}}。
 */
public class Url2AppIdRule implements Serializable {

	private static final long serialVersionUID = 1L;

	private String version;
	private int ret;
	private int type;
	private HashMap<String, ArrayList<UrlRuleItem>> domainRules = new HashMap<String, ArrayList<UrlRuleItem>>();

	public static Url2AppIdRule fromJson(JSONObject json) {
		Url2AppIdRule rule = new Url2AppIdRule();
		// optString and optInt give "" and 0 for missing fields, so fromJson never throws on
		// absent keys.
		rule.version = json.optString("version");
		rule.ret = json.optInt("ret");
		rule.type = json.optInt("type");
		JSONObject data = json.optJSONObject("data");
		if (data != null) {
			Iterator<String> domains = data.keys();
			while (domains.hasNext()) {
				String domain = domains.next();
				JSONArray array = data.optJSONArray(domain);
				ArrayList<UrlRuleItem> items = new ArrayList<UrlRuleItem>();
				// A key whose value is not an array still gets an entry, with an empty list.
				for (int i = 0; array != null && i < array.length(); i++) {
					// Array entries that are not JSON objects are skipped, so list positions may
					// differ from the JSON indexes.
					if (array.optJSONObject(i) != null) {
						items.add(UrlRuleItem.fromJson(array.optJSONObject(i)));
					}
				}
				// Keys are stored exactly as written in the JSON, with no lowercasing. A duplicate
				// key can appear only once in a JSONObject, so each domain maps to one list.
				rule.domainRules.put(domain, items);
			}
		}
		return rule;
	}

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

	/** 根域名 -> 按顺序匹配的规则项。 */
	public HashMap<String, ArrayList<UrlRuleItem>> getDomainRules() {
		// Returns the live map, so a caller that changes it changes this rule set.
		return domainRules;
	}
}
