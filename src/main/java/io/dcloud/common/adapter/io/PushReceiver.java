/*
 * Turns a matching broadcast that carries a JSON payload into an activity launch. onReceive
 * filters by action and handles any failure; handle parses the "__json__" extra and queues a
 * background tid report. It then builds an Intent that either opens an app by appid, optionally
 * through a stream-app activity in another package, or views a plain URL, and starts it as a new
 * task.
 */
package io.dcloud.common.adapter.io;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.text.TextUtils;

import io.dcloud.common.util.BaseInfo;
import io.dcloud.common.util.TestUtil;
import io.dcloud.common.util.ThreadPool;

import org.json.JSONException;
import org.json.JSONObject;

public class PushReceiver extends BroadcastReceiver {
	@Override
	public void onReceive(Context context, Intent intent) {
		String action = intent.getAction();
		// The if has no braces, so it guards the whole try; anything thrown while parsing or
		// launching is printed and dropped, so the receiver itself never throws.
		if ("dcloud.push.broswer".equals(action))
		try{
			handle(context, intent);
		}catch(Exception e){
			e.printStackTrace();
		}
	}

	private void handle(final Context context, Intent intent) throws Exception {
		String json = intent.getStringExtra("__json__");
		// A missing or malformed "__json__" extra makes this constructor throw, which ends
		// handling before anything is reported or launched.
		JSONObject js = new JSONObject(json);
		String url = js.optString("url");//标准url地址
		final String srcAppid = intent.getStringExtra("appid");
		final String adid = intent.getStringExtra("adid");
		final String appId = js.optString("appid");
		final String tid = js.optString("tid");
		// The report is queued on the pool, so the launch below does not wait for it; 20 is passed
		// through unchanged.
		ThreadPool.self().addThreadTask(new Runnable(){

			@Override
			public void run() {
				TestUtil.PointTime.commitTid(context, srcAppid, tid, adid, 20);
			}});
		
		Intent in = new Intent();
		in.putExtra("__start_from__", 11);
		// appid takes priority: when both appid and url are present, url is ignored.
		boolean hasAppid = !TextUtils.isEmpty(appId);//是应用
		if (hasAppid) {
			in.setAction(Intent.ACTION_MAIN);//应用
			// Two known package names get their own activity class, and any other package gets
			// StreamAppMainActivity.
			if (js.has("streamapps")) {
				String sap = js.optString("streamapps");
				if("com.qihoo.appstore".equals(sap))
				{
					in.setClassName(sap, "io.dcloud.appstream.StreamAppListFakeActivity");
				}else if("com.aspire.mm".equals(sap)){
					in.setClassName(sap, "io.dcloud.StreamAppLauncherActivity");
				}else{
					in.setClassName(sap, "io.dcloud.appstream.StreamAppMainActivity");
				}
			} else if(BaseInfo.existsStreamEnv() ){
				in.setClassName(context.getPackageName(), "io.dcloud.appstream.StreamAppMainActivity");
			}
			in.putExtra("appid", appId);
			in.putExtra("is_stream_app", true);
			try {
				JSONObject param = js.optJSONObject("parameters");
				if (param != null) {
					boolean bNeedRules = false;
					if (param.opt("arguments") != null) {
						in.putExtra("__extras__", param.opt("arguments").toString());
						bNeedRules = true;
					}
					if (!TextUtils.isEmpty(param.optString("richurl"))) {
						in.putExtra("direct_page", param.optString("richurl"));
						in.putExtra("__start_first_web__", true);
						bNeedRules = true;
					}
					// rules_msg wraps the entire parameters object under action "app" whenever
					// arguments or richurl was added, e.g. {"action":"app","parameters":{...}}.
					if (bNeedRules) {
						JSONObject jo = new JSONObject( );
						jo.put("action", "app");
						jo.put("parameters", param);
						in.putExtra("rules_msg", jo.toString());
					}
				}
			} catch (JSONException e) {
				e.printStackTrace();
			}
		}else if(!TextUtils.isEmpty(url))//跳转到地址
		{
			in.setData(Uri.parse(url));
			in.setAction(Intent.ACTION_VIEW);
		}
		// A receiver's context is not an activity, so starting an activity from it needs
		// FLAG_ACTIVITY_NEW_TASK.
		in.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
		context.startActivity(in);
	}
}
