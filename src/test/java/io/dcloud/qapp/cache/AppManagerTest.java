/*
 * Starts quick apps the way the launcher does, through AppManager.startApp, and checks several
 * things. Each app must get its own container activity, and the least recently used one is taken
 * back when all are busy. A container rebuilt with another app's intent must restore the recorded
 * one. A new app must be downloaded, installed, reported and given a shortcut. bindService resets
 * the AppManager singleton and makes the application's bindService reach a MultiProcessService
 * built in the test, so AppManager, the containers and the service all run in one process.
 * installApp, waitFor and idle come from QuickAppBaseActivityTest.
 */
package io.dcloud.qapp.cache;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.ComponentName;
import android.content.Intent;
import android.os.Bundle;
import android.os.IBinder;
import android.view.View;
import android.view.ViewGroup;

import org.junit.After;
import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;

import java.io.File;
import java.lang.reflect.Field;
import java.nio.file.Files;

import io.dcloud.qapp.QAppStatus;
import io.dcloud.qapp.QuickAppBaseActivity;
import io.dcloud.qapp.QuickAppDispatchActivity;
import io.dcloud.qapp.aidl.IMultiProcessServer;
import io.dcloud.qapp.log.FileUtils;
import io.dcloud.qapp.log.QuickAppHelper;
import io.dcloud.qapp.manifest2.AppManifest;
import io.dcloud.qapp.service.MultiProcessService;
import io.dcloud.qapp.ui.AvatarItem;
import standin.server.StandInServer;
import weex.QuickAppActivity1;
import weex.QuickAppActivity2;
import weex.QuickAppActivity3;

import static io.dcloud.qapp.QuickAppBaseActivityTest.idle;
import static io.dcloud.qapp.QuickAppBaseActivityTest.installApp;
import static io.dcloud.qapp.QuickAppBaseActivityTest.waitFor;

/** Quick apps started from the launcher through AppManager: a container each, bound to MultiProcessService. */
@RunWith(RobolectricTestRunner.class)
public class AppManagerTest {
    private Activity launcher;
    /**
     * The service's binder, through which a test sends data just as a container would.
     */
    private IBinder server;
    private ActivityController<? extends QuickAppBaseActivity> container;

    @BeforeClass
    public static void startServer() {
        StandInServer.start();
    }

    @Before
    public void startService() throws Exception {
        // Each test gets a fresh AppManager and service, plus a plain Activity that plays the
        // launcher and records the intents it starts.
        server = bindService().onBind(null);
        launcher = Robolectric.buildActivity(Activity.class).setup().get();
    }

    /** A fresh AppManager and a MultiProcessService that the app's bindService calls reach. */
    public static MultiProcessService bindService() throws Exception {
        // The static instance field is cleared by reflection, so no container records carry over
        // from an earlier test.
        Field instance = AppManager.class.getDeclaredField("instance");
        instance.setAccessible(true);
        instance.set(null, null);
        // as on a device, the app's main process is named after its package (Robolectric leaves it unset)
        RuntimeEnvironment.getApplication().getApplicationInfo().processName = RuntimeEnvironment.getApplication().getPackageName();
        MultiProcessService service = Robolectric.setupService(MultiProcessService.class);
        // Binding to MultiProcessService by component name now returns this service's binder, so
        // AppManager and the containers connect to this very instance.
        shadowOf(RuntimeEnvironment.getApplication()).setComponentNameAndServiceForBindService(
                new ComponentName(RuntimeEnvironment.getApplication(), MultiProcessService.class), service.onBind(null));
        return service;
    }

    @After
    public void destroy() {
        // Skipped when the test's container was already taken back or finished and destroyed.
        if (container != null && !container.get().isDestroyed()) {
            container.pause().stop().destroy();
        }
        // the apps installed here are not left to other tests
        FileUtils.delete(QuickAppManager.rootPath);
    }

    @Test
    public void appsTakeFreeContainersAndTheLeastRecentIsEvictedWhenAllAreBusy() throws Exception {
        installApp("com.example.qapp.nav", 1);
        container = launch("com.example.qapp.nav");
        assertEquals(QuickAppActivity1.class, container.get().getClass());
        // The first app takes QuickAppActivity1, and the next four take QuickAppActivity2 to
        // QuickAppActivity5 in turn.
        for (int i = 2; i <= 5; i++) {
            assertEquals("weex.QuickAppActivity" + i, start("app" + i).getComponent().getClassName());
        }
        // all five busy: the least recent app's container is taken back, its activity finishes
        Intent sixth = start("app6");
        // With all five busy, the sixth app reuses container 1 with reload set, and the activity
        // that was running there finishes.
        assertEquals(QuickAppActivity1.class.getName(), sixth.getComponent().getClassName());
        assertTrue(sixth.getBooleanExtra("reload", false));
        assertTrue(container.get().isFinishing());
        // an app brought to the front (1010) is no longer the least recent
        Bundle toFront = new Bundle();
        toFront.putInt("FLAG", 1010);
        toFront.putString("appid", "app2");
        // Before this, the order from least recent is app2, app3, app4, app5, app6. Once app2 is
        // sent to the front, app3 is least recent, so app7 takes QuickAppActivity3 while app2
        // keeps QuickAppActivity2.
        IMultiProcessServer.Stub.asInterface(server).onClientSendData2Server(toFront, null);
        assertEquals(QuickAppActivity3.class.getName(), start("app7").getComponent().getClassName());
        assertEquals(QuickAppActivity2.class, AppManager.getInstance(launcher).getRunningClass("app2"));
    }

    @Test
    public void aContainerStartedWithAnotherAppsIntentRestoresTheRecordedOne() throws Exception {
        // installed, so that the container fetches no details that would answer after the test
        installApp("com.example.qapp.nav", 1);
        // start records com.example.qapp.nav for QuickAppActivity1. Building that activity with
        // app9's intent must switch it back to the recorded intent, appid and component alike.
        Intent recorded = start("com.example.qapp.nav");
        Intent stale = new Intent(launcher, QuickAppActivity1.class).putExtra("appid", "app9").putExtra("needUpdateApp", false);
        container = Robolectric.buildActivity(QuickAppActivity1.class, stale).setup();
        assertEquals("com.example.qapp.nav", container.get().getIntent().getStringExtra("appid"));
        assertEquals(recorded.getComponent(), container.get().getIntent().getComponent());
    }

    @Test
    public void anUnknownAppShowsTheNetworkErrorDialog() throws Exception {
        // Nothing is installed for this package and the server has nothing for it, so the
        // container ends in an alert dialog showing the network error message.
        container = launch("com.example.qapp.none");
        waitFor(() -> ShadowAlertDialog.getLatestAlertDialog() != null);
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals("网络异常，请稍后重试！", shadowOf(dialog).getMessage().toString());
    }

    @Test
    public void aNewAppIsFetchedInstalledAndRenderedThenReportedAndGivenAShortcutThatReopensIt() throws Exception {
        final String pkg = "com.example.qapp.hello";
        QuickAppManager.getInstance();
        // Only this app's folder is removed, so startApp has to fetch it. The report log's current
        // length is kept so that only lines written by this run are searched.
        FileUtils.delete(QuickAppManager.rootPath + pkg);
        File reports = new File("target/standin-reports.log");
        final long reported = reports.length();
        // With __create_short_cut__ set, a desktop shortcut broadcast is sent once the app is in
        // place.
        AppManager.getInstance(launcher).startApp(launcher, new Intent().putExtra("appid", pkg).putExtra("__create_short_cut__", true));
        Intent intent = shadowOf(launcher).getNextStartedActivity();
        container = Robolectric.buildActivity(QuickAppActivity1.class, intent).setup();
        // the splash shows until the app is installed and its entry page rendered
        assertNotNull(find(container.get().getWindow().getDecorView(), AvatarItem.class));
        waitFor(() -> PageManager.getInstance().getTopPage(pkg) != null);
        assertNull(find(container.get().getWindow().getDecorView(), AvatarItem.class));
        assertEquals("你好", QuickAppManager.getInstance().getAppInfo().getAppName());
        assertTrue(QuickAppManager.getInstance().isInstalled(pkg));
        // The latest QUICK_APP_ACTION broadcast must carry FLAG 10002 and the appid prefixed with
        // __QUICK_APP__.
        Intent category = broadcast("QUICK_APP_ACTION");
        assertEquals(10002, category.getIntExtra("FLAG", 0));
        assertEquals("__QUICK_APP__" + pkg, category.getStringExtra("appid"));
        // Report lines are appended to target/standin-reports.log. Only the text after the
        // recorded length is checked for the package.
        waitFor(() -> reports.length() > reported);
        assertTrue(read(reports).substring((int) reported).contains("\"package\":\"" + pkg + "\""));

        // the desktop shortcut opens the dispatcher, which hands the app to its container
        waitFor(() -> broadcast("com.android.launcher.action.INSTALL_SHORTCUT") != null);
        Intent shortcut = broadcast("com.android.launcher.action.INSTALL_SHORTCUT");
        assertEquals("你好", shortcut.getStringExtra(Intent.EXTRA_SHORTCUT_NAME));
        Intent target = shortcut.getParcelableExtra(Intent.EXTRA_SHORTCUT_INTENT);
        // The shortcut's intent goes to QuickAppDispatchActivity. It finishes at once and starts
        // the app's container with __source_type__ set to shortcut.
        Activity dispatch = Robolectric.buildActivity(QuickAppDispatchActivity.class, target).setup().get();
        assertTrue(dispatch.isFinishing());
        Intent reopen = shadowOf(dispatch).getNextStartedActivity();
        assertEquals(QuickAppActivity1.class.getName(), reopen.getComponent().getClassName());
        assertEquals(pkg, reopen.getStringExtra("appid"));
        assertEquals("shortcut", reopen.getStringExtra("__source_type__"));
    }

    @Test
    public void aPackageTheServerDoesNotHaveReportsADownloadFailureToTheInstallListener() throws Exception {
        // The one-element array carries the message out of the anonymous listener, which cannot
        // assign a local variable; waitFor then polls it.
        final String[] error = new String[1];
        QuickAppManager.getInstance().install(QuickAppHelper.buildPackageUrl(launcher, "com.example.qapp.none", "d1"), new QuickAppManager.ResultListener() {
            @Override
            public void onSuccess(AppManifest appInfo) {
            }

            @Override
            public void onError(int code, String errMsg) {
                error[0] = errMsg;
            }
        });
        waitFor(() -> error[0] != null);
        // The failure reaches onError as the name of the StatusCode constant 下载失败.
        assertEquals(QAppStatus.StatusCode.下载失败.name(), error[0]);
    }

    /**
     * Returns the last broadcast with this action, or null when none was sent, so a later
     * broadcast wins over an earlier one.
     */
    private static Intent broadcast(String action) {
        Intent found = null;
        for (Intent intent : shadowOf(RuntimeEnvironment.getApplication()).getBroadcastIntents()) {
            if (action.equals(intent.getAction())) {
                found = intent;
            }
        }
        return found;
    }

    /**
     * Depth-first search that returns the first view of the type, the view itself included, or
     * null when there is none. Unlike collectTexts, it also looks inside hidden views.
     */
    public static <T extends View> T find(View view, Class<T> type) {
        if (type.isInstance(view)) {
            return type.cast(view);
        }
        for (int i = 0; view instanceof ViewGroup && i < ((ViewGroup) view).getChildCount(); i++) {
            T found = find(((ViewGroup) view).getChildAt(i), type);
            if (found != null) {
                return found;
            }
        }
        return null;
    }

    private static String read(File file) throws Exception {
        // Decoded as UTF-8, the same charset the reports are compared against.
        return new String(Files.readAllBytes(file.toPath()), "UTF-8");
    }

    /**
     * startApp picks the container and starts it from the launcher. What comes back is the intent
     * Robolectric recorded, not a running activity.
     */
    private Intent start(String appId) {
        AppManager.getInstance(launcher).startApp(launcher, new Intent().putExtra("appid", appId).putExtra("needUpdateApp", false));
        return shadowOf(launcher).getNextStartedActivity();
    }

    @SuppressWarnings("unchecked")
    private ActivityController<? extends QuickAppBaseActivity> launch(String appId) throws ClassNotFoundException {
        Intent intent = start(appId);
        Class<? extends QuickAppBaseActivity> clazz = (Class<? extends QuickAppBaseActivity>) Class.forName(intent.getComponent().getClassName());
        ActivityController<? extends QuickAppBaseActivity> controller = Robolectric.buildActivity(clazz, intent).setup();
        idle(0);
        return controller;
    }
}
