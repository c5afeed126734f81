/*
 * Tests MultiProcessBaseActivity, the container StreamAppManager starts for web apps. openStarted
 * takes the intent the manager started and builds the container from it. Before each test the
 * MultiProcessService is bound. The container's page and title are read from
 * StreamAppActionBarUtil.rootView. The tests cover loading a page by app ID, the exit guide that
 * can pin a shortcut, closing the container through the service's binder, and keeping this
 * container apart from the quick-app containers AppManager hands out.
 */
package io.dcloud.multiprocess.activity;

import static io.dcloud.qapp.QuickAppBaseActivityTest.waitFor;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Application;
import android.content.Intent;
import android.content.pm.ShortcutInfo;
import android.content.pm.ShortcutManager;
import android.os.Bundle;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.CheckBox;
import android.widget.TextView;

import org.junit.After;
import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;

import io.dcloud.appstream.StreamAppManager;
import io.dcloud.appstream.StreamR;
import io.dcloud.appstream.actionbar.StreamAppActionBarUtil;
import io.dcloud.qapp.aidl.IMultiProcessServer;
import io.dcloud.qapp.cache.AppManager;
import io.dcloud.qapp.cache.AppManagerTest;
import io.dcloud.qapp.service.MultiProcessService;
import standin.server.StandInServer;

/** Web apps opened through StreamAppManager run in the web-app container, which holds a session with MultiProcessService. */
@RunWith(RobolectricTestRunner.class)
public class MultiProcessBaseActivityTest {
	private final Application app = RuntimeEnvironment.getApplication();
	private MultiProcessService service;
	private ActivityController<MultiProcessBaseActivity> container;

	@BeforeClass
	public static void startServer() {
		StandInServer.start();
	}

	@Before
	public void bindService() throws Exception {
		// Binds the service through AppManagerTest's helper, so the container can open its
		// session.
		service = AppManagerTest.bindService();
	}

	@After
	public void destroy() {
		// Skips containers a test has already destroyed.
		if (container != null && !container.get().isDestroyed()) {
			container.pause().stop().destroy();
		}
	}

	/** The container started by the last StreamAppManager call. */
	private MultiProcessBaseActivity openStarted() {
		Intent started = shadowOf(app).getNextStartedActivity();
		assertEquals(MultiProcessBaseActivity.class.getName(), started.getComponent().getClassName());
		// Builds the container from the started intent and idles the main looper so its posted
		// setup runs.
		container = Robolectric.buildActivity(MultiProcessBaseActivity.class, started).setup();
		shadowOf(Looper.getMainLooper()).idle();
		return container.get();
	}

	/**
	 * The page is the first child of the root view's second child.
	 */
	public static WebView page() {
		return (WebView) ((ViewGroup) StreamAppActionBarUtil.rootView.getChildAt(1)).getChildAt(0);
	}

	/**
	 * The title must be visible before its first child's text is read.
	 */
	private static String title(MultiProcessBaseActivity activity) {
		assertEquals(View.VISIBLE, StreamAppActionBarUtil.getTitleView(activity).getVisibility());
		return ((TextView) StreamAppActionBarUtil.getTitleView(activity).getChildAt(0)).getText().toString();
	}

	@Test
	public void anAppOpenedByIdShowsThePageItsDetailGivesUnderItsName() throws Exception {
		// Only the app ID is given, so the page and the name come from the app's detail, which the
		// container loads.
		StreamAppManager.getInstance().startApplicationMultiParames("H5A1B2C01", null, null, null, null, 4, "barcode");
		MultiProcessBaseActivity activity = openStarted();
		assertEquals("H5A1B2C01", activity.mCurrentAppId);
		// Waits because the detail arrives asynchronously before the page is loaded.
		waitFor(() -> "http://weather.apps.example/".equals(shadowOf(page()).getLastLoadedUrl()));
		assertEquals("天气预报", title(activity));
	}

	@Test
	public void backOnAFirstStartOffersTheDesktopShortcutThenClosesTheApp() {
		// Grants the launcher permission that the shortcut step needs.
		shadowOf(app).grantPermissions("com.android.launcher.permission.INSTALL_SHORTCUT");
		StreamAppManager.getInstance().startApplicationMultiParames("__W2A__m.news.example", "新闻", null, null, null, -1, null);
		MultiProcessBaseActivity activity = openStarted();
		// Reports the page as finished, so that a back press opens the exit guide for this app.
		shadowOf(page()).getWebViewClient().onPageFinished(page(), "http://m.news.example");
		activity.onBackPressed();
		AlertDialog guide = (AlertDialog) ShadowDialog.getLatestDialog();
		assertEquals("是否退出\"新闻\"", ((TextView) guide.findViewById(StreamR.STREAMAPP_BACK_GUIDE_TITLE)).getText().toString());
		((CheckBox) guide.findViewById(StreamR.STREAMAPP_BACK_GUIDE_CHECKBOX)).setChecked(true);
		// With the box checked, confirming pins a shortcut that reopens the app by ID and closes
		// the container.
		guide.findViewById(StreamR.STREAMAPP_BACK_GUIDE_SURE).performClick();

		ShortcutInfo shortcut = app.getSystemService(ShortcutManager.class).getPinnedShortcuts().get(0);
		assertEquals("新闻", shortcut.getShortLabel().toString());
		assertEquals("__W2A__m.news.example", shortcut.getIntent().getStringExtra("appid"));
		assertTrue(activity.isFinishing());
	}

	@Test
	public void theContainerHoldsASessionWithTheServiceWhichNamesItAndClosesItOnRequest() throws Exception {
		StreamAppManager.getInstance().startApplicationUnStoreup("H5A1B2C02");
		MultiProcessBaseActivity activity = openStarted();
		assertEquals(MultiProcessBaseActivity.class.getName(), activity.getSDKShortCurActivityName());
		Bundle close = new Bundle();
		// A bundle with FLAG 1014 and the container's class, sent through the service binder as a
		// client would send it, finishes that container.
		close.putInt("FLAG", 1014);
		close.putSerializable("APP_CLASS", MultiProcessBaseActivity.class);
		IMultiProcessServer.Stub.asInterface(service.onBind(null)).onClientSendData2Server(close, null);
		assertTrue(activity.isFinishing());
		container.pause().stop().destroy();
		Bundle finish = new Bundle();
		finish.putInt("FLAG", 2001);
		// Once the container is destroyed, a message to its class returns 0.
		assertEquals(0, service.sendMessageToClient(MultiProcessBaseActivity.class, finish));
	}

	@Test
	public void quickAppsNeverTakeTheWebAppsContainerNorGetItWhenItCloses() {
		StreamAppManager.getInstance().startApplicationUnStoreup("H5A1B2C02");
		MultiProcessBaseActivity activity = openStarted();
		AppManager manager = AppManager.getInstance(app);
		// Six quick apps each get a container from AppManager, and addRunningClass marks it as
		// taken.
		for (int i = 1; i <= 6; i++) {
			// getAvailableClass returns a pair whose second element is the container class.
			Class<?> quickAppContainer = manager.getAvailableClass("com.example.qapp" + i).second;
			assertNotEquals(MultiProcessBaseActivity.class, quickAppContainer);
			manager.addRunningClass(new String[]{"com.example.qapp" + i}, quickAppContainer);
		}
		assertFalse(activity.isFinishing());
		// its session ends when it closes, which frees no quick-app container
		container.pause().stop().destroy();
		// Destroying the web-app container does not make it available to a seventh quick app.
		assertNotEquals(MultiProcessBaseActivity.class, manager.getAvailableClass("com.example.qapp7").second);
	}
}
