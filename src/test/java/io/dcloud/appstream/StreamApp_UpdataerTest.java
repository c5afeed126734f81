/*
 * Tests StreamApp_Updataer, the launcher's self-update. dispatchUpdateInfo reads a check answer
 * and may show a dialog. Confirming it queues a DownloadManager request. A download-complete
 * broadcast for that request ID starts the package installer through a FileProvider URI. The saved
 * state file records what was installed or cancelled, so an automatic check (type 0) stops
 * offering that version while a manual check (type 1) still offers it. installDownloadedUpdate
 * installs a download that completed while no broadcast was received, and it does so only once.
 */
package io.dcloud.appstream;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Application;
import android.app.DownloadManager;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Environment;
import android.os.Looper;
import android.support.v4.content.FileProvider;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDownloadManager;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.lang.reflect.Field;
import java.util.Map;

import io.dcloud.common.constant.StringConst;

/** The launcher's own update: the check's answer, the download, its install and the state kept between starts. */
@RunWith(RobolectricTestRunner.class)
public class StreamApp_UpdataerTest {
	/**
	 * An answer with status 1 offering version 1.1.0 (version_code 2) with a download URL and a
	 * description.
	 */
	private static final String NEWER = "{\"status\":1,\"url\":\"http://stream.example/download/streamapps-1.1.0.apk\",\"desc\":\"修复了若干问题\",\"version\":\"1.1.0\",\"version_code\":2}";
	private final Application app = RuntimeEnvironment.getApplication();
	private ActivityController<StreamAppMainActivity> controller;
	private StreamAppMainActivity activity;

	/** Public directories under the device's external storage, as on a device, and FileProvider's roots read afresh for this test's storage. */
	public static void deviceStorage() throws Exception {
		// Points external storage at the public-directory root and clears FileProvider's static
		// root cache by reflection, so the content URI is built from this test's storage.
		ShadowEnvironment.setExternalStorageDirectory(Environment.getExternalStoragePublicDirectory(null).toPath());
		Field cache = FileProvider.class.getDeclaredField("sCache");
		cache.setAccessible(true);
		((Map<?, ?>) cache.get(null)).clear();
	}

	@Before
	public void start() throws Exception {
		// Storage is set before the host starts, and the saved update-state file is deleted, so
		// each test begins with nothing remembered.
		deviceStorage();
		controller = Robolectric.buildActivity(StreamAppMainActivity.class).setup();
		activity = controller.get();
		new File(StringConst.STREAMAPP_KEY_ROOTPATH, "StreamappUpdata.info").delete();
	}

	/** The host left standing would start the next test's web apps from this test's application. */
	@After
	public void destroy() {
		controller.pause().stop().destroy();
	}

	/**
	 * Resets the shadow's dialog record so that null afterwards means this answer showed no
	 * dialog, and idles the main looper so a posted dialog is shown.
	 */
	private AlertDialog answer(String json, int type) {
		ShadowAlertDialog.reset();
		new StreamApp_Updataer(activity).dispatchUpdateInfo(json, activity, type);
		shadowOf(Looper.getMainLooper()).idle();
		return ShadowAlertDialog.getLatestAlertDialog();
	}

	/**
	 * Clicks a dialog button and runs whatever the click posted to the main looper.
	 */
	public static void click(AlertDialog dialog, int button) {
		dialog.getButton(button).performClick();
		shadowOf(Looper.getMainLooper()).idle();
	}

	@Test
	public void aNewerVersionIsDownloadedAndInstalledOnceAndNotOfferedAgainAfterARestart() {
		AlertDialog dialog = answer(NEWER, 0);
		assertEquals("修复了若干问题", shadowOf(dialog).getMessage().toString());
		// Confirming the offer queues exactly one download.
		click(dialog, DialogInterface.BUTTON_POSITIVE);
		ShadowDownloadManager downloads = shadowOf((DownloadManager) app.getSystemService(app.DOWNLOAD_SERVICE));
		assertEquals(1, downloads.getRequestCount());
		// The download ID is read from the updater's static instance, because the updater that
		// queued it is not kept by the test.
		long id = StreamApp_Updataer.instance.downloadId;
		DownloadManager.Request request = downloads.getRequest(id);
		assertEquals("http://stream.example/download/streamapps-1.1.0.apk", shadowOf(request).getUri().toString());
		File apk = new File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOWNLOADS), "streamapps-1.1.0.apk");
		assertEquals(apk.getPath(), shadowOf(request).getDestination().getPath());

		// Marking the request successful and broadcasting completion for its ID makes the updater
		// start the installer.
		shadowOf(request).setStatus(DownloadManager.STATUS_SUCCESSFUL);
		app.sendBroadcast(new Intent(DownloadManager.ACTION_DOWNLOAD_COMPLETE).putExtra(DownloadManager.EXTRA_DOWNLOAD_ID, id));
		shadowOf(Looper.getMainLooper()).idle();
		Intent install = shadowOf(app).getNextStartedActivity();
		assertEquals(Intent.ACTION_VIEW, install.getAction());
		assertEquals("application/vnd.android.package-archive", install.getType());
		// The APK is offered through a content URI from the app's FileProvider, not as a file
		// path.
		assertEquals("content://io.dcloud.streamapps.file/download/streamapps-1.1.0.apk", install.getData().toString());

		// the installed version is read back at the next start: an automatic check offers it no more, a manual one does
		assertNull(answer(NEWER, 0));
		assertNotNull(answer(NEWER, 1));
		// Once the update has been installed, nothing is left to install.
		assertFalse(new StreamApp_Updataer(activity).installDownloadedUpdate());
	}

	@Test
	public void aDownloadThatFinishedWhileTheAppWasGoneIsInstalledAtTheNextStart() {
		click(answer(NEWER, 1), DialogInterface.BUTTON_POSITIVE);
		// The activity finishes before the download is marked successful and no completion
		// broadcast is sent, as when the download ends while the app is gone.
		activity.finish();
		shadowOf(shadowOf((DownloadManager) app.getSystemService(app.DOWNLOAD_SERVICE)).getRequest(StreamApp_Updataer.instance.downloadId)).setStatus(DownloadManager.STATUS_SUCCESSFUL);
		// Clears earlier started activities so the next one read is the installer.
		shadowOf(app).clearNextStartedActivities();

		// A new updater finds the finished download and installs it, then reports nothing on a
		// second call.
		assertTrue(new StreamApp_Updataer(activity).installDownloadedUpdate());
		assertEquals("application/vnd.android.package-archive", shadowOf(app).getNextStartedActivity().getType());
		assertFalse(new StreamApp_Updataer(activity).installDownloadedUpdate());
	}

	@Test
	public void theCurrentVersionGetsTheLatestAnswerOnlyWhenAskedAndCancelIsRemembered() {
		// A "status 0" answer stays silent on an automatic check and shows only a toast on a
		// manual one.
		assertNull(answer("{\"status\":0}", 0));
		assertNull(ShadowToast.getLatestToast());
		assertNull(answer("{\"status\":0}", 1));
		assertEquals("已经是最新版本", ShadowToast.getTextOfLatestToast());

		// The neutral button cancels the offer, and a newly built updater reports 1.1.0 as the
		// last cancelled version.
		click(answer(NEWER, 1), DialogInterface.BUTTON_NEUTRAL);
		assertEquals("1.1.0", new StreamApp_Updataer(activity).lastCancelVersion);
	}
}
