/*
 * Runs a search query through QueryRequest and returns the parsed JSON only when the result code
 * equals the success ordinal. CallbackHandler delivers results on its Handler's thread: a message
 * with what 0 carries an error Pair of code and message, and what 1 carries a JSONObject result.
 */
package io.dcloud.search;

import android.content.Context;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.Message;
import android.text.TextUtils;
import android.util.Pair;

import io.dcloud.search.net.QueryRequest;
import io.dcloud.search.net.UrlConfig;

import java.lang.ref.SoftReference;

import org.json.JSONObject;

public class QueryClient {

	public interface ResultCallback {
		public void onSuccess(JSONObject result);

		public void onError(int code, String message);
	}

	private static CallbackHandler uiHandler = null;
	private static CallbackHandler backgroundHandler = null;
	private static HandlerThread handlerThread = null;
	private static ResultCallback callback = null;
	private static String lastQuery = null;

	/**
	 * Returns null for a null context, an empty query, or any non-success code, so callers cannot
	 * tell failure causes apart. The call blocks on an HTTP request.
	 */
	public static JSONObject query(Context context, String queryString, int uuid) {
		if (context != null && !TextUtils.isEmpty(queryString)) {
			Pair<Integer, Object> pair = QueryRequest.query(context, queryString, uuid);
			if (pair != null && UrlConfig.ResultCode.成功.ordinal() == pair.first) {
				return (JSONObject) pair.second;
			}
		}
		return null;
	}

	public static class CallbackHandler extends Handler {
		/**
		 * Held as a soft reference, so once the callback is collected, messages are dropped
		 * without notice.
		 */
		private SoftReference<ResultCallback> callbackRef;

		@Override
		public void handleMessage(Message msg) {
			super.handleMessage(msg);
			switch (msg.what) {
			case 0: {
				// The instanceof check guards the cast only as far as Pair; its element types are
				// not verified.
				if (callbackRef != null && callbackRef.get() != null && msg.obj instanceof Pair) {
					Pair<Integer, String> info = (Pair<Integer, String>) msg.obj;
					callbackRef.get().onError(info.first, info.second);
				}
			}
				break;
			case 1: {
				if (callbackRef != null && callbackRef.get() != null) {
					callbackRef.get().onSuccess((JSONObject) msg.obj);
				}
			}
				break;
			}
		}

	}
}
