// Stand-in for the maker's runtime library (io.dcloud.common.util.NetTool): real HTTP over HttpURLConnection, and the network check.
package io.dcloud.common.util;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.HashMap;
import java.util.Map;

public class NetTool {
	private static final int CONNECT_TIMEOUT = 10000;
	private static final int READ_TIMEOUT = 20000;

	/** GET url; the body of a 2xx answer, else null. */
	public static byte[] httpGet(String url) {
		return request(url, null, null, -1);
	}

	/** GET url; the body when the answer's status is expectedCode, else null. */
	public static byte[] httpGet(String url, int expectedCode) {
		return request(url, null, null, expectedCode);
	}

	/** GET url with the given request headers (may be null); the body of a 2xx answer, else null. */
	public static byte[] httpGet(String url, HashMap<String, String> headers) {
		return request(url, null, headers, -1);
	}

	/** POST body (UTF-8) to url with the given request headers (may be null); the body of a 2xx answer, else null. */
	public static byte[] httpPost(String url, String body, HashMap<String, String> headers) {
		return request(url, body == null ? "" : body, headers, -1);
	}

	public static boolean isNetworkAvailable(Context context) {
		ConnectivityManager cm = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
		NetworkInfo info = cm == null ? null : cm.getActiveNetworkInfo();
		return info != null && info.isConnected();
	}

	private static byte[] request(String url, String postBody, HashMap<String, String> headers, int expectedCode) {
		HttpURLConnection conn = null;
		InputStream in = null;
		try {
			conn = (HttpURLConnection) new URL(url).openConnection();
			conn.setConnectTimeout(CONNECT_TIMEOUT);
			conn.setReadTimeout(READ_TIMEOUT);
			if (headers != null) {
				for (Map.Entry<String, String> h : headers.entrySet()) conn.setRequestProperty(h.getKey(), h.getValue());
			}
			if (postBody != null) {
				conn.setRequestMethod("POST");
				conn.setDoOutput(true);
				if (headers == null || !headers.containsKey("Content-Type")) {
					conn.setRequestProperty("Content-Type", "application/x-www-form-urlencoded;charset=utf-8");
				}
				OutputStream out = conn.getOutputStream();
				out.write(postBody.getBytes("UTF-8"));
				out.close();
			}
			int code = conn.getResponseCode();
			if (expectedCode != -1 ? code != expectedCode : code / 100 != 2) return null;
			in = conn.getInputStream();
			ByteArrayOutputStream body = new ByteArrayOutputStream();
			byte[] buf = new byte[8192];
			for (int n; (n = in.read(buf)) != -1; ) body.write(buf, 0, n);
			return body.toByteArray();
		} catch (Exception e) {
			return null;
		} finally {
			IOUtil.close(in);
			if (conn != null) conn.disconnect();
		}
	}
}
