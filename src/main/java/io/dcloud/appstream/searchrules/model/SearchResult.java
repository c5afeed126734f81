/*
 * Holds a search-rule response (version, ret, type and a list of SearchRule) and converts it to
 * and from org.json objects. fromJson builds one rule per object element of the "data" array and
 * keeps the list null unless at least one rule was built. toJson writes "data" only for a non-null
 * list, and toString gives the JSON text that SearchRuleManager stores on disk.
 */
package io.dcloud.appstream.searchrules.model;

import android.text.TextUtils;

import java.io.Serializable;
import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class SearchResult implements Serializable {

	private String version;// String

	/**
	 * -1 is the value only for instances built in code; fromJson stores 0 for a missing key
	 * because optInt defaults to 0.
	 */
	private int ret = -1;//int

	private int type = -1;//int

	private ArrayList<SearchRule> rules;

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

	public ArrayList<SearchRule> getRules() {
		return rules;
	}

	public void setRules(ArrayList<SearchRule> rules) {
		this.rules = rules;
	}
	
	public static SearchResult fromJsonString(String json){
		
		// Null or empty text returns null without parsing; malformed JSON is logged and also
		// returns null.
		if(!TextUtils.isEmpty(json)){
			try {
				return fromJson(new JSONObject(json));
			} catch (JSONException e) {
				e.printStackTrace();
			}
		}
		
		return null;
	}
	
	public static SearchResult fromJson(JSONObject json){
		if(json == null) return null;
		
		SearchResult searchResult = new SearchResult();
		// optString gives "" for a missing key, so a parsed version is not null in that case.
		searchResult.setVersion(json.optString("version"));
		searchResult.setRet(json.optInt("ret"));
		searchResult.setType(json.optInt("type"));
		
		if(json.has("data")){
			JSONArray array = json.optJSONArray("data");
			if(array != null && array.length() > 0){
				
				ArrayList<SearchRule> rules = new ArrayList<SearchRule>(array.length());
				for (int i = 0; i < array.length(); i++) {
					JSONObject obj = array.optJSONObject(i);
					// Non-object elements are skipped, so a data array of an object, the number 5
					// and another object yields two rules.
					if(obj == null) continue;
					
					SearchRule rule = SearchRule.fromJson(obj);
					if(rule != null) rules.add(rule);
				}
				
				// An array with no usable elements leaves rules null rather than empty, so callers
				// of getRules must handle null.
				if(rules != null && rules.size() > 0){
					searchResult.setRules(rules);
				}
			}
		}
		
		return searchResult;
	}

	public JSONObject toJson() {
		JSONObject json = null;
		try {
			json = new JSONObject();
			json.put("version", version);
			json.put("ret", ret);
			json.put("type", type);
			
			// A null list leaves out "data", the same shape fromJson reads when the array is
			// absent or empty.
			if(rules != null){
				JSONArray array = new JSONArray();
				for (SearchRule rule : rules) {
					array.put(rule.toJson());
				}
				
				json.put("data", array);
			}
		} catch (Exception e) {
			// Any failure gives null rather than a partly filled object.
			json = null;
		}

		return json;
	}

	@Override
	public String toString() {
		JSONObject json = toJson();
		// Falls back to Object.toString when toJson fails, so the result is not always JSON text.
		return json != null ? json.toString() : super.toString();
	}
}
