/*
 * Variant of the module test base that starts from an empty quick-app store and opens whatever
 * Intent launch() returns. It keeps the resulting top page's WXSDKInstance in page. Tests call
 * modules with one JSON argument through call, which appends the shared replies callback. They
 * then read the newest answer with lastReply once queued main-thread work has run.
 * answerPermissionRequest plays the module's explanation dialog first and then the system
 * permission prompt.
 */
package io.dcloud.qapp.extend.module;

import static io.dcloud.qapp.QuickAppBaseActivityTest.idle;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Intent;
import android.content.pm.PackageManager;

import com.alibaba.fastjson.JSONObject;
import com.taobao.weex.WXSDKInstance;

import org.junit.Before;
import org.junit.BeforeClass;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlertDialog;

import io.dcloud.qapp.cache.PageManager;
import io.dcloud.qapp.cache.QuickAppManager;
import io.dcloud.qapp.log.FileUtils;
import standin.server.StandInServer;
import weex.QuickAppActivity1;

/**
 * A quick app rendered in its container (the one bundled in assets unless {@link #launch()} says otherwise); the test plays
 * the page script, calling the page's system.* modules (registered at the app's start) through the engine's bridge and
 * keeping the replies.
 */
public abstract class RenderedPage extends QuickAppModuleTest {
    /**
     * Set in openApp from the launched app's top page. call addresses every module call to this
     * instance, even after navigation.
     */
    protected WXSDKInstance page;
    /** Every reply a module sent to the page's callbacks, in order, as JSON. */
    protected final QuickAppModuleTest.Replies replies = new QuickAppModuleTest.Replies();

    @BeforeClass
    public static void startServer() {
        // Started once per test class, before any activity opens, so requests the app makes during
        // the tests have a server to reach.
        StandInServer.start();
    }

    /** Replaces QuickAppModuleTest's opening (JUnit runs only this overriding method): the app comes from {@link #launch()}. */
    @Override
    @Before
    public void openApp() throws Exception {
        // The manager is obtained before its rootPath is deleted. The deletion comes before
        // launch(), so an app that launch() installs survives it.
        QuickAppManager.getInstance();
        FileUtils.delete(QuickAppManager.rootPath);
        Intent intent = launch();
        controller = Robolectric.buildActivity(QuickAppActivity1.class, intent).setup();
        activity = controller.get();
        // Without an appid extra, the top page is looked up under com.example.qapp.bundled.
        // Otherwise it is looked up under the id the intent launched.
        String appId = intent.hasExtra("appid") ? intent.getStringExtra("appid") : "com.example.qapp.bundled";
        page = PageManager.getInstance().getTopPage(appId).getSdkInstance();
    }

    protected Intent launch() throws Exception {
        // An empty intent opens the bundled app. Subclasses override this to install and name
        // another app.
        return new Intent();
    }

    /**
     * Calls module.method on the page with one JSON argument (a JSCallback that keeps the replies is added last); returns
     * what it returns. One argument only: a call with more would resolve to QuickAppModuleTest.call(instanceId, ...).
     */
    protected Object call(String module, String method, String arg) {
        // Every call shares the single replies list, so lastReply after several calls returns
        // whichever answer arrived last.
        return QuickAppModuleTest.call(page.getInstanceId(), module, method, arg, replies);
    }

    protected JSONObject lastReply() {
        // Idling first lets work already queued on the main looper run before the list is read. A
        // null result means the module has not answered at all.
        idle(0);
        return replies.list.isEmpty() ? null : replies.last();
    }

    /** The user answers the module's explanation dialog; on yes, the system's permission request gets grantResults. */
    protected void answerPermissionRequest(boolean allow, int... grantResults) {
        idle(0);
        // The newest alert dialog is taken as the module's explanation; the idle before it lets
        // the module show it.
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        dialog.getButton(allow ? AlertDialog.BUTTON_POSITIVE : AlertDialog.BUTTON_NEGATIVE).performClick();
        idle(0);
        if (allow) {
            // Robolectric records the activity's last permission request. grantResults lines up
            // with its requestedPermissions by index, so {GRANTED, DENIED} grants only the first
            // permission.
            ShadowActivity.PermissionsRequest request = shadowOf(activity).getLastRequestedPermission();
            for (int i = 0; i < grantResults.length; i++) {
                if (grantResults[i] == PackageManager.PERMISSION_GRANTED) {
                    // Granted permissions are also granted in the shadow application, so
                    // permission checks made after the callback agree with the result.
                    grant(request.requestedPermissions[i]);
                }
            }
            // The result reaches the activity with the request's own code and permissions. On a
            // "no" answer this whole step is skipped.
            activity.onRequestPermissionsResult(request.requestCode, request.requestedPermissions, grantResults);
        }
    }
}
