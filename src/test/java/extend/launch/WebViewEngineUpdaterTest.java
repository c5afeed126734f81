/*
 * Follows WebViewEngineUpdater through a download's life. The first request enqueues one
 * DownloadManager job and stores its id and version in the "settingConfig" preferences. While the
 * job runs, repeat requests start nothing. A completion broadcast sends a successful file to the
 * installer. Once the WebView user agent reports the downloaded version, the stored record is
 * removed.
 */
package extend.launch;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.app.DownloadManager;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Environment;
import android.os.Looper;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.fakes.RoboWebSettings;
import org.robolectric.shadows.ShadowDownloadManager;

import java.io.File;

import io.dcloud.appstream.StreamApp_UpdataerTest;

/** The WebView engine's update: downloaded once, remembered while it runs, installed when done, forgotten once the engine has it. */
@RunWith(RobolectricTestRunner.class)
public class WebViewEngineUpdaterTest {
    private static final String URL = "http://stream.example/download/webview-120.0.6099.230.apk";
    private final Application app = RuntimeEnvironment.getApplication();
    /**
     * The updater keeps its record here under newWebViewEngineDownloadId and
     * newWebViewEngineDownloadVersion.
     */
    private final SharedPreferences settings = app.getSharedPreferences("settingConfig", Context.MODE_PRIVATE);
    private final ShadowDownloadManager downloads = shadowOf((DownloadManager) app.getSystemService(Context.DOWNLOAD_SERVICE));
    private Activity activity;

    @Before
    public void start() throws Exception {
        StreamApp_UpdataerTest.deviceStorage();
        activity = Robolectric.buildActivity(Activity.class).setup().get();
    }

    /**
     * Sets the shadowed job's status, then broadcasts completion for that id. Idling the main
     * looper lets the updater's receiver read the status and act on it.
     */
    private void finish(long id, int status) {
        shadowOf(downloads.getRequest(id)).setStatus(status);
        app.sendBroadcast(new Intent(DownloadManager.ACTION_DOWNLOAD_COMPLETE).putExtra(DownloadManager.EXTRA_DOWNLOAD_ID, id));
        shadowOf(Looper.getMainLooper()).idle();
    }

    @Test
    public void theEngineIsDownloadedOnceAndInstalledWhenItsDownloadCompletes() {
        // The first call returns a non-null value and enqueues the download. Its id and version
        // are then read back from the preferences.
        assertNotNull(WebViewEngineUpdater.installOrDownloadWebViewEngine(activity, "120.0.6099.230", URL));
        long id = settings.getLong("newWebViewEngineDownloadId", -1);
        assertEquals("120.0.6099.230", settings.getString("newWebViewEngineDownloadVersion", null));
        DownloadManager.Request request = downloads.getRequest(id);
        assertEquals(URL, shadowOf(request).getUri().toString());
        // The title, "WebView " plus the version, is also the downloaded file's name, as the
        // content URI below shows.
        assertEquals("WebView 120.0.6099.230", shadowOf(request).getTitle().toString());

        // while it runs, asking again starts nothing
        shadowOf(request).setStatus(DownloadManager.STATUS_RUNNING);
        // A running job with the same version makes the call return null and enqueue nothing, so
        // the count stays 1.
        assertNull(WebViewEngineUpdater.installOrDownloadWebViewEngine(activity, "120.0.6099.230", URL));
        assertEquals(1, downloads.getRequestCount());

        // a failed download installs nothing; a finished one goes to the installer
        finish(id, DownloadManager.STATUS_FAILED);
        // A failed job starts no activity. Only STATUS_SUCCESSFUL leads to the installer.
        assertNull(shadowOf(app).getNextStartedActivity());
        finish(id, DownloadManager.STATUS_SUCCESSFUL);
        Intent install = shadowOf(app).getNextStartedActivity();
        assertEquals("application/vnd.android.package-archive", install.getType());
        // The install goes through a content URI under the io.dcloud.streamapps.file authority,
        // with the space in the file name encoded as %20.
        assertEquals("content://io.dcloud.streamapps.file/download/WebView%20120.0.6099.230.apk", install.getData().toString());
    }

    @Test
    public void aRememberedDownloadIsWatchedWhileItRunsAndForgottenOnceTheEngineReportsItsVersion() throws Exception {
        WebViewEngineUpdater.installOrDownloadWebViewEngine(activity, "120.0.6099.230", URL);
        long id = settings.getLong("newWebViewEngineDownloadId", -1);
        shadowOf(downloads.getRequest(id)).setStatus(DownloadManager.STATUS_RUNNING);
        // While the remembered job runs, the check registers and returns a receiver. It is
        // unregistered here so it cannot catch the completion broadcasts later in this test.
        BroadcastReceiver watcher = WebViewEngineUpdater.checkWebViewEngineDownload(activity);
        assertNotNull(watcher);
        activity.unregisterReceiver(watcher);

        // once downloaded, a new ask installs the file already there
        shadowOf(downloads.getRequest(id)).setStatus(DownloadManager.STATUS_SUCCESSFUL);
        File apk = new File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOWNLOADS), "WebView 120.0.6099.230.apk");
        apk.getParentFile().mkdirs();
        assertTrue(apk.createNewFile());
        // Once the job has succeeded and the file exists, a new request installs that file at
        // once, returns null and downloads nothing more.
        assertNull(WebViewEngineUpdater.installOrDownloadWebViewEngine(activity, "120.0.6099.230", URL));
        assertEquals(apk.getName(), shadowOf(app).getNextStartedActivity().getData().getLastPathSegment());

        RoboWebSettings.setDefaultUserAgentOverride("Mozilla/5.0 (Linux; Android 9) AppleWebKit/537.36 (KHTML, like Gecko) Chrome/61.0.3163.98 Mobile Safari/537.36");
        try {
            // The engine version is parsed from the default user agent, here 61.0.3163.98.
            assertEquals("61.0.3163.98", WebViewEngineUpdater.getWebViewVersion(activity));
            assertNull(WebViewEngineUpdater.checkWebViewEngineDownload(activity));
            // An engine still older than the remembered version gets no receiver, but the record
            // stays.
            assertEquals(id, settings.getLong("newWebViewEngineDownloadId", -1));
            RoboWebSettings.setDefaultUserAgentOverride("Mozilla/5.0 (Linux; Android 9) AppleWebKit/537.36 (KHTML, like Gecko) Chrome/120.0.6099.230 Mobile Safari/537.36");
            assertNull(WebViewEngineUpdater.checkWebViewEngineDownload(activity));
            // Once the user agent reports 120.0.6099.230 the record is removed, and the version no
            // longer counts as downloading.
            assertFalse(settings.contains("newWebViewEngineDownloadId"));
            assertFalse(WebViewEngineUpdater.isDownloadingVersion(activity, "120.0.6099.230"));
        } finally {
            // The override is static, so it is reset even if an assertion fails, keeping the
            // default user agent for later tests.
            RoboWebSettings.setDefaultUserAgentOverride(null);
        }
    }
}
