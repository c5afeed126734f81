/*
 * Holds the primary and mirror host prefixes, the search endpoint built on the primary host, and
 * ResultCode, whose ordinals serve as numeric result codes.
 */
package io.dcloud.search.net;

public final class UrlConfig {
	
	public static String THIRD_PREFIX = "third:";

	private static String getPrimaryHost() {
		return "http://search-primary.example/";
	}
	
	/**
	 * The mirror is checked first, so a URL containing both hosts counts as a mirror URL and is
	 * not retried.
	 */
	public static boolean isPrimaryUrl(String url) {
		if (!url.contains(getMirrorHost())) {
			return url.contains(getPrimaryHost());
		} else {
			return false;
		}
	}

	// 镜像服务器域名
	private static String getMirrorHost() {
		return "http://search-mirror.example/";
	}

	public static String toMirrorUrl(String url) {
		return url.replace(getPrimaryHost(), getMirrorHost());
	}

	final static String SEARCH_URL = getPrimaryHost() + "uni/search";

	public enum ResultCode {
		/**
		 * Order matters because ordinals are exchanged as codes; 成功 must stay at 0.
		 */
		成功, 未知错误, 连接失败, 网络错误, 服务器无返回数据, 解析错误, 服务器错误
	}
}
