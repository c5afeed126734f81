/*
 * Tests StreamAppManager starting apps while a StreamAppMainActivity host is running. Extras on
 * the host's intent at the time of a start are copied onto the started app's intent. The manager's
 * installed list keeps one entry per app ID, with a count of its starts. The started intents are
 * read newest first.
 */
package io.dcloud.appstream;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

import java.util.ArrayList;

/** Apps the stream-app main screen opens carry the launch extras put on its intent. */
@RunWith(RobolectricTestRunner.class)
public class StreamAppMainActivityTest {
	private final Application app = RuntimeEnvironment.getApplication();

	@Test
	public void appsOpenedFromTheMainScreenAreListedOnceEachWithItsLaunchExtras() {
		ActivityController<StreamAppMainActivity> host = Robolectric.buildActivity(StreamAppMainActivity.class).setup();
		StreamAppManager manager = StreamAppManager.getInstance();
		// Extras put on the host intent before a start are copied onto that start's intent and are
		// removed again before the next start.
		host.get().getIntent().putExtra("__start_from__", 5).putExtra("__name__", "天气预报");
		manager.startApplicationUnStoreup("H5A1B2C01");
		host.get().getIntent().removeExtra("__start_from__");
		host.get().getIntent().removeExtra("__name__");
		// Opens a web app with a name, a JSON extras string and a launcher. The -1 argument leaves
		// the start-from value unset, which the later hasExtra check shows.
		manager.startApplicationMultiParames("__W2A__m.news.example", "新闻", null, "{\"tab\":2}", null, -1, "browser", "third:news");
		// A second start of the same app with the true flag carries __am and is not marked as a
		// first start.
		manager.startApplicationUnStoreup("H5A1B2C01", null, true);

		// the latest start first
		Intent again = shadowOf(app).getNextStartedActivity();
		// getNextStartedActivity pops the newest start, so the re-open of the first app comes back
		// first.
		assertFalse(again.getBooleanExtra("__app_is_first_start__", true));
		assertTrue(again.getBooleanExtra("__am", false));
		Intent second = shadowOf(app).getNextStartedActivity();
		assertEquals("__W2A__m.news.example", second.getStringExtra("appid"));
		assertEquals("{\"tab\":2}", second.getStringExtra("__extras__"));
		assertEquals("browser", second.getStringExtra("__launcher__"));
		assertFalse(second.hasExtra("__start_from__"));
		Intent first = shadowOf(app).getNextStartedActivity();
		assertEquals(5, first.getIntExtra("__start_from__", -1));
		assertEquals("天气预报", first.getStringExtra("__name__"));
		assertTrue(first.getBooleanExtra("__app_is_first_start__", false));

		ArrayList<StreamAppInfo> installed = manager.getInstalledAppList();
		// Starting the first app twice still gives two entries: that app once with 2 runtimes,
		// then the web app.
		assertEquals(2, installed.size());
		assertEquals("H5A1B2C01", installed.get(0).appId);
		assertEquals("天气预报", installed.get(0).appName);
		assertEquals(2, installed.get(0).runtimes);
		assertEquals("新闻", installed.get(1).appName);
		host.destroy();
	}

	@Test
	public void theNameTheHostWasStartedWithGoesOnlyWithTheFirstAppItOpens() {
		// The host itself starts with a name extra and not with one added later.
		ActivityController<StreamAppMainActivity> host = Robolectric.buildActivity(StreamAppMainActivity.class, new Intent().putExtra("__name__", "天气预报")).setup();
		StreamAppManager manager = StreamAppManager.getInstance();
		manager.startApplicationUnStoreup("H5A1B2C01");
		manager.startApplicationUnStoreup("H5A1B2C03");
		// The newest start, the second app, lacks the name, and the installed list shows that only
		// the first app took it.
		assertFalse(shadowOf(app).getNextStartedActivity().hasExtra("__name__"));
		ArrayList<StreamAppInfo> installed = manager.getInstalledAppList();
		assertEquals("天气预报", installed.get(0).appName);
		assertNotEquals("天气预报", installed.get(1).appName);
		host.destroy();
	}
}
