/*
 * Drives AuditManager's channel check against the server started by StandInServer and checks what
 * the result does. A passing channel is stored in the "init" preferences and is read back by a new
 * instance. An unlisted channel, set through the manifest meta-data, gives a false isAudit, and a
 * page id then opens in BrowserActivity. The singleton is released before and after each test, so
 * no result carries over.
 */
package extend.assist;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.Context;
import android.content.Intent;

import org.junit.After;
import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.concurrent.Executors;

import extend.ui.BrowserActivity;
import standin.server.StandInServer;

/** The store gate: the server's check/store for the manifest's channel and version, saved and read back; restricted mode opens pages in the browser. */
@RunWith(RobolectricTestRunner.class)
public class AuditManagerTest {
	final Application app = RuntimeEnvironment.getApplication();

	@BeforeClass
	public static void startServer() {
		StandInServer.start();
	}

	/**
	 * Running release() on both sides of every test means each one starts from an empty instance
	 * and leaves nothing cached for the next.
	 */
	@Before
	@After
	public void release() {
		AuditManager.getInstance(app).release();
	}

	/**
	 * Runs the blocking checkSync on its own thread and waits on the Future, so the main looper is
	 * not the thread doing the request. It then returns the flag the check left behind.
	 */
	boolean checkOffMain() throws Exception {
		return Executors.newSingleThreadExecutor().submit(() -> {
			AuditManager.getInstance(app).checkSync(null);
			return AuditManager.getInstance(app).isAudit();
		}).get();
	}

	@Test
	public void aPassedChannelIsSavedAndReadBackWithoutAskingAgain() throws Exception {
		// Before any check the gate is enabled but isAudit is still false, so true later can only
		// come from the check.
		assertTrue(AuditManager.getInstance(app).isAuditEnabled());
		assertFalse(AuditManager.getInstance(app).isAudit());
		assertTrue(checkOffMain());
		assertTrue(app.getSharedPreferences("init", Context.MODE_PRIVATE).getBoolean("1_streamapps_audit", false));

		// After release a new instance answers true with no checkSync, so the value must come from
		// the stored preference above.
		AuditManager.getInstance(app).release();
		assertTrue(AuditManager.getInstance(app).isAudit());
	}

	@Test
	public void anUnlistedChannelIsRestrictedAndOpensPagesInTheBrowser() throws Exception {
		// Changing the shadowed package's meta-data before the check makes the server see a
		// channel it does not list.
		shadowOf(app.getPackageManager()).getInternalMutablePackageInfo(app.getPackageName()).applicationInfo.metaData
				.putString("DCLOUD_STREAMAPP_CHANNEL", "another-store");
		assertFalse(checkOffMain());

		Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
		AuditManager gate = AuditManager.getInstance(app);
		// resolveUrl turns the "__W2A__" id into a page address, and openBrowser starts
		// BrowserActivity with that address in WEB_URL.
		gate.openBrowser(activity, gate.resolveUrl(null, "__W2A__m.weibo.cn"));
		Intent opened = shadowOf(activity).getNextStartedActivity();
		assertEquals(BrowserActivity.class.getName(), opened.getComponent().getClassName());
		assertEquals("http://m.weibo.cn", opened.getStringExtra(BrowserActivity.WEB_URL));
	}
}
