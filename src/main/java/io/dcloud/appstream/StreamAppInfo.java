/*
 * Holds one stream app's metadata and converts it to and from JSON. fromJson takes the app id from
 * its index argument rather than from the JSON. It reads only some fields: url, installState and
 * the extraText fields are never set from JSON. toJson writes the id twice and defaults a missing
 * localVersion to "0".
 */
package io.dcloud.appstream;

import java.io.Serializable;

import org.json.JSONException;
import org.json.JSONObject;

public class StreamAppInfo implements Serializable {
	
	public String appName;
	public String appId;
	public String summary;
	public String version;
	public String url;
	public String sortIndex;
	public String lastRunDate;
	public String localVersion;
	public String extraText1;
	public String extraText2;
	public String extraText3;
	public int installState;
	public long runtimes;
	public long installData;
	public long size;
	public boolean storeUp;
	
	public int iconVersion = 0;
	
	
	/**
	 * Returns null only when data is not valid JSON. Missing keys fall back to optString's "", 0
	 * or false, so a parsed object never has null strings.
	 */
	public static StreamAppInfo fromJson(String index,String data){
		StreamAppInfo info = null;
		try {
			JSONObject jsonObj = new JSONObject(data);
			info = new StreamAppInfo();
			info.appId = index;
			info.appName = jsonObj.optString("name");
			info.summary = jsonObj.optString("summary");
			info.version = jsonObj.optString("version");
			// Key names are case-sensitive and must match what toJson writes, such as "StoreUp"
			// and "LastRunDate".
			info.storeUp = jsonObj.optBoolean("StoreUp");
			info.installData = jsonObj.optLong("installdata");
			info.runtimes = jsonObj.optLong("runtimes");
			info.lastRunDate = jsonObj.optString("LastRunDate");
			info.sortIndex = jsonObj.optString("sortindex");
			info.localVersion = jsonObj.optString("localVersion");
			info.size = jsonObj.optLong("size");
			// Uses 0 when "iconv" is absent, matching the field's initial value.
			info.iconVersion = jsonObj.optInt("iconv",0);
		} catch (JSONException e) {
			e.printStackTrace();
		}
		return info;
	}
	
	public JSONObject toJson(){
		JSONObject jsonObj = null;
		try {
			jsonObj = new JSONObject();
			// The same id goes under both "appid" and "id". With org.json, put with a null value
			// removes the key, so null string fields are left out.
			jsonObj.put("appid", appId);
			jsonObj.put("id", appId);
			jsonObj.put("name", appName);
			jsonObj.put("summary", summary);
			jsonObj.put("version", version);
			jsonObj.put("url", url);
			// "InstallState" and "url" are written but not read back by fromJson, so a round trip
			// loses them.
			jsonObj.put("InstallState", installState);
			jsonObj.put("installdata", installData);
			jsonObj.put("runtimes", runtimes);
			jsonObj.put("StoreUp", storeUp);
			jsonObj.put("LastRunDate", lastRunDate);
			jsonObj.put("sortindex", sortIndex);
			jsonObj.put("size", size);
			jsonObj.put("iconv", iconVersion);
			if(localVersion != null){
				jsonObj.put("localVersion", localVersion);
			}else{
				jsonObj.put("localVersion", "0");
			}
		} catch (Exception e) {
			// Any failure yields null rather than a partly filled object, so callers must check
			// for null.
			jsonObj = null;
		}
		return jsonObj;
	}

}
