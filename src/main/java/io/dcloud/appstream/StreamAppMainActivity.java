/*
 * Registers itself with StreamAppManager as the screen that launches stream apps. An intent
 * carrying an appid, whether at creation or on reuse, opens that app with its page, arguments and
 * start source.
 */
package io.dcloud.appstream;

import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;

import io.src.dcloud.adapter.DCloudBaseActivity;

/**
 * 承载流应用的主界面（桌面继承它）：StreamAppManager 从这里打开流应用。
 * 带 appid 启动时（如点击推送）打开该应用，richurl 页面和参数一并带上。
 */
public class StreamAppMainActivity extends DCloudBaseActivity {

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		StreamAppManager.getInstance().setCurrentContext(this);
		// Skipped when the activity is recreated, for example after rotation, so the same intent
		// doesn't open the app twice.
		if (savedInstanceState == null) {
			openApp(getIntent());
		}
	}

	@Override
	protected void onNewIntent(Intent intent) {
		super.onNewIntent(intent);
		// setIntent makes the new intent the one StreamAppManager later reads launch extras from.
		setIntent(intent);
		openApp(intent);
	}

	@Override
	protected void onDestroy() {
		StreamAppManager manager = StreamAppManager.getInstance();
		// A newer instance may already have registered, and clearing the field then would drop it.
		if (manager.getCurrentContext() == this) {
			manager.setCurrentContext(null);
		}
		super.onDestroy();
	}

	private void openApp(Intent intent) {
		String appId = intent.getStringExtra("appid");
		if (!TextUtils.isEmpty(appId)) {
			StreamAppManager.getInstance().startApplicationMultiParames(appId, null, intent.getStringExtra("direct_page"),
					intent.getStringExtra("__extras__"), null, intent.getIntExtra("__start_from__", -1), null);
		}
	}

	/**
	 * 检查更新发现新版本时由 StreamApp_Updataer 调用；桌面覆盖它来提示用户。
	 * @param version 新版本名
	 * @param versionCode 新版本号
	 */
	public void streamBaseNeedUpdate(String version, int versionCode) {
	}
}
