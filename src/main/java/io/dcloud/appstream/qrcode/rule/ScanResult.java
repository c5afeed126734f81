/*
 * Carries the outcome of a matched rule or a chosen list item back to the caller; which fields are
 * filled depends on the action.
 */
package io.dcloud.appstream.qrcode.rule;

public class ScanResult {
    private String action;
    private String appId;
    /**
     * For app results this holds the parameter type name, "richurl" or "arguments", rather than an
     * address.
     */
    private String url;
    private String richUrl;
    private String arguments;
    /**
     * Holds the substituted url for scheme rules and browser list items.
     */
    private String link;
    private String toast;
    /**
     * Set only for scheme rules whose scheme template is non-empty.
     */
    private String scheme;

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

    public String getUrl() {
        return url;
    }

    public void setUrl(String url) {
        this.url = url;
    }

    public String getRichUrl() {
        return richUrl;
    }

    public void setRichUrl(String richUrl) {
        this.richUrl = richUrl;
    }

    public String getArguments() {
        return arguments;
    }

    public void setArguments(String arguments) {
        this.arguments = arguments;
    }

    public String getLink() {
        return link;
    }

    public void setLink(String link) {
        this.link = link;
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
}
