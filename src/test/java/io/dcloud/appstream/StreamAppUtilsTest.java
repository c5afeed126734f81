package io.dcloud.appstream;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.net.Uri;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;

import io.dcloud.appstream.share.Streamapp_Share;
import io.dcloud.common.util.BaseInfo;

/** App ids read from links and scans; the share chooser; clearing the apps and the web data. */
@RunWith(RobolectricTestRunner.class)
public class StreamAppUtilsTest {
	private final Application app = RuntimeEnvironment.getApplication();

	@Test
	public void readsTheAppIdOfAStreamappLinkOrAScannedUrl() {
		assertEquals("H5A1B2C01", StreamAppUtils.getAppId(new Intent().setData(Uri.parse("streamapp://H5A1B2C01?__am=t"))));
		assertEquals("H5A1B2C02", StreamAppUtils.parseAppId(new Intent().putExtra("url", "http://apps.example/s/H5A1B2C02?__streamapp")));
		assertNull(StreamAppUtils.parseAppId(new Intent().putExtra("url", "http://apps.example/?__streamapp")));
		assertEquals("" + app.getResources().getDisplayMetrics().widthPixels, StreamAppUtils.getIconUrlParam(app));
	}

	@Test
	public void sharesTitleAndLinkThroughTheChooser() throws Exception {
		Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
		new Streamapp_Share(StreamAppManager.getInstance()).sendShare(activity,
				new JSONObject().put("title", "分享").put("content", "流应用").put("href", "http://share.example/"));
		Intent chooser = shadowOf(activity).getNextStartedActivity();
		Intent send = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
		assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
		assertEquals("流应用 http://share.example/", send.getStringExtra(Intent.EXTRA_TEXT));
	}

	@Test
	public void clearsTheCachedAppsAndTheWebViewData() throws Exception {
		File page = new File(BaseInfo.sBaseFsAppsPath, "H5A1B2C01/www/index.html");
		File storage = new File(app.getApplicationInfo().dataDir, "app_webview/Default/Local Storage/leveldb");
		assertTrue(page.getParentFile().mkdirs() && page.createNewFile() && storage.mkdirs());
		StreamAppDataCleaner.clearStorageData(app);
		StreamAppDataCleaner.clearWebAppData(app);
		assertFalse(page.exists());
		assertFalse(new File(app.getApplicationInfo().dataDir, "app_webview").exists());
	}
}
