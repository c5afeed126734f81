/*
 * Holds the update-check reply. ret, desc, status and url come from the server JSON via parse and
 * fromJson. resultCode is never read from JSON, and UpdateCheckTask sets it afterwards together
 * with appId.
 */
package io.dcloud.qapp.model;

import android.text.TextUtils;

import io.dcloud.qapp.QAppStatus.StatusCode;

import org.json.JSONException;
import org.json.JSONObject;

public class UpdateResponse extends BaseResult {
    private int ret;
    private String desc;
    private int status;
    private String url;
    private String appId;

    /**
     * Outcome chosen by UpdateCheckTask, kept separate from the server's own ret and status
     * values.
     */
    private StatusCode resultCode;

    public void setRet(int ret) {
        this.ret = ret;
    }

    public void setDesc(String desc) {
        this.desc = desc;
    }

    public int getStatus() {
        return status;
    }

    public void setStatus(int status) {
        this.status = status;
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

    public StatusCode getResultCode() {
        return resultCode;
    }

    public void setResultCode(StatusCode resultCode) {
        this.resultCode = resultCode;
    }


    /**
     * Returns null for an empty string or malformed JSON; the exception is printed, not rethrown.
     */
    public static UpdateResponse parse(String responseStr) {
        if (!TextUtils.isEmpty(responseStr)) {
            try {
                JSONObject jsonObject = new JSONObject(responseStr);
                return fromJson(jsonObject);
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }
        return null;
    }

    /**
     * Copies only keys that are present, so a reply of {} gives status 0 and url null. An "appId"
     * key is copied too, but UpdateCheckTask overwrites it with the package name.
     */
    public static UpdateResponse fromJson(JSONObject json) {
        UpdateResponse response = null;
        if (json != null) {
            response = new UpdateResponse();
            if (json.has("ret")) {
                response.setRet(json.optInt("ret"));
            }
            if (json.has("desc")) {
                response.setDesc(json.optString("desc"));
            }
            if (json.has("status")) {
                response.setStatus(json.optInt("status"));
            }
            if (json.has("url")) {
                response.setUrl(json.optString("url"));
            }
            if (json.has("appId")) {
                response.setAppId(json.optString("appId"));
            }
        }
        return response;
    }
}
