/*
 * Holds one choice in a list rule's action sheet: the caption shown, the action run when it is
 * chosen, and the toast, app id, url and parameters. handleScanResult copies these into the
 * sub-result and substitutes the scanned text for the app, browser and toast actions.
 */
package io.dcloud.appstream.qrcode.rule;

import java.io.Serializable;

import org.json.JSONObject;

public class RuleItem implements Serializable {
    private String caption; // 提示文字
    /**
     * handleScanResult acts on clipboard, app, browser and toast; any other value is passed on
     * unchanged in the sub-result.
     */
    private String action;  // 处理方式
    private String clipboard;  // 拷贝的文字
    private String toast;   // 弹出的消息
    private String appId;   // 5+App标识
    private String url;     // 打开网页的地址
    private RuleParameters parameters;  // 5+App参数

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

    public void setClipboard(String clipboard) {
        this.clipboard = clipboard;
    }

    public String getToast() {
        return toast;
    }

    public void setToast(String toast) {
        this.toast = toast;
    }

    public String getAppId() {
        return appId;
    }

    public void setAppId(String appId) {
        this.appId = appId;
    }

    public String getUrl() {
        return url;
    }

    public void setUrl(String url) {
        this.url = url;
    }

    public RuleParameters getParameters() {
        return parameters;
    }

    public void setParameters(RuleParameters parameters) {
        this.parameters = parameters;
    }

    /**
     * 将json对象转换为实体对象
     */
    public static RuleItem fromJson(JSONObject json) {
        if (json != null) {
            // Each field stays null unless its key is present.
            RuleItem item = new RuleItem();
            if (json.has("caption")) {
                item.setCaption(json.optString("caption"));
            }
            if (json.has("action")) {
                item.setAction(json.optString("action"));
            }
            if (json.has("clipboard")) {
                item.setClipboard(json.optString("clipboard"));
            }
            if (json.has("toast")) {
                item.setToast(json.optString("toast"));
            }
            if (json.has("appid")) {
                item.setAppId(json.optString("appid"));
            }
            if (json.has("url")) {
                item.setUrl(json.optString("url"));
            }
            if (json.has("parameters")) {
                // Set only when "parameters" is an object; otherwise fromJson gets null and
                // returns null.
                RuleParameters parameters = RuleParameters.fromJson(json.optJSONObject("parameters"));
                if (parameters != null) {
                    item.setParameters(parameters);
                }
            }

            return item;
        }

        return null;
    }
}
