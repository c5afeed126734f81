/*
 * Tests the receiver for the "dcloud.push.broswer" broadcast, which reads a JSON payload from the
 * "__json__" extra. A payload with a url is opened with ACTION_VIEW. A payload with an appid
 * starts StreamAppLauncherActivity with the app ID, the page from parameters.richurl and a rules
 * message whose action is "app".
 */
package io.dcloud.common.adapter.io;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.os.Looper;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class PushReceiverTest {
	private final Application app = RuntimeEnvironment.getApplication();

	/**
	 * Sends the push to this package only, runs the receiver on the main looper and returns the
	 * activity it started.
	 */
	private Intent push(String json) {
		app.sendBroadcast(new Intent("dcloud.push.broswer").setPackage(app.getPackageName()).putExtra("__json__", json).putExtra("appid", "src1"));
		shadowOf(Looper.getMainLooper()).idle();
		return shadowOf(app).getNextStartedActivity();
	}

	@Test
	public void aPushedUrlIsOpenedInTheBrowser() {
		Intent opened = push("{\"url\":\"http://news.example/a\",\"tid\":\"t1\"}");
		assertEquals(Intent.ACTION_VIEW, opened.getAction());
		assertEquals("http://news.example/a", opened.getDataString());
	}

	@Test
	public void aPushedAppStartsInTheNamedStoreWithItsPageAndRules() throws Exception {
		Intent opened = push("{\"appid\":\"app7\",\"streamapps\":\"com.aspire.mm\",\"parameters\":{\"richurl\":\"http://apps.example/p\"}}");
		assertEquals(Intent.ACTION_MAIN, opened.getAction());
		// An app push goes to the launcher activity and is marked as a stream app.
		assertEquals("io.dcloud.StreamAppLauncherActivity", opened.getComponent().getClassName());
		assertEquals("app7", opened.getStringExtra("appid"));
		assertTrue(opened.getBooleanExtra("is_stream_app", false));
		assertEquals("http://apps.example/p", opened.getStringExtra("direct_page"));
		// The rules message is a JSON string whose action tells the launcher to open an app.
		assertEquals("app", new JSONObject(opened.getStringExtra("rules_msg")).getString("action"));
	}
}
