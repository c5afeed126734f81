/*
 * Sets up process-wide services when the app process starts. attachBaseContext runs first and
 * hands the base context to AdMgr. onCreate then tells AdMgr the app was created, stores this
 * object and its application context in static fields, and installs the crash handler. It then
 * initialises the image loader, starts the Weex engine with an ImageLoaderAdapter for images,
 * registers Weex extensions and initialises QuickAppManager. The two memory callbacks only log.
 */
package io.dcloud.application;

import android.app.Application;
import android.content.Context;

import com.nostra13.dcloudimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.ImageLoaderConfiguration;
import com.taobao.weex.InitConfig;
import com.taobao.weex.WXSDKEngine;

import io.dcloud.AdMgr;
import io.dcloud.common.adapter.util.Logger;
import io.dcloud.common.adapter.util.UEH;
import io.dcloud.qapp.cache.QuickAppManager;
import io.dcloud.qapp.extend.WeexRegistrar;
import io.dcloud.qapp.extend.image.ImageLoaderAdapter;

public class DCloudApplication extends Application {
	private static final String TAG = DCloudApplication.class.getSimpleName();
	/**
	 * Stays null until onCreate reaches setInstance, so getInstance returns null before that
	 * point.
	 */
	private static Context mInstance = null;
	private static DCloudApplication mApplication;
	public  boolean isQihooTrafficFreeValidate = true; 

	public static Context getInstance() {
		return mInstance;
	}

	/**
	 * Only the first non-null value sticks; later calls are ignored. Passing null leaves the field
	 * empty, so a later call can still set it.
	 */
	public static void setInstance(Context instance) {
		if(mInstance == null) mInstance = instance;
	}
	
	public static DCloudApplication self() {
		return mApplication;
	}
	@Override
	public void onCreate() {
		super.onCreate();
		AdMgr.onAppCreate(this);
		mApplication = this;
		setInstance(getApplicationContext());
        
     // 注册crashHandler
		UEH.catchUncaughtException(getApplicationContext());
		// 初始化图片加载器与 Weex 引擎
		ImageLoader.getInstance().init(ImageLoaderConfiguration.createDefault(this));
		WXSDKEngine.initialize(this, new InitConfig.Builder().setImgAdapter(new ImageLoaderAdapter()).build());
		WeexRegistrar.registerAll();
		QuickAppManager.init(this);
	}
	
	@Override
	protected void attachBaseContext(Context base) {
		super.attachBaseContext(base);
		AdMgr.onAppAttachBaseContext(base);
	}

	@Override
	public void onLowMemory() {
		super.onLowMemory();
		// Appends the heap limit from Runtime.maxMemory, in bytes, to the log message.
		Logger.e(TAG, "onLowMemory"+Runtime.getRuntime().maxMemory());
	}

	@Override
	public void onTrimMemory(int level) {
		super.onTrimMemory(level);
		Logger.e(TAG, "onTrimMemory");
	}
}
