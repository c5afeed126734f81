/*
 * Process-wide singleton that owns three rule stores: QR code, URL-to-app-id and search engine. It
 * also keeps one refresh timestamp per store in the "rules" shared preferences. Each lookup first
 * schedules a background refresh when that timestamp is at least 12 hours old and no refresh for
 * that store is pending. It then creates the store lazily, but only when called off the main
 * thread. A refresh reads the local rule version, sends it through fetchRules, and passes each
 * reply section to its handler. The handler writes into the live store, or to disk when the store
 * is not built.
 */
package io.dcloud.appstream.rules;

import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;
import android.os.Looper;
import android.text.TextUtils;
import android.util.Pair;

import io.dcloud.appstream.qrcode.QrCodeHandler;
import io.dcloud.appstream.qrcode.rule.RuleSet;
import io.dcloud.appstream.qrcode.rule.ScanResult;
import io.dcloud.appstream.searchrules.SearchRuleManager;
import io.dcloud.appstream.searchrules.model.SearchResult;
import io.dcloud.appstream.searchrules.model.SearchRule;
import io.dcloud.appstream.urlrules.UrlRuleManager;
import io.dcloud.appstream.urlrules.model.Url2AppIdRule;
import io.dcloud.common.constant.StringConst;
import io.dcloud.common.util.NetTool;
import io.dcloud.common.util.ThreadPool;

import java.net.URLEncoder;
import java.util.List;

import org.json.JSONObject;

public class RulesManager {
	
	/**
	 * volatile so that the double-checked locking in getInstance publishes a fully built instance.
	 */
	private static volatile RulesManager instance = null;

	private Context context = null;

	private QrCodeHandler qrCodeStore = null;
	private UrlRuleManager url2AppIdStore = null;
	private SearchRuleManager searchEngineStore = null;

	/**
	 * Each flag blocks a second refresh task for its store while one is queued or running. The
	 * task clears it when it finishes, whether or not the server accepted the request.
	 */
	private volatile boolean qrCodeUpdating = false;
	private volatile boolean url2AppIdUpdating = false;
	private volatile boolean searchEngineUpdating = false;

	private SharedPreferences prefs;

	private RulesManager(Context context) {
		// Keeps the application context, so the long-lived singleton does not hold on to the
		// calling activity.
		this.context = context.getApplicationContext();
		prefs = this.context.getSharedPreferences("rules", Activity.MODE_PRIVATE);
	}

	public static RulesManager getInstance(Context context) {
		if (instance == null) {
			synchronized (RulesManager.class) {
				if (instance == null) {
					instance = new RulesManager(context);
				}
			}
		}
		return instance;
	}

	/**
	 * 解析二维码信息
	 * 
	 * @param activity
	 * @param content
	 * @param from
	 * @param scanListener 扫码结果回调
	 * @return 二维码结果数据
	 */
	public ScanResult getQrCode(Activity activity,String content, String from,QrCodeHandler.ScanListener scanListener) {
		checkQrCodeUpdate();

		// On the main thread the store is never built here, so this returns null unless initAll or
		// an earlier background call already created qrCodeStore.
		if (Looper.getMainLooper() != Looper.myLooper()) {
			initQrCodeStore();
		}

		ScanResult sr = null;
		// Returns null for a null activity, empty content or a store that has not been built yet.
		if (activity != null && !TextUtils.isEmpty(content) && qrCodeStore != null) {
			sr = qrCodeStore.handleScanResult(activity,content, from,scanListener);
		}
		return sr;
	}
	
	/**
	 * 解析URL获取对应的Appid
	 * 
	 * @param url
	 * @return
	 */
	public String getAppIdByUrl(String url) {
		checkUrl2AppIdUpdate();

		if (Looper.getMainLooper() != Looper.myLooper()) {
			initUrl2AppIdStore();
		}

		String sr = null;
		if (!TextUtils.isEmpty(url) && url2AppIdStore != null) {
			sr = url2AppIdStore.findAppId(url);
		}
		return sr;
	}

	/**
	 * 搜索引擎规则列表
	 *
	 * @return
	 */
	public List<SearchRule> getSearchEngines() {
		checkSearchEngineUpdate();

		if (Looper.getMainLooper() != Looper.myLooper()) {
			initSearchEngineStore();
		}

		List<SearchRule> p = null;
		if (searchEngineStore != null) {
			p = searchEngineStore.getSearchRules();
		}
		return p;
	}

	public void initQrCodeStore() {
		if (qrCodeStore == null) {
			qrCodeStore = new QrCodeHandler(context);
			qrCodeStore.ensureRuleSet();
		}
	}

	public void initUrl2AppIdStore() {
		if (url2AppIdStore == null) {
			url2AppIdStore = new UrlRuleManager(context);
			url2AppIdStore.ensureLoaded();
		}
	}

	public void initSearchEngineStore() {
		if (searchEngineStore == null) {
			searchEngineStore = new SearchRuleManager(context);
			searchEngineStore.ensureLoaded();
		}
	}

	public void initAll() {
		initQrCodeStore();
		initUrl2AppIdStore();
		initSearchEngineStore();
	}

	// 距上次更新超过 12 小时才重新请求规则
	private void checkQrCodeUpdate() {
		// A missing key reads as 0, so the first call always schedules a refresh. 43200000 ms is
		// 12 hours. The timestamp is written only when handleQrCodeRule gets ret 1, so a failed
		// request is retried on a later call once the task has cleared the flag.
		long lastUpdateTimes = prefs.getLong("qrCodeRequestUpdateTimes", 0);
		long interval = System.currentTimeMillis() - lastUpdateTimes;
		if (interval >= 43200000L && !qrCodeUpdating) {
			qrCodeUpdating = true;
			ThreadPool.self().addThreadTask(new Runnable() {
				@Override
				public void run() {
					requestQrCodeRules();
					qrCodeUpdating = false;
				}
			});
		}
	}

	/**
	 * Same 12-hour scheme as checkQrCodeUpdate, keyed by url2AppIdRequestUpdateTimes and guarded
	 * by url2AppIdUpdating.
	 */
	private void checkUrl2AppIdUpdate() {
		long lastUpdateTimes = prefs.getLong("url2AppIdRequestUpdateTimes", 0);
		long interval = System.currentTimeMillis() - lastUpdateTimes;
		if (interval >= 43200000L && !url2AppIdUpdating) {
			url2AppIdUpdating = true;
			ThreadPool.self().addThreadTask(new Runnable() {
				@Override
				public void run() {
					requestUrl2AppIdRules();
					url2AppIdUpdating = false;
				}
			});
		}
	}

	/**
	 * Same 12-hour scheme, keyed by searchEngineRequestUpdateTimes and guarded by
	 * searchEngineUpdating.
	 */
	private void checkSearchEngineUpdate() {
		long lastUpdateTimes = prefs.getLong("searchEngineRequestUpdateTimes", 0);
		long interval = System.currentTimeMillis() - lastUpdateTimes;
		if (interval >= 43200000L && !searchEngineUpdating) {
			searchEngineUpdating = true;
			ThreadPool.self().addThreadTask(new Runnable() {
				@Override
				public void run() {
					requestSearchEngineRules();
					searchEngineUpdating = false;
				}
			});
		}
	}

	public void requestQrCodeRules() {
		RuleSet rs = null;
		// The disk copy is preferred, and the bundled assets are used when the disk read returns
		// null. Without either, no request is sent, because the server needs the local version.
		RuleSet frd = QrCodeHandler.loadRuleSetFromDisk(context);
		if (frd == null || !(frd instanceof RuleSet)) {
			frd = QrCodeHandler.loadRuleSetFromAssets(context);
		}
		if (frd != null) {
			rs = frd;
		}
		if (rs != null) {
			fetchRules(new Pair<String, String>("qrcode", rs.getVersion()));
		}
	}

	public void requestUrl2AppIdRules() {
		Url2AppIdRule rs = null;
		Url2AppIdRule frd = UrlRuleManager.loadRulesFromDisk(context);
		if (frd == null || !(frd instanceof Url2AppIdRule)) {
			frd = UrlRuleManager.loadRulesFromAssets(context);
		}
		if (frd != null) {
			rs = frd;
		}
		if (rs != null) {
			fetchRules(new Pair<String, String>("url", rs.getVersion()));
		}
	}

	public void requestSearchEngineRules() {
		SearchResult rs = null;
		SearchResult frd = SearchRuleManager.loadRulesFromDisk(context);
		if (frd == null || !(frd instanceof SearchResult)) {
			frd = SearchRuleManager.loadRulesFromAssets(context);
		}
		if (frd != null) {
			rs = frd;
		}
		if (rs != null) {
			fetchRules(new Pair<String, String>("search", rs.getVersion()));
		}
	}

	@SuppressWarnings("unchecked")
	public void fetchRules(Pair<String,String>... request) {
		try {
			if (request != null && request.length > 0) {
				JSONObject req = new JSONObject();
				for (Pair<String, String> p : request) {
					if (p != null) {
						req.put(p.first, p.second);
					}
				}
				String versions = URLEncoder.encode(req.toString(), "utf-8");
				if (!TextUtils.isEmpty(versions)) {
					StringBuilder sb = new StringBuilder();
					sb.append(StringConst.STREAMAPP_KEY_BASESERVICEURL());
					sb.append("check/update/rules");
					sb.append("?versions=");
					sb.append(versions);
					byte[] rst = NetTool.httpGet(sb.toString());
					if (rst != null && rst.length > 0) {
						// Decodes the response with the platform default charset.
						String str = new String(rst);
						if (!TextUtils.isEmpty(str)) {
							JSONObject json = new JSONObject(str);
							if (json != null) {
								// Each reply section is handled on its own; a missing section
								// leaves that store and its timestamp unchanged.
								if (json.has("url")) {
									handleUrl2AppIdRule(json.optJSONObject("url"));
								}
								if (json.has("qrcode")) {
									handleQrCodeRule(json.optJSONObject("qrcode"));
								}
								if (json.has("search")) {
									handleSearchEngineRule(json.optJSONObject("search"));
								}
							}
						}
					}
				}
			}
		} catch (Exception exc) {
			exc.printStackTrace();
		}
	}

	public void handleQrCodeRule(JSONObject json) {
		if (json != null) {
			RuleSet rs = RuleSet.fromJson(json);
			// Only ret 1 counts as success and stamps the refresh time. Type 0 replaces the whole
			// rule set; any other type stamps the time but changes no rules.
			if (1 == rs.getRet()) {
				if (prefs != null) {
					prefs.edit().putLong("qrCodeRequestUpdateTimes", System.currentTimeMillis()).commit();
				}
				if (rs.getType() == 0) {
					// A loaded store is updated in memory. Otherwise the rules are saved to disk
					// for the store to load later.
					if (qrCodeStore != null) {
						qrCodeStore.setRuleSet(rs);
					} else {
						QrCodeHandler.saveRuleSet(context, rs);
					}
				}
			}
		}
	}

	public void handleUrl2AppIdRule(JSONObject json) {
		if (json != null) {
			Url2AppIdRule rs = Url2AppIdRule.fromJson(json);
			if (1 == rs.getRet()) {
				if (prefs != null) {
					prefs.edit().putLong("url2AppIdRequestUpdateTimes", System.currentTimeMillis()).commit();
				}
				if (rs.getType() == 0) {
					if (url2AppIdStore != null) {
						url2AppIdStore.setRules(rs);
					} else {
						UrlRuleManager.persistRules(context, rs);
					}
				} else if (1 == rs.getType()) {
					if (url2AppIdStore != null) {
						url2AppIdStore.mergeRules(rs);
					} else {
						UrlRuleManager.updateRules(context, rs);
					}
				}
			}
		}
	}

	public void handleSearchEngineRule(JSONObject json) {
		if (json != null) {
			SearchResult rs = SearchResult.fromJson(json);
			if (1 == rs.getRet()) {
				if (prefs != null) {
					prefs.edit().putLong("searchEngineRequestUpdateTimes", System.currentTimeMillis()).commit();
				}
				if (rs.getType() == 0) {
					if (searchEngineStore != null) {
						searchEngineStore.setRules(rs);
					} else {
						SearchRuleManager.persistRules(context, rs);
					}
				}
			}
		}
	}


	public QrCodeHandler getQrCodeStore() {
		return qrCodeStore;
	}

	public UrlRuleManager getUrl2AppIdStore() {
		return url2AppIdStore;
	}

	public SearchRuleManager getSearchEngineStore() {
		return searchEngineStore;
	}

	/**
	 * Clears the singleton and every store, so the next getInstance call builds a new manager with
	 * a fresh context.
	 */
	public void release() {
		context = null;
		instance = null;
		prefs = null;

		if (qrCodeStore != null) qrCodeStore.release();
		qrCodeStore = null;
		if (url2AppIdStore != null) url2AppIdStore.clear();
		url2AppIdStore = null;
		if (searchEngineStore != null) searchEngineStore.clear();
		searchEngineStore = null;
	}
}
