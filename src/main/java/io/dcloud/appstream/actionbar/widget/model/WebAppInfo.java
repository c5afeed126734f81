/*
 * Plain holder for one app entry: its id, name, icon, url, title and numeric type, plus a webview
 * held through a SoftReference.
 */
package io.dcloud.appstream.actionbar.widget.model;

import io.dcloud.common.DHInterface.IWebview;

import java.lang.ref.SoftReference;

public class WebAppInfo {
	private String appId;
	private String name;
	private String icon;
	private String url;
	private String title;
	private int type;
	/**
	 * Under memory pressure the garbage collector may clear the SoftReference. getWebview then
	 * returns null, just as it does before setWebview is called.
	 */
	private SoftReference<IWebview> webview;

	public String getAppId() {
		return appId;
	}

	public void setAppId(String appId) {
		this.appId = appId;
	}

	public String getName() {
		return name;
	}

	public void setName(String name) {
		this.name = name;
	}

	public String getIcon() {
		return icon;
	}

	public void setIcon(String icon) {
		this.icon = icon;
	}

	public String getUrl() {
		return url;
	}

	public void setUrl(String url) {
		this.url = url;
	}

	public IWebview getWebview() {
		return (webview == null ? null : webview.get());
	}

	public void setWebview(IWebview webview) {
		this.webview = new SoftReference<IWebview>(webview);
	}

	public String getTitle() {
		return title;
	}

	public void setTitle(String title) {
		this.title = title;
	}

	public int getType() {
		return type;
	}

	public void setType(int type) {
		this.type = type;
	}

}
