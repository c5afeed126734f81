/*
 * Decides once per app version whether quick apps run in a single process or in a pool of
 * container activities that each live in their own process, then launches apps to match. In
 * multi-process mode the constructor fills a pool from the manifest: idle container classes, a map
 * from app id to the container it holds, and a binding per container. The startApp path takes the
 * container already bound to the app, else an idle one, else evicts the least recently used
 * binding. addRunningClass and the two remove methods keep these structures consistent, all
 * synchronized on the singleton.
 */
package io.dcloud.qapp.cache;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.pm.ServiceInfo;
import android.os.Build;
import android.os.Bundle;
import android.text.TextUtils;
import android.util.Pair;

import io.dcloud.qapp.QuickAppBaseActivity;
import io.dcloud.qapp.log.DebugLog;
import io.dcloud.common.util.FileUtil;
import io.dcloud.qapp.manifest.ClassBinding;
import io.dcloud.qapp.service.MultiProcessService;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

public class AppManager {
	private static PackageInfo packageInfo = null;
	private static PackageManager packageManager = null;
	/**
	 * Volatile so the double-checked locking in getInstance never hands out a partly built
	 * instance.
	 */
	private static volatile AppManager instance = null;
	/**
	 * Taken from the MultiProcessCount meta-data; after the pool is built it is reset to the
	 * number of container classes actually loaded.
	 */
	private int multiProcessCount;
	private String processName;
	private String taskAffinity;
	private static String packageName;
	private MultiProcessService messengerService = null;
	/**
	 * Containers free to hand out; the head is taken first, and freed classes are inserted at
	 * index 0, so the most recently freed container is reused first.
	 */
	private List<Class> idleClasses = null;
	private List<Class> multiProcessClasses = null;
	/**
	 * Access-ordered, so its first key is the least recently used app and becomes the eviction
	 * victim. It stays null in single-process mode.
	 */
	private volatile Map<String, Class> classByAppId = null;
	private volatile Map<Class, ClassBinding> bindingByClass = null;
	/**
	 * At most one entry per distinct process name and per task affinity; filled by
	 * collectActivityInfo.
	 */
	private ArrayList<ActivityInfo> activityInfos = null;
	private Context context = null;
	private boolean singleProcessMode = true;

	private AppManager() {
	}

	private AppManager(Context context) {
		DebugLog.log("multi_process","QuickAppActivityManager.QuickAppActivityManager()");
		// Keeps the application context so the singleton never holds on to an Activity.
		this.context = context.getApplicationContext();
		packageName = this.context.getPackageName();
		processName = this.context.getApplicationInfo().processName;
		taskAffinity = this.context.getApplicationInfo().taskAffinity;
		try {
			packageManager = this.context.getPackageManager();
			packageInfo = packageManager.getPackageInfo(packageName, PackageManager.GET_PROVIDERS);
		} catch (PackageManager.NameNotFoundException e) {
			e.printStackTrace();
		}
		SharedPreferences sp = context.getSharedPreferences("AppActivityMgr", Context.MODE_PRIVATE);
		// The key includes versionCode, so the manifest check re-runs after an upgrade; for
		// versionCode 12 the key is "processModeInfo_12".
		String processModeInfo = sp.getString("processModeInfo_" + packageInfo.versionCode, "");
		// Empty means no decision stored for this version yet; any stored value other than the two
		// known strings leaves the default of single-process.
		if (TextUtils.isEmpty(processModeInfo)) {
			singleProcessMode = checkProcessMode();
			SharedPreferences.Editor editor = sp.edit();
			editor.putString("processModeInfo_" + packageInfo.versionCode,
			        singleProcessMode ? "ProcessModeSingle" : "ProcessModeMulti");
			// apply() writes asynchronously and only exists from API 9; older platforms fall back
			// to a blocking commit().
			if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.GINGERBREAD) {
				editor.apply();
			} else {
				editor.commit();
			}
		} else if ("ProcessModeMulti".equals(processModeInfo)) {
			singleProcessMode = false;
		} else if ("ProcessModeSingle".equals(processModeInfo)) {
			singleProcessMode = true;
		}
		if (!singleProcessMode) {
			Intent intent = new Intent();
			intent.setAction("QUICK_APP_SERVER_SEND_BROAD_CAST");
			// setPackage limits delivery of this broadcast to receivers in this package.
			intent.setPackage(packageName);
			intent.putExtra("FLAG", 3000);
			this.context.sendBroadcast(intent);
			//初始化数据，将多进程Activity数量和app绑定一对一
			initMultiProcessData();
		}
	}

	/**
	 * 获取单件
	 *
	 * @param context
	 * @return 单件
	 */
	public static AppManager getInstance(Context context) {
		DebugLog.log("multi_process","QuickAppActivityManager.getInstance()");
		// Only the first caller's context is used; contexts passed on later calls are ignored.
		if (null == instance) {
			synchronized (AppManager.class) {
				if (null == instance) {
					instance = new AppManager(context);
				}
			}
		}
		return instance;
	}

	public boolean isSingleProcess() {
		return singleProcessMode;
	}

	/**
	 * 设置MessengerService
	 *
	 * @param messengerService MessengerService
	 */
	public void setMessengerService(final MultiProcessService messengerService) {
		DebugLog.log("multi_process","QuickAppActivityManager.setMessengerService()");
		this.messengerService = messengerService;
	}

	/**
	 * A container is released only when no other app id still maps to it. It then loses its
	 * binding and goes to the front of the idle list. Expects the multi-process maps to exist.
	 */
	public synchronized void removeRunningClassByApp(String appId) {
		DebugLog.log("multi_process","QuickAppActivityManager.removeClass4RunningByApp(String appId)");
		if (TextUtils.isEmpty(appId)) {
			return;
		}
		Class clazz = classByAppId.remove(appId);
		//如果该Activity没有被使用，释放其绑定的进程
		if (clazz != null && !classByAppId.containsValue(clazz)) {
			bindingByClass.remove(clazz);
			if (!idleClasses.contains(clazz)) {
				idleClasses.add(0, clazz);
			}
		}
	}

	/**
	 * Classes outside the pool are ignored. In single-process mode every collection is null, so
	 * nothing changes. Only the first app id found for the class is unmapped.
	 */
	public synchronized void removeRunningClass(Class clazz) {
		DebugLog.log("multi_process","QuickAppActivityManager.removeClass4Running(Class clazz)");
		// as in addRunningClass: the web-app container ending its session is not freed into the pool
		if (null == clazz || (multiProcessClasses != null && !multiProcessClasses.contains(clazz))) {
			return;
		}
		if (bindingByClass != null) {
			bindingByClass.remove(clazz);
		}
		if (classByAppId != null && classByAppId.containsValue(clazz)) {
			// Iterating a HashMap copy lets entries be removed from the live map mid-loop and
			// avoids reordering its access order.
			Map<String, Class> tmpClassByAppId = new HashMap<String, Class>();
			tmpClassByAppId.putAll(classByAppId);
			Iterator iterator = tmpClassByAppId.keySet().iterator();
			while (iterator.hasNext()) {
				String key = (String) iterator.next();
				Class tmpClass = tmpClassByAppId.get(key);
				if (tmpClass == clazz) {
					classByAppId.remove(key);
					break;
				}
			}
			tmpClassByAppId.clear();
		}
		if (idleClasses != null && !idleClasses.contains(clazz)) {
			idleClasses.add(0, clazz);
		}
	}

	/**
	 * Takes the class out of the idle list and unmaps the first app id bound to a class of the
	 * same name, then maps every given id to it. Example: with {A→C1, B→C2},
	 * addRunningClass(["D"], C1) leaves {B→C2, D→C1}.
	 */
	public synchronized void addRunningClass(String[] appIds, Class clazz) {
		DebugLog.log("multi_process","QuickAppActivityManager.addClass2Running()");
		// Only the collected containers take a place in the pool; the web-app container, also a client of the
		// service, would otherwise be evicted for a quick app and handed out as its container.
		if (null == appIds || appIds.length <= 0 || null == clazz
				|| (multiProcessClasses != null && !multiProcessClasses.contains(clazz))) {
			return;
		}
		if (idleClasses != null) {
			idleClasses.remove(clazz);
		}
		if (classByAppId != null) {
			//保持映射的唯一性，防止映射对象产生变更导致映射关系失效
			Map<String, Class> tmpClassByAppId = new LinkedHashMap<String, Class>(classByAppId.size());
			tmpClassByAppId.putAll(classByAppId);
			Iterator iterator = tmpClassByAppId.keySet().iterator();
			while (iterator.hasNext()) {
				String key = (String) iterator.next();
				Class tmpClass = tmpClassByAppId.get(key);
				if (clazz.getName().equals(tmpClass.getName())) {
					iterator.remove();
					classByAppId.remove(key);
					break;
				}
			}
			tmpClassByAppId.clear();
			for (String _appId :
					appIds) {
				classByAppId.put(_appId, clazz);
			}
		}
		if (bindingByClass != null) {
			// Replaces any earlier binding; the process name comes from activityInfos and is null
			// for a class that was not collected.
			bindingByClass.put(clazz, new ClassBinding(clazz, getProcessName(clazz.getName())));
			ClassBinding binding = bindingByClass.get(clazz);
		}

	}

	/**
	 * The get() calls count as accesses, so looking up an app moves it to the back of the eviction
	 * order, while containsKey does not.
	 */
	public synchronized Class getRunningClass(String appId) {
		DebugLog.log("multi_process","QuickAppActivityManager.getClass4RunningAppActivities()");
		Class result = null;
		if (!TextUtils.isEmpty(appId) && classByAppId.containsKey(appId)) {
			result = classByAppId.get(appId);
			ClassBinding binding = bindingByClass.get(result);
		}
		return result;
	}

	public synchronized void startAppByMain(Intent intent) {
		DebugLog.log("multi_process","QuickAppActivityManager.startAppByMain()");
		// NEW_TASK is needed because the start goes through the application context rather than an
		// Activity.
		intent.addFlags(Intent.FLAG_ACTIVITY_NO_HISTORY);
		intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
		context.startActivity(intent);
	}

	public synchronized void startApp(Activity context, Intent intent) {
		DebugLog.log("multi_process","QuickAppActivityManager.startApp()-1");
		startApp(context, intent, null);
	}

	public synchronized void startApp(Activity context, Intent intent, Class prior) {
		DebugLog.log("multi_process","QuickAppActivityManager.startApp()-2");
		if (singleProcessMode) {//单进程
			startAppSingleProcess(context, intent);
		} else {//多进程
			startAppMultiProcess(context, intent, prior);
		}
	}

	private synchronized void startAppSingleProcess(Activity context, Intent intent) {
		DebugLog.log("multi_process","QuickAppActivityManager.startAppSingleProcess()");
		if (null == intent) {
			// 如果intent为空，则不启用快应用
			return;
		}
		if (null == intent.getComponent()
				|| null == intent.getComponent().getClass()
				|| !QuickAppBaseActivity.class.getName().equals(intent.getComponent().getClass().getName())) {
			// 如果启用的Activity不为快应用Activity，则更改为快应用默认Activity
			intent.setClass(this.context, QuickAppBaseActivity.class);
		}
		// In single-process mode every app runs in QuickAppBaseActivity inside the current
		// process; nothing is recorded in the pool.
		realStartApp(context, intent);
	}

	/**
	 * Returns (flag, class): 0 with the bound or idle class, 1 when another app was evicted, and
	 * (0, null) for an empty id. Example: pool {A→C1, B→C2} with A least recent and no idle class;
	 * a request for D notifies C1's client with FLAG 2001, removes its binder, frees C1 and
	 * returns (1, C1).
	 */
	public synchronized Pair<Integer, Class> getAvailableClass(String appId) {
		DebugLog.log("multi_process","QuickAppActivityManager.getAvailableClass()");
		Pair<Integer, Class> result = null;
		Class resultClass = null;
		int ret = 0;
		if (!TextUtils.isEmpty(appId)) {
			if (classByAppId != null && classByAppId.containsKey(appId)) {
				resultClass = classByAppId.get(appId);
				ClassBinding binding = bindingByClass.get(resultClass);
			}
			if (null == resultClass) {
				if (idleClasses != null && idleClasses.size() != 0) {
					//有空闲的
					Iterator<Class> iterator = idleClasses.iterator();
					// Takes the head of the list, the most recently freed container.
					resultClass = iterator.next();
					idleClasses.remove(resultClass);
				} else if (classByAppId != null && classByAppId.size() > 0) {
					// 没有空闲的，回收最早绑定的应用所占用的Activity
					Iterator<String> iterator = classByAppId.keySet().iterator();
					String oldAppId = iterator.next();
					// The victim is unmapped even when it has no binding or there is no messenger
					// service; it is still returned with flag 1, but it is then not pushed back to
					// the idle list.
					Class targetClazz = classByAppId.remove(oldAppId);
					ClassBinding binding = bindingByClass.get(targetClazz);
					if (binding != null) {
						DebugLog.log("multi_process","QuickAppActivityManager.getAvailableClass().targetClazz=" + targetClazz);
						if (null != messengerService) {
							final Bundle bundle = new Bundle();
							bundle.putInt("FLAG", 2001);
							DebugLog.log("multi_process","QuickAppActivityManager.getAvailableClass().targetClazz=" + targetClazz);
							int res = messengerService.sendMessageToClient(targetClazz, bundle);
							DebugLog.log("multi_process","QuickAppActivityManager.getAvailableClass().code=" + res);
							// A reply other than 1 is only logged; the eviction goes ahead.
							if (1 != res) {
								DebugLog.log("multi_process","QuickAppActivityManager.getAvailableClass().targetClazz=" + targetClazz);
							}
							messengerService.removeAppBinder(targetClazz);
							// Puts the class back on the idle list; the caller's addRunningClass
							// then takes it off again.
							removeRunningClass(targetClazz);
						}
					}
					resultClass = targetClazz;
					ret = 1;
				}
			}
		}
		result = new Pair<Integer, Class>(ret, resultClass);
		return result;
	}

	/**
	 * Requires an "appid" extra. A pool class given as prior is used directly, but if the app is
	 * already bound to a different container the launch is dropped rather than started twice.
	 */
	private synchronized void startAppMultiProcess(Activity context, Intent intent, Class prior) {
		DebugLog.log("multi_process","QuickAppActivityManager.startAppMultiProcess()");
		if (null == intent) {
			return;
		}
		String appId = intent.getStringExtra("appid");
		if (TextUtils.isEmpty(appId)) {
			return;
		}
		Class targetClazz = null;
		if (null != prior && multiProcessClasses.contains(prior)) {
			if (null != classByAppId.get(appId) && prior != classByAppId.get(appId)) {
				return;
			}
			// 若指定优先启用的进程，则先启用该进程
			targetClazz = prior;
		}
		if (null == targetClazz) {
			// 获取可用的进程
			Pair<Integer, Class> result = getAvailableClass(appId);
			targetClazz = result.second;
			// 判断是否需要刷新标记
			if (1 == result.first) {
				// Tells the reused container it held another app and must reload.
				intent.putExtra("reload", true);
			}
		}
		if (targetClazz != null) {
			// 建立应用与进程之间一对一的联系,app和Activity为一对一关系
			addRunningClass(new String[]{appId}, targetClazz);
			DebugLog.log("multi_process","QuickAppActivityManager.startAppMultiProcess().targetClazz=" + targetClazz);
			intent.setClass(this.context, targetClazz);
			// The intent is saved as a URI string under the container's class name before the
			// activity starts.
			FileUtil.saveData2Disk(this.context, intent.toUri(0), targetClazz.getName());
			realStartApp(context, intent);
		}
	}

	/**
	 * Starts from the calling Activity when one is given. Otherwise it uses the application
	 * context, where setFlags replaces any flags already on the intent with NEW_TASK alone.
	 */
	private synchronized void realStartApp(Activity context, Intent intent) {
		DebugLog.log("multi_process","QuickAppActivityManager.realStartApp()");
		if (null != intent && intent.hasExtra("appid")) {
			DebugLog.log("multi_process","appId=" + intent.getStringExtra("appid"));
			String appId = intent.getStringExtra("appid");
		}
		if (null != intent) {
			if (null != context) {
				DebugLog.log("multi_process","QuickAppActivityManager.realStartApp()-2");
				context.startActivity(intent);
			} else {
				DebugLog.log("multi_process","QuickAppActivityManager.realStartApp()-3");
				intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
				this.context.startActivity(intent);
			}
		}
	}

	/**
	 * 检查进程模式
	 *
	 * @return boolean true 为单进程模式
	 */
	private boolean checkProcessMode() {
		DebugLog.log("multi_process","QuickAppActivityManager.checkProcessMode()");
		boolean result = true;

		PackageManager packageManager = context.getPackageManager();
		try {
			// 1、检查是否配置了多进程容器数量，若没有配置或数量<=0，视为单进程模式
			Bundle metaData = packageManager.getApplicationInfo(packageName, PackageManager.GET_META_DATA).metaData;
			if(null == metaData || !metaData.containsKey("MultiProcessCount")) {
				return result;
			}
			int count = metaData.getInt("MultiProcessCount");
			if(count <= 0){
				return result;
			}
			this.multiProcessCount = count;
			// 2、检查是否存在进程容器service
			ServiceInfo[] serviceInfos = packageManager.getPackageInfo(packageName, PackageManager.GET_SERVICES).services;
			boolean hasProcessContainerService = false;
			if(null != serviceInfos && serviceInfos.length != 0){
				for(ServiceInfo serviceInfo : serviceInfos){
					if (MultiProcessService.class.getName().equals(serviceInfo.name)
							&& processName.equals(serviceInfo.processName)){
						hasProcessContainerService = true;
						break;
					}
				}
			}
			if(!hasProcessContainerService){
				return result;
			}
			// 3、检查是否存在进程容器Activity
			ActivityInfo[] activityInfos = packageManager.getPackageInfo(packageName, PackageManager.GET_ACTIVITIES).activities;
			if(null != activityInfos && activityInfos.length != 0){
				for(ActivityInfo activityInfo : activityInfos){
					// A container must be singleTask and have its own non-empty process and task
					// affinity, both different from the application's.
					if(ActivityInfo.LAUNCH_SINGLE_TASK == activityInfo.launchMode
							&& !TextUtils.isEmpty(activityInfo.processName)
							&& !processName.equals(activityInfo.processName)
							&& !TextUtils.isEmpty(activityInfo.taskAffinity)
							&& !taskAffinity.equals(activityInfo.taskAffinity)){
						try {
							if(isSubclassOfBase(Class.forName(activityInfo.name))) {
								return false;
							}
						} catch (ClassNotFoundException e) {
							e.printStackTrace();
						}
					}
				}
			}
		} catch (Throwable e) {
			e.printStackTrace();
		}

		return result;
	}

	/**
	 * Adds an activity only if neither its process name nor its task affinity matches one already
	 * collected. Example: after (P1, T1), (P2, T1) is skipped and (P2, T2) is added.
	 */
	private void collectActivityInfo(ActivityInfo activityInfo) {
		DebugLog.log("multi_process","QuickAppActivityManager.collectActivityInfos()");
		if (null == activityInfos) {
			activityInfos = new ArrayList<ActivityInfo>();
		}
		if (activityInfos.isEmpty()) {
			activityInfos.add(activityInfo);
		} else {
			for (ActivityInfo _activityInfo : activityInfos) {
				if (_activityInfo.processName.equals(activityInfo.processName)
						|| _activityInfo.taskAffinity.equals(activityInfo.taskAffinity)) {
					return;
				}
			}
			activityInfos.add(activityInfo);
		}
	}

	/**
	 * 初始化数据，将多进程Activity数量和app绑定一对一
	 */
	private void initMultiProcessData() {
		DebugLog.log("multi_process","QuickAppActivityManager.initMultiProcessData()");
		try {
			// Collection stops once this many containers are gathered. With a count of 3 and five
			// eligible activities, only the first three distinct ones are kept.
			multiProcessCount = packageManager.getApplicationInfo(packageName, PackageManager.GET_META_DATA).metaData.getInt
					("MultiProcessCount");
			ActivityInfo[] declaredActivities;
			declaredActivities = packageManager.getPackageInfo(packageName, PackageManager.GET_ACTIVITIES).activities;
			if (null == declaredActivities || declaredActivities.length == 0) {
				return;
			}
			for (ActivityInfo activityInfo : declaredActivities) {
				if (ActivityInfo.LAUNCH_SINGLE_TASK == activityInfo.launchMode
						&& !TextUtils.isEmpty(activityInfo.processName)
						&& !processName.equals(activityInfo.processName)
						&& !TextUtils.isEmpty(activityInfo.taskAffinity)
						&& !taskAffinity.equals(activityInfo.taskAffinity)) {
					try {
						if (isSubclassOfBase(Class.forName(activityInfo.name))) {
							collectActivityInfo(activityInfo);
							if (multiProcessCount == activityInfos.size()) {
								break;
							}
						}
					} catch (ClassNotFoundException e) {
						e.printStackTrace();
					}
				}
			}
			if (null != activityInfos && activityInfos.size() > 0) {
				idleClasses = Collections.synchronizedList(new ArrayList<Class>(activityInfos.size()));
				multiProcessClasses = Collections.synchronizedList(new ArrayList<Class>(activityInfos.size()));
				// The true argument makes both maps access-ordered, which the eviction in
				// getAvailableClass relies on.
				classByAppId = Collections.synchronizedMap(new LinkedHashMap<String, Class>(activityInfos.size(), 0.75f, true));
				bindingByClass = Collections.synchronizedMap(new LinkedHashMap<Class, ClassBinding>(activityInfos.size(), 0.75f, true));

				for (ActivityInfo activityInfo : activityInfos) {
					try {
						idleClasses.add(Class.forName(activityInfo.name));
					} catch (ClassNotFoundException e) {
						e.printStackTrace();
					}
				}
				multiProcessClasses.addAll(idleClasses);
				// Classes that failed to load are not counted, so the count matches the real pool
				// size.
				multiProcessCount = idleClasses.size();
			}
		} catch (PackageManager.NameNotFoundException e) {
			e.printStackTrace();
		}
	}

	/**
	 * Linear search over the collected containers; returns null for any class not in the pool.
	 */
	private String getProcessName(String className) {
		if (activityInfos != null && activityInfos.size() > 0) {
			for (int i = 0; i < activityInfos.size(); i++) {
				ActivityInfo activityInfo = activityInfos.get(i);
				if (activityInfo.name.equals(className)) {
					return activityInfo.processName;
				}
			}
		}
		return null;
	}

	/**
	 * Walks superclasses only, starting above clazz. QuickAppBaseActivity itself yields false,
	 * while a subclass of a subclass of it yields true.
	 */
	private boolean isSubclassOfBase(Class clazz) {
		boolean isSubclass = false;
		Class base = clazz;
		if (null != base) {
			do {
				base = base.getSuperclass();
				if (null == base) {
					break;
				}
				String tmpClzName = base.getName();
				if (!QuickAppBaseActivity.class.getName().equals(tmpClzName)) {
					continue;
				} else {
					isSubclass = true;
					break;
				}
			} while (true);
		}
		return isSubclass;
	}
}
