/*
 * Builds the Launcher, moves to the apps page so the settings page is created, and taps each
 * settings row. It checks that switches persist and are read by the web-app container. It follows
 * profile, privacy, share and feedback to the screens or choosers they start, and checks that
 * clear data empties every store it owns. It also runs the app update check against a newer, an
 * equal and an unreachable server, and covers the WebView engine row. Each test starts its own
 * launcher, and @After destroys it and waits for the start work.
 */
package extend.ui;

import static io.dcloud.qapp.QuickAppBaseActivityTest.waitFor;
import static io.dcloud.qapp.StartQuickApp.settle;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Application;
import android.app.DownloadManager;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageInfo;
import android.content.pm.ResolveInfo;
import android.net.Uri;
import android.os.Looper;
import android.view.View;
import android.webkit.CookieManager;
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
import org.robolectric.fakes.RoboWebSettings;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.util.HashMap;

import com.android.launcher3.AppsPageTest;
import com.android.launcher3.Launcher;
import com.android.launcher3.Workspace;

import extend.assist.CacheManager;
import extend.bean.AppInfo;
import io.dcloud.appstream.StreamAppManager;
import io.dcloud.appstream.StreamApp_Updataer;
import io.dcloud.appstream.StreamApp_UpdataerTest;
import io.dcloud.common.adapter.util.PlatformUtil;
import io.dcloud.common.util.BaseInfo;
import io.dcloud.common.util.FileUtil;
import io.dcloud.multiprocess.activity.MultiProcessBaseActivity;
import io.dcloud.multiprocess.activity.MultiProcessBaseActivityTest;
import io.dcloud.streamapps.R;
import standin.server.StandInServer;

/** The settings page of the home screen: each row's job, as the Launcher builds the panel. */
@RunWith(RobolectricTestRunner.class)
public class AboutSettingPanelTest {
    private final Application app = RuntimeEnvironment.getApplication();
    private ActivityController<Launcher> controller;
    private Launcher launcher;

    @BeforeClass
    public static void startServer() {
        StandInServer.start();
    }

    @Before
    public void storage() throws Exception {
        StreamApp_UpdataerTest.deviceStorage();
    }

    @After
    public void finishStartWork() throws InterruptedException {
        destroy();
        AppsPageTest.finishStartWork();
    }

    public void destroy() {
        if (controller != null && !launcher.isDestroyed()) {
            controller.pause().stop().destroy();
        }
    }

    /** Starts the home screen on the apps page, so that the pager holds its neighbours, the history and the settings pages. */
    private void start() throws InterruptedException {
        // Jumping to page 2 without animation and then calling settle() gives the pager time to
        // create the neighbouring history and settings pages before any row is looked up.
        controller = Robolectric.buildActivity(Launcher.class).setup();
        launcher = controller.get();
        ((Workspace) launcher.findViewById(R.id.workspace)).setCurrentItem(2, false);
        settle();
    }

    /**
     * A new Launcher instance must rebuild each row from what was stored, so anything checked
     * after restart() was really saved.
     */
    private void restart() throws InterruptedException {
        destroy();
        start();
    }

    /**
     * Clicks post work to the main looper, and idling it runs that work before the next assertion.
     */
    private void tap(int row) {
        launcher.findViewById(row).performClick();
        shadowOf(Looper.getMainLooper()).idle();
    }

    private String text(int id) {
        return ((TextView) launcher.findViewById(id)).getText().toString();
    }

    @Test
    public void theSwitchesAreSavedAndReadBackWhereTheAppReadsThem() throws Exception {
        start();
        assertEquals("V1.0", text(R.id.aboutAppVersion));
        ((CheckBox) launcher.findViewById(R.id.autoVoice)).setChecked(true);
        ((CheckBox) launcher.findViewById(R.id.aboutShortCutCheckBox)).setChecked(true);
        // Ticking the shortcut box writes at once to the "streamAppSettingConfig" map on disk,
        // stored as the string "true".
        assertEquals("true", ((HashMap<?, ?>) FileUtil.readData4Disk(app, "streamAppSettingConfig")).get("ShortCut"));
        restart();
        assertTrue(((CheckBox) launcher.findViewById(R.id.autoVoice)).isChecked());
        assertTrue(((CheckBox) launcher.findViewById(R.id.aboutShortCutCheckBox)).isChecked());

        // the web-app container reads the shortcut switch: no desktop-shortcut guide on back
        shadowOf(app).clearNextStartedActivities();
        // The install-shortcut permission is granted so the switch alone decides whether the
        // desktop-shortcut guide appears on back.
        shadowOf(app).grantPermissions("com.android.launcher.permission.INSTALL_SHORTCUT");
        StreamAppManager.getInstance().startApplicationMultiParames("__W2A__m.news.example", "新闻", null, null, null, -1, null);
        MultiProcessBaseActivity container = Robolectric.buildActivity(MultiProcessBaseActivity.class, shadowOf(app).getNextStartedActivity()).setup().get();
        WebView page = MultiProcessBaseActivityTest.page();
        shadowOf(page).getWebViewClient().onPageFinished(page, "http://m.news.example");
        // Clears earlier dialogs, so a null afterwards means onBackPressed showed nothing.
        ShadowDialog.reset();
        container.onBackPressed();
        assertNull(ShadowDialog.getLatestDialog());
    }

    @Test
    public void theProfileAndPrivacyRowsOpenTheirScreensWhoseLinksOpenTheBrowserAndTheWeiboApp() throws Exception {
        start();
        tap(R.id.aboutAssist);
        assertEquals(AssistSettingActivity.class.getName(), shadowOf(app).getNextStartedActivity().getComponent().getClassName());
        tap(R.id.aboutPrivacyPolicy);
        Intent privacy = shadowOf(app).getNextStartedActivity();
        assertEquals(PrivacyPolicyActivity.class.getName(), privacy.getComponent().getClassName());

        PrivacyPolicyActivity policy = Robolectric.buildActivity(PrivacyPolicyActivity.class, privacy).setup().get();
        WebView page = (WebView) policy.findViewById(R.id.privacyPolicyWebView);
        assertTrue(shadowOf(page).getLastLoadDataWithBaseURL().data.contains("隐私保护声明"));
        // The policy page intercepts its links: true means the WebView does not load them itself,
        // and each link starts an activity instead.
        assertTrue(shadowOf(page).getWebViewClient().shouldOverrideUrlLoading(page, "http://www.examplesoft.example/"));
        Intent site = shadowOf(app).getNextStartedActivity();
        assertEquals(BrowserActivity.class.getName(), site.getComponent().getClassName());
        assertEquals("http://www.examplesoft.example/", site.getStringExtra("WebUrl"));
        assertTrue(shadowOf(page).getWebViewClient().shouldOverrideUrlLoading(page, "http://weibo.com/examplesoft"));
        Intent weibo = shadowOf(app).getNextStartedActivity();
        // The second link opens as the "__W2A__m.weibo.cn" web app in MultiProcessBaseActivity,
        // with the link as its direct_page.
        assertEquals(MultiProcessBaseActivity.class.getName(), weibo.getComponent().getClassName());
        assertEquals("__W2A__m.weibo.cn", weibo.getStringExtra("appid"));
        assertEquals("http://weibo.com/examplesoft", weibo.getStringExtra("direct_page"));
        policy.findViewById(R.id.backLayout).performClick();
        assertTrue(policy.isFinishing());
    }

    @Test
    public void shareAndFeedbackGoThroughTheSystemChoosers() throws Exception {
        start();
        tap(R.id.aboutShare);
        Intent chooser = shadowOf(app).getNextStartedActivity();
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        Intent send = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals("分享", send.getStringExtra(Intent.EXTRA_SUBJECT));
        // The share text ends with the share link after a space.
        assertTrue(send.getStringExtra(Intent.EXTRA_TEXT).endsWith(" http://share.example/"));

        tap(R.id.aboutFeedBack);
        // With no mail app the row only shows a toast. Two handlers are then registered for the
        // exact mailto intent the row builds.
        assertEquals("邮件功能未安装或不可用", ShadowToast.getTextOfLatestToast());
        Intent mail = new Intent(Intent.ACTION_SENDTO, Uri.parse("mailto:feedback@support.example"));
        for (String pkg : new String[]{"com.example.mail", "com.example.mail2"}) {
            ResolveInfo info = new ResolveInfo();
            info.activityInfo = new ActivityInfo();
            info.activityInfo.packageName = pkg;
            info.activityInfo.name = pkg + ".Compose";
            shadowOf(app.getPackageManager()).addResolveInfoForIntent(mail, info);
        }
        tap(R.id.aboutFeedBack);
        Intent mailChooser = shadowOf(app).getNextStartedActivity();
        assertEquals(Intent.ACTION_CHOOSER, mailChooser.getAction());
        // The chooser wraps the same mailto address, so the row hands the intent to the system
        // unchanged.
        assertEquals("mailto:feedback@support.example", ((Intent) mailChooser.getParcelableExtra(Intent.EXTRA_INTENT)).getDataString());
    }

    @Test
    public void clearDataEmptiesTheHistoryTheWebAppsStorageCookiesAndTheFirstStartRecord() throws Exception {
        start();
        // Opening an app adds one history entry through the DAO and the list. The waits are needed
        // because both are filled off the main thread.
        launcher.startApplicationUnStoreup("H5A1B2C01");
        waitFor(() -> CacheManager.getInstance().getDao().getAppInfoDao().queryAll().size() == 1);
        waitFor(() -> ((android.widget.ListView) launcher.findViewById(R.id.listView)).getCount() == 1);
        assertTrue(app.getFileStreamPath("appFirstStartRecord").exists());
        // Seeds each store that clear data must empty: the app's folder, WebView local storage,
        // the app's storages bundle and a cookie.
        new File(BaseInfo.sBaseFsAppsPath, "H5A1B2C01").mkdirs();
        new File(app.getApplicationInfo().dataDir, "app_webview/Default/Local Storage/leveldb").mkdirs();
        PlatformUtil.getOrCreateBundle("H5A1B2C01_storages").edit().putString("token", "1").commit();
        CookieManager.getInstance().setCookie("http://weather.apps.example", "session=1");

        tap(R.id.aboutClearData);
        StreamApp_UpdataerTest.click(ShadowAlertDialog.getLatestAlertDialog(), DialogInterface.BUTTON_POSITIVE);
        // Clearing finishes after the dialog returns, so the completion toast is awaited before
        // any store is checked.
        waitFor(() -> "数据清理已完成".equals(ShadowToast.getTextOfLatestToast()));
        assertTrue(CacheManager.getInstance().getDao().getAppInfoDao().queryAll().isEmpty());
        assertEquals(0, ((android.widget.ListView) launcher.findViewById(R.id.listView)).getCount());
        assertFalse(app.getFileStreamPath("appFirstStartRecord").exists());
        // The whole apps root is deleted, not just the seeded app's folder.
        assertFalse(new File(BaseInfo.sBaseFsAppsPath).exists());
        assertFalse(new File(app.getApplicationInfo().dataDir, "app_webview").exists());
        assertTrue(PlatformUtil.getOrCreateBundle("H5A1B2C01_storages").getAll().isEmpty());
        assertNull(CookieManager.getInstance().getCookie("http://weather.apps.example"));
    }

    @Test
    public void checkUpdateOffersTheNewerVersionKeepsItsTipAndAnswersLatestForTheCurrentOne() throws Exception {
        start();
        assertEquals("检查新版本", text(R.id.aboutCheckUpdateVersionTip));
        tap(R.id.aboutCheckUpdate);
        // A ProgressDialog shows first. The wait ends once a newer dialog, the update offer, has
        // replaced it.
        waitFor(() -> !(ShadowAlertDialog.getLatestAlertDialog() instanceof ProgressDialog));
        AlertDialog offer = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals("修复了若干问题", shadowOf(offer).getMessage().toString());
        assertEquals("安装新版本", text(R.id.aboutCheckUpdateVersionTip));
        assertEquals("V1.1.0", text(R.id.aboutCheckUpdateVersion));
        StreamApp_UpdataerTest.click(offer, DialogInterface.BUTTON_POSITIVE);
        // The positive button enqueues the download, and its id is kept on
        // StreamApp_Updataer.instance.
        DownloadManager.Request request = shadowOf((DownloadManager) app.getSystemService(Application.DOWNLOAD_SERVICE)).getRequest(StreamApp_Updataer.instance.downloadId);
        assertEquals("http://stream.example/download/streamapps-1.1.0.apk", shadowOf(request).getUri().toString());
        restart();
        assertEquals("V1.1.0", text(R.id.aboutCheckUpdateVersion));
        // After a restart the offered version and the red point are still shown, so the offer was
        // stored and not held only in views.
        assertEquals(View.VISIBLE, launcher.findViewById(R.id.aboutCheckUpdateVersionRedPointTip).getVisibility());

        // once this version is 1.1.0 (code 2) the tip goes and a check answers "latest"
        PackageInfo info = app.getPackageManager().getPackageInfo(app.getPackageName(), 0);
        info.versionName = "1.1.0";
        info.versionCode = 2;
        shadowOf(app.getPackageManager()).installPackage(info);
        restart();
        assertEquals("检查新版本", text(R.id.aboutCheckUpdateVersionTip));
        // Reset so that the latest dialog checked below can only be this check's ProgressDialog,
        // which must be dismissed.
        ShadowAlertDialog.reset();
        tap(R.id.aboutCheckUpdate);
        waitFor(() -> "已经是最新版本".equals(ShadowToast.getTextOfLatestToast()));
        assertFalse(ShadowAlertDialog.getLatestAlertDialog().isShowing());
        assertTrue(ShadowAlertDialog.getLatestAlertDialog() instanceof ProgressDialog);
    }

    @Test
    public void aCheckWhoseServerCantBeReachedClosesTheProgressDialog() throws Exception {
        start();
        // HTTP is routed through a proxy on the loopback address that the check cannot use, so the
        // request fails. The properties are cleared in finally so later tests connect directly.
        System.setProperty("http.proxyHost", "127.0.0.1");
        System.setProperty("http.proxyPort", "9");
        try {
            tap(R.id.aboutCheckUpdate);
            assertTrue(ShadowAlertDialog.getLatestAlertDialog() instanceof ProgressDialog);
            // A failed check must close the ProgressDialog and toast the retry message, and not
            // leave the dialog open.
            waitFor(() -> !ShadowAlertDialog.getLatestAlertDialog().isShowing());
            assertEquals("检测失败，请稍后重试", ShadowToast.getTextOfLatestToast());
        } finally {
            System.clearProperty("http.proxyHost");
            System.clearProperty("http.proxyPort");
        }
    }

    @Test
    public void anOlderWebViewEngineGetsTheOfferedVersionsRowWhoseDialogDownloadsIt() throws Exception {
        // The overridden user agent reports an old engine, so the engine row appears once the
        // server's offer arrives. Its dialog names the current version, and its positive button
        // starts the same download that WebViewEngineUpdater records.
        RoboWebSettings.setDefaultUserAgentOverride("Mozilla/5.0 (Linux; Android 9) AppleWebKit/537.36 (KHTML, like Gecko) Chrome/61.0.3163.98 Mobile Safari/537.36");
        try {
            start();
            waitFor(() -> launcher.findViewById(R.id.aboutWebViewEngineUpdate).getVisibility() == View.VISIBLE);
            assertEquals("V120.0.6099.230", text(R.id.aboutWebViewEngineNewVersionName));
            tap(R.id.aboutWebViewEngineUpdate);
            AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
            assertTrue(shadowOf(dialog).getMessage().toString().contains("61.0.3163.98"));
            StreamApp_UpdataerTest.click(dialog, DialogInterface.BUTTON_POSITIVE);
            long id = app.getSharedPreferences("settingConfig", Context.MODE_PRIVATE).getLong("newWebViewEngineDownloadId", -1);
            DownloadManager.Request request = shadowOf((DownloadManager) app.getSystemService(Application.DOWNLOAD_SERVICE)).getRequest(id);
            assertEquals("http://stream.example/download/webview-120.0.6099.230.apk", shadowOf(request).getUri().toString());
        } finally {
            // The static override is reset even on failure, so later tests see the default engine
            // version.
            RoboWebSettings.setDefaultUserAgentOverride(null);
        }
    }
}
