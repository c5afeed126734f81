/*
 * Gives lowercase host names from URLs and reduces a host to its root domain. It keeps three
 * labels when the host ends in a two-letter top-level label preceded by a label from SECOND_LEVEL,
 * and two labels otherwise.
 */
package io.dcloud.appstream.util;

import android.net.Uri;
import android.text.TextUtils;

import java.util.Arrays;
import java.util.List;

/**
 * URL的主机名与根域名。
 */
public class UrlHelper {

	/** 国家顶级域名下的二级域名，例如 sina.com.cn 的 com。 */
	private static final List<String> SECOND_LEVEL = Arrays.asList("com", "net", "org", "gov", "edu", "co", "ac");

	public static boolean isEmpty(String str) {
		return TextUtils.isEmpty(str);
	}

	/**
	 * 主机名（不含协议、端口、路径和参数），小写；取不到时返回null。
	 */
	public static String getHostName(String url) {
		String host = Uri.parse(url).getHost();
		// Uri.getHost is null for strings without an authority, such as relative paths; null is
		// passed through as is.
		return host == null ? null : host.toLowerCase();
	}

	/**
	 * 根域名，例如 mail.yahoo.cn 为 yahoo.cn，news.sina.com.cn 为 sina.com.cn。
	 */
	public static String getRootDomain(String host) {
		String[] labels = host.split("\\.");
		int n = labels.length;
		// Hosts with one or two labels, such as "localhost" or "a.com", are returned unchanged.
		if (n <= 2) {
			return host;
		}
		// For news.sina.com.cn the labels are news, sina, com, cn: "cn" has two letters and "com"
		// is listed, so keep is 3, giving sina.com.cn. For mail.yahoo.cn, "yahoo" is not listed,
		// so keep is 2, giving yahoo.cn.
		int keep = labels[n - 1].length() == 2 && SECOND_LEVEL.contains(labels[n - 2]) ? 3 : 2;
		return TextUtils.join(".", Arrays.copyOfRange(labels, n - keep, n));
	}
}
