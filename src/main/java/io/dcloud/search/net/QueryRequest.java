/*
 * Builds a form-encoded search body, posts it to the search URL, and turns the reply into a Pair
 * of ResultCode ordinal and payload. On success, the payload is the parsed JSON with bookkeeping
 * keys removed. On every failure, it is the code's name.
 */
package io.dcloud.search.net;

import android.content.Context;
import android.text.TextUtils;
import android.util.Pair;

import org.json.JSONException;
import org.json.JSONObject;

import java.net.URLEncoder;

public class QueryRequest {

	public static Pair<Integer, Object> query(Context context, String queryString, int uuid) {
		UrlConfig.ResultCode code = UrlConfig.ResultCode.未知错误;
		if (!TextUtils.isEmpty(queryString)) {
			try {
				StringBuilder sb = new StringBuilder();
				// Only the query text is URL-encoded; the package name and uuid are appended as
				// is. For example, "a b" with uuid 7 gives query=a+b&pn=<package>&qapp=7.
				sb.append("query=").append(URLEncoder.encode(queryString, "UTF-8"));
				sb.append("&pn=").append(context.getPackageName());
				sb.append("&qapp=").append(uuid);
				Object obj = HttpClient.post(UrlConfig.SEARCH_URL, sb.toString(), null);
				if (obj instanceof byte[]) {
					byte[] bs = (byte[]) obj;
					if (bs != null && bs.length > 0) {
						JSONObject result = null;
						// Decoded with the platform default charset.
						String resStr = new String(bs);
						try {
							result = new JSONObject(resStr);
							// The server signals success with "ret" equal to 成功's ordinal, 0. A
							// reply with no "ret" key also reads as 0 through optInt and counts as
							// success.
							if (UrlConfig.ResultCode.成功.ordinal() == result.optInt("ret")) {
								if (result.has("baidu")) {
									if (1 == result.optInt("baidu")) {
									}
									result.remove("baidu");
								}
								/**
								 * 丢掉一些有的没的 重要的数据留着
								 */
								result.remove("ret");
								result.remove("desc");
								return new Pair<Integer, Object>(UrlConfig.ResultCode.成功.ordinal(), result);
							} else {
								code = UrlConfig.ResultCode.服务器错误;
							}
						} catch (JSONException e) {
							e.printStackTrace();
							code = UrlConfig.ResultCode.解析错误;
						}
					} else {
						code = UrlConfig.ResultCode.服务器无返回数据;
					}
				} else if (obj instanceof UrlConfig.ResultCode) {
					// A transport failure code from HttpClient passes through with its own ordinal
					// and name.
					UrlConfig.ResultCode e = (UrlConfig.ResultCode) obj;
					return new Pair<Integer, Object>(e.ordinal(), e.name());
				} else {
					code = UrlConfig.ResultCode.未知错误;
					return new Pair<Integer, Object>(code.ordinal(), code.name());
				}
			} catch (Exception e) {
				e.printStackTrace();
				code = UrlConfig.ResultCode.未知错误;
			}
		}
		return new Pair<Integer, Object>(code.ordinal(), code.name());
	}

}
