/*
 * One search rule: caption, action, url, appid, id and an optional nested parameters block, each
 * mapped to a JSON key of that name. fromJson reads string keys with optString, so missing keys
 * become "", and toJson writes the fields back under the same keys. The nested
 * SearchRuleParameters follows the same read and write pattern for type, richurl and arguments.
 */
package io.dcloud.appstream.searchrules.model;

import java.io.Serializable;

import org.json.JSONObject;

public class SearchRule implements Serializable {

	private String caption;// String

	private String action;// String

	private String url;// String

	private String appId;// String

	private String id;// String

	private SearchRuleParameters parameters;

	public String getCaption() {
		return caption;
	}

	public void setCaption(String caption) {
		this.caption = caption;
	}

	public String getAction() {
		return action;
	}

	public void setAction(String action) {
		this.action = action;
	}

	public String getUrl() {
		return url;
	}

	public void setUrl(String url) {
		this.url = url;
	}

	public String getAppId() {
		return appId;
	}

	public void setAppId(String appId) {
		this.appId = appId;
	}

	public String getId() {
		// Never returns null: an unset id reads as "", although toJson writes the raw field.
		return id == null ? "" : id;
	}

	public void setId(String id) {
		this.id = id;
	}

	public SearchRule.SearchRuleParameters getParameters() {
		return parameters;
	}

	public void setParameters(SearchRule.SearchRuleParameters parameters) {
		this.parameters = parameters;
	}

	public static SearchRule fromJson(JSONObject json){
		if(json == null) return null;
		
		SearchRule searchRule = new SearchRule();
		searchRule.setCaption(json.optString("caption"));
		searchRule.setAction(json.optString("action"));
		searchRule.setUrl(json.optString("url"));
		// The JSON key is lowercase "appid"; toJson uses the same key, so the value survives a
		// round trip.
		searchRule.setAppId(json.optString("appid"));
		searchRule.setId(json.optString("id"));
		
		// When "parameters" exists but is not an object, optJSONObject gives null and the nested
		// fromJson returns null, leaving parameters null.
		if(json.has("parameters")){
			searchRule.setParameters(SearchRuleParameters.fromJson(json.optJSONObject("parameters")));
		}
		
		return searchRule;
	}
	
	public JSONObject toJson() {
		JSONObject json = null;
		try {
			json = new JSONObject();
			json.put("caption", caption);
			json.put("action", action);
			json.put("url", url);
			json.put("appid", appId);
			// Writes the raw field; org.json leaves a key out when put with null, so an unset id
			// is absent here while getId reports "".
			json.put("id", id);
			
			// Written only when set, matching fromJson, which sets parameters only when the key is
			// present.
			if(parameters != null){
				json.put("parameters", parameters.toJson());
			}
		} catch (Exception e) {
			json = null;
		}

		return json;
	}

	@Override
	public String toString() {
		JSONObject json = toJson();
		return json != null ? json.toString() : super.toString();
	}

	/**
	 * Nested parameter block with no getter for arguments, so that value can be read only through
	 * toJson or toString.
	 */
	public static class SearchRuleParameters{
		private String type;
		private String richUrl;
		private String arguments;
		
		public String getType() {
			return type;
		}
		public void setType(String type) {
			this.type = type;
		}
		public String getRichUrl() {
			return richUrl;
		}
		public void setRichUrl(String richUrl) {
			this.richUrl = richUrl;
		}
		public void setArguments(String arguments) {
			this.arguments = arguments;
		}
		
		public static SearchRuleParameters fromJson(JSONObject json){
			if(json == null) return null;
			
			SearchRuleParameters parameters = new SearchRuleParameters();
			parameters.setType(json.optString("type"));
			// The key is lowercase "richurl" while the field is richUrl; toJson uses the same key.
			parameters.setRichUrl(json.optString("richurl"));
			parameters.setArguments(json.optString("arguments"));
			
			return parameters;
		}
		
		public JSONObject toJson() {
			JSONObject json = null;
			try {
				json = new JSONObject();
				
				json.put("type", type);
				json.put("richurl", richUrl);
				json.put("arguments", arguments);
			} catch (Exception e) {
				// Any failure gives null, and toString then falls back to Object.toString.
				json = null;
			}

			return json;
		}

		@Override
		public String toString() {
			JSONObject json = toJson();
			return json != null ? json.toString() : super.toString();
		}
	}	
}
