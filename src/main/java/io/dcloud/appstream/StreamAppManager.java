/*
 * Opens stream apps in MultiProcessBaseActivity and keeps a record on disk of every app opened.
 * Both public start paths first build the intent in launchIntent, then call start, which records
 * the launch, flags first starts and picks the context to launch from. The record is an ordered
 * map from appid to JSON, and it is read and rewritten whole on every launch.
 */
package io.dcloud.appstream;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.text.TextUtils;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.Map;

import io.dcloud.common.util.FileUtil;
import io.dcloud.common.util.ReflectUtils;
import io.dcloud.multiprocess.activity.MultiProcessBaseActivity;

/**
 * 流应用管理：按 appid 在 web 应用容器（MultiProcessBaseActivity）中打开流应用，记录打开过的应用。
 * 宿主界面（StreamAppMainActivity，桌面继承它）在自己的 intent 上放的启动参数
 * （__start_from__、__name__、from_barcode）随下一次启动带给流应用。
 */
public class StreamAppManager {
	/** 扫码打开的应用 */
	public static final String SPECIAL_APP_BARCODE = "barcode";
	/** 打开过的应用：appid -> StreamAppInfo 的 JSON，按首次打开的顺序；清除数据时删除 */
	private static final String FIRST_START_RECORD = "appFirstStartRecord";
	/**
	 * Preferences file for recordSpecialApp, holding one key per entry type with the last appid.
	 */
	private static final String SPECIAL_APPS = "streamapp_special_apps";

	private static final StreamAppManager instance = new StreamAppManager();
	/**
	 * Set and cleared by StreamAppMainActivity. While it is null, launches go through the
	 * application context in a new task.
	 */
	private Activity currentContext;

	public static StreamAppManager getInstance() {
		return instance;
	}

	/** 运行中的 Application */
	private static Context context() {
		return ReflectUtils.getApplicationContext();
	}

	/** 承载流应用的界面（桌面），没有时为 null。 */
	public Activity getCurrentContext() {
		return currentContext;
	}

	void setCurrentContext(Activity activity) {
		currentContext = activity;
	}

	/** 记录某类特殊入口（如扫码）最近打开的应用。 */
	public static void recordSpecialApp(String type, String appId) {
		context().getSharedPreferences(SPECIAL_APPS, Context.MODE_PRIVATE).edit().putString(type, appId).apply();
	}

	public void startApplicationMultiParames(String appId, String name, String richUrl, String arguments, Intent intent, int startFrom, String launcher) {
		startApplicationMultiParames(appId, name, richUrl, arguments, intent, startFrom, launcher, null);
	}

	/**
	 * 打开流应用。
	 * @param name 应用名，可为 null
	 * @param richUrl 直接打开的页面，可为 null
	 * @param arguments 传给应用的参数，可为 null
	 * @param intent 带其它启动参数的 intent，可为 null
	 * @param startFrom 启动来源，小于 0 时不指定
	 * @param launcher 打开它的入口，可为 null
	 * @param source 来源类型，可为 null
	 */
	public void startApplicationMultiParames(String appId, String name, String richUrl, String arguments, Intent intent, int startFrom, String launcher, String source) {
		Intent start = launchIntent(appId, intent);
		if (!TextUtils.isEmpty(name)) {
			start.putExtra("__name__", name);
		}
		if (!TextUtils.isEmpty(richUrl)) {
			start.putExtra("direct_page", richUrl);
			start.putExtra("__start_first_web__", true);
		}
		if (!TextUtils.isEmpty(arguments)) {
			start.putExtra("__extras__", arguments);
		}
		// This runs after launchIntent, so a value of 0 or more overrides a start source copied
		// from the host. The -1 that StreamAppMainActivity passes when the extra is missing keeps
		// the host's value.
		if (startFrom >= 0) {
			start.putExtra("__start_from__", startFrom);
		}
		// launcher and source are tested only for null, so an empty string is still sent, unlike
		// name, richUrl and arguments.
		if (launcher != null) {
			start.putExtra("__launcher__", launcher);
		}
		if (source != null) {
			start.putExtra("__source_type__", source);
		}
		start(appId, start);
	}

	public void startApplicationUnStoreup(String appId) {
		startApplicationUnStoreup(appId, null, false);
	}

	/** 打开流应用；debug 为 true 时以测试模式运行。 */
	public void startApplicationUnStoreup(String appId, Intent intent, boolean debug) {
		Intent start = launchIntent(appId, intent);
		if (debug) {
			start.putExtra("__am", true);
		}
		start(appId, start);
	}

	/** 打开过的流应用，按首次打开的顺序；返回的列表归调用者所有。 */
	public ArrayList<StreamAppInfo> getInstalledAppList() {
		ArrayList<StreamAppInfo> list = new ArrayList<StreamAppInfo>();
		for (Map.Entry<String, String> app : readRecord().entrySet()) {
			// The map's insertion order gives the order in which apps were first opened.
			list.add(StreamAppInfo.fromJson(app.getKey(), app.getValue()));
		}
		return list;
	}

	private Intent launchIntent(String appId, Intent intent) {
		Intent start = intent == null ? new Intent() : new Intent(intent);
		Intent host = currentContext == null ? null : currentContext.getIntent();
		if (host != null) {
			// __start_from__ and __name__ from the host fill in only what the caller didn't set,
			// but from_barcode always overrides.
			if (host.hasExtra("__start_from__") && !start.hasExtra("__start_from__")) {
				start.putExtra("__start_from__", host.getIntExtra("__start_from__", 0));
			}
			if (host.hasExtra("__name__") && !start.hasExtra("__name__")) {
				start.putExtra("__name__", host.getStringExtra("__name__"));
			}
			if (host.hasExtra("from_barcode")) {
				start.putExtra("from_barcode", host.getBooleanExtra("from_barcode", false));
			}
			// The host's extras are removed after they are copied once. For example, a home screen
			// opened from a barcode passes from_barcode only to the first app it starts.
			host.removeExtra("__start_from__");
			host.removeExtra("__name__");
			host.removeExtra("from_barcode");
		}
		start.putExtra("appid", appId);
		return start;
	}

	private void start(String appId, Intent start) {
		// record runs before every launch, so the first-start flag is true only when appid had no
		// entry yet.
		start.putExtra("__app_is_first_start__", record(appId, start.getStringExtra("__name__")));
		start.setClass(context(), MultiProcessBaseActivity.class);
		if (currentContext != null) {
			currentContext.startActivity(start);
		} else {
			start.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
			context().startActivity(start);
		}
	}

	/** 记下这次打开；返回是否首次打开。 */
	private synchronized boolean record(String appId, String name) {
		LinkedHashMap<String, String> apps = readRecord();
		String saved = apps.get(appId);
		StreamAppInfo info = saved == null ? new StreamAppInfo() : StreamAppInfo.fromJson(appId, saved);
		long now = System.currentTimeMillis();
		info.appId = appId;
		// An empty name keeps the saved name, so a launch without a name doesn't erase it.
		if (!TextUtils.isEmpty(name)) {
			info.appName = name;
		}
		if (saved == null) {
			info.installData = now;
		}
		info.runtimes++;
		info.lastRunDate = String.valueOf(now);
		apps.put(appId, info.toJson().toString());
		// Putting an existing key keeps its position in a LinkedHashMap, so the order stays by
		// first launch.
		FileUtil.saveData2Disk(context(), apps, FIRST_START_RECORD);
		return saved == null;
	}

	@SuppressWarnings("unchecked")
	private LinkedHashMap<String, String> readRecord() {
		Object saved = FileUtil.readData4Disk(context(), FIRST_START_RECORD);
		// Anything other than a LinkedHashMap, including nothing saved yet, gives an empty map, so
		// the record starts fresh.
		return saved instanceof LinkedHashMap ? (LinkedHashMap<String, String>) saved : new LinkedHashMap<String, String>();
	}
}
