/*
 * Robolectric tests that drive QuickAppActivity1 through whole quick-app runs. installApp writes
 * an app as a manifest plus page scripts under QuickAppManager.rootPath, and the activity is built
 * with an Intent carrying appid. The tests then call PageManager and WXBridgeManager the way page
 * scripts would, and assert on the page list, init data, views and bridge events. Loads and
 * downloads show their results only when the main looper is advanced, so idle and waitFor pump it
 * between steps. PageManager, QuickAppManager and WXBridgeManager are shared singletons, so
 * destroy clears the event callback and deletes every installed app after each test. StartQuickApp
 * and AppManagerTest reuse the static helpers.
 */
package io.dcloud.qapp;

import static org.junit.Assert.*;
import static io.dcloud.qapp.cache.AppManagerTest.find;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.os.Looper;
import android.support.v7.widget.AppCompatImageButton;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.TextView;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;
import com.android.launcher3.LauncherTest;
import com.taobao.weex.WXSDKInstance;
import com.taobao.weex.WXSDKManager;
import com.taobao.weex.bridge.WXBridgeManager;

import org.junit.After;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.time.Duration;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.function.BooleanSupplier;

import io.dcloud.qapp.cache.PageManager;
import io.dcloud.qapp.cache.QuickAppManager;
import io.dcloud.qapp.extend.module.QuickAppModuleTest.Replies;
import io.dcloud.qapp.log.FileUtils;
import io.dcloud.qapp.log.QuickAppHelper;
import standin.server.StandInServer;
import weex.QuickAppActivity1;
import weex.QuickAppWebPage;

@RunWith(RobolectricTestRunner.class)
public class QuickAppBaseActivityTest {
    /**
     * Started once before any test of the class, because the update and download tests reach a
     * server for app details and packages.
     */
    @BeforeClass
    public static void startServer() {
        StandInServer.start();
    }

    /**
     * Set by each test so destroy can run its lifecycle to the end; it stays null when a test
     * never builds an activity.
     */
    private ActivityController<? extends QuickAppBaseActivity> controller;
    /**
     * Collects the bridge events, each with a type and an instanceId, once a test registers it as
     * the event callback. list.get(0) is the first event and last() is the latest.
     */
    private final Replies events = new Replies();

    @After
    public void destroy() {
        // The bridge manager is a singleton, so without this the next test's engine would keep
        // reporting into this test's Replies.
        WXBridgeManager.getInstance().setEventCallback(null);
        if (controller != null) {
            // Runs the lifecycle to the end so the container lets go of its pages before the next
            // test builds another.
            controller.pause().stop().destroy();
        }
        // the apps installed here are not left to other tests
        FileUtils.delete(QuickAppManager.rootPath);
    }

    @Test
    public void opensTheBundledAppAndRendersItsEntryPage() {
        WXBridgeManager.getInstance().setEventCallback(events);
        // nothing installed: the app bundled in the assets opens
        QuickAppManager.getInstance();
        // The manager is created before rootPath is deleted. With no installed app left, the
        // container opens the copy in assets/qapp.
        FileUtils.delete(QuickAppManager.rootPath);
        controller = Robolectric.buildActivity(QuickAppActivity1.class).setup();
        QuickAppBaseActivity activity = controller.get();

        // The first bridge event is the app's creation. Its instanceId names the app-level
        // WXSDKInstance, whose template must be assets' qapp/app.js.
        JSONObject created = events.list.get(0);
        assertEquals("AppCreate", created.getString("type"));
        WXSDKInstance app = WXSDKManager.getInstance().getSDKInstance(created.getString("instanceId"));
        assertEquals(FileUtils.readFile("qapp/app.js", activity), app.getTemplate());

        AppPage page = PageManager.getInstance().getTopPage("com.example.qapp.bundled");
        // The bundled entry page has type 1. A page opened from the intent's uri has type 2 and a
        // pushed page has type 3.
        assertEquals(1, page.getType());
        WXSDKInstance instance = page.getSdkInstance();
        assertEquals(FileUtils.readFile("qapp/Home/index.js", activity), instance.getTemplate());
        assertEquals("欢迎使用快应用", JSON.parseObject(instance.getInitData()).getString("greeting"));

        // Plays the page script's part: a div holding one text node goes through the bridge, then
        // 500 ms of looper time lets the render reach the views.
        WXBridgeManager.getInstance().callCreateBody(instance.getInstanceId(), JSON.parseObject(
                "{ref:'r',type:'div',children:[{ref:'t',type:'text',attr:{value:'欢迎使用快应用'}}]}"));
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(500));
        List<String> texts = new ArrayList<>();
        collectTexts(activity.getWindow().getDecorView(), texts);
        // This text is not in the DOM sent above, so it must come from the container's own views.
        assertTrue(texts.toString(), texts.contains("快应用示例"));
        assertTrue(texts.toString(), texts.contains("欢迎使用快应用"));
    }

    @Test
    public void routerPushReplaceAndBackMoveThroughThePagesAndTheBackKeyFinishes() throws Exception {
        // the app's folder name and the pushed page's name (HomeMap) hold its entry page's name (Home): neither is the home page
        String pkg = "com.example.qapp.Home";
        // Version 1 is installed, so the container opens it from disk. needUpdateApp false is
        // passed here, unlike in the update test, where leaving it out lets a newer version be
        // fetched.
        installApp(pkg, 1);
        Intent intent = new Intent().putExtra("appid", pkg).putExtra("needUpdateApp", false);
        controller = Robolectric.buildActivity(QuickAppActivity1.class, intent).setup();
        QuickAppBaseActivity activity = controller.get();
        // PageManager calls are keyed by the activity's simple class name, here QuickAppActivity1.
        String sign = activity.getClass().getSimpleName();
        // pages is the list PageManager keeps, so the asserts below see every push, replace and
        // close without fetching it again.
        List<AppPage> pages = PageManager.getInstance().getPageList(pkg);
        assertEquals("Home", pages.get(0).getName());

        // push with params (as system.router does)
        PageManager.getInstance().openUrl(activity, pages.get(0).getSdkInstance().getInstanceId(), sign,
                map("uri", "/HomeMap", "params", new JSONObject().fluentPut("id", "7")));
        idle(400);
        assertEquals(2, pages.size());
        assertEquals("HomeMap", pages.get(1).getName());
        assertEquals(3, pages.get(1).getType());
        assertEquals("7", JSON.parseObject(pages.get(1).getSdkInstance().getInitData()).getString("id"));

        // replace: the new page takes the old one's place
        WXSDKInstance homeMap = pages.get(1).getSdkInstance();
        // sendPageEvent with only a uri replaces the top page: the list stays at two entries and
        // HomeMap's instance is destroyed.
        PageManager.getInstance().sendPageEvent(homeMap.getInstanceId(), sign, map("uri", "/About"));
        idle(400);
        assertEquals(2, pages.size());
        assertEquals("About", pages.get(1).getName());
        assertTrue(homeMap.isDestroy());

        // a web url opens a web page over the system web view
        PageManager.getInstance().openUrl(activity, pages.get(1).getSdkInstance().getInstanceId(), sign, map("uri", "https://stream.example/help.html"));
        idle(400);
        assertTrue(pages.get(2) instanceof QuickAppWebPage);
        assertEquals("https://stream.example/help.html", shadowOf(find(pages.get(2).getView(), WebView.class)).getLastLoadedUrl());

        // the back key closes the web page, back closes About, then the back key finishes
        activity.onBackPressed();
        idle(400);
        PageManager.getInstance().notifyPageClose(sign);
        idle(400);
        assertEquals(1, pages.size());
        assertEquals(1, ((ViewGroup) pages.get(0).getView().getParent()).getChildCount());
        assertFalse(activity.isFinishing());
        // With a single page left, back finishes the activity instead of closing a page.
        activity.onBackPressed();
        assertTrue(activity.isFinishing());
    }

    @Test
    public void theTitleBarsMenuButtonHandsTheTapToThePagesScript() throws Exception {
        // The manifest written by installApp sets menu:true, which gives the title bar the
        // AppCompatImageButton tapped below.
        installApp("com.example.qapp.nav", 1);
        WXBridgeManager.getInstance().setEventCallback(events);
        controller = Robolectric.buildActivity(QuickAppActivity1.class,
                new Intent().putExtra("appid", "com.example.qapp.nav").putExtra("needUpdateApp", false)).setup();
        idle(400);
        AppPage page = PageManager.getInstance().getTopPage("com.example.qapp.nav");
        View menu = find(page.getView(), AppCompatImageButton.class);
        int[] at = new int[2];
        // The touch lands at the button's centre in window coordinates and is sent to the decor
        // view, so it passes through the normal dispatch.
        menu.getLocationInWindow(at);
        LauncherTest.drag(controller.get().getWindow().getDecorView(), at[0] + menu.getWidth() / 2, at[1] + menu.getHeight() / 2, 0);
        idle(400);
        // The bridge reports the tap as a menuPress event addressed to the page's own instance.
        JSONObject event = events.last();
        assertEquals("menuPress", event.getString("type"));
        assertEquals(page.getSdkInstance().getInstanceId(), event.getString("instanceId"));
    }

    @Test
    public void theIntentsUriPageOpensWithItsParamsAndANewIntentPushesItsUri() throws Exception {
        installApp("com.example.qapp.nav", 1);
        Intent intent = new Intent().putExtra("appid", "com.example.qapp.nav").putExtra("needUpdateApp", false);
        // The uri extra names the first page and its query. Detail opens as the launch page (type
        // 2), and id=3 becomes its init data.
        controller = Robolectric.buildActivity(QuickAppActivity1.class, new Intent(intent).putExtra("uri", "/Detail?id=3")).setup();
        List<AppPage> pages = PageManager.getInstance().getPageList("com.example.qapp.nav");
        assertEquals(2, pages.get(0).getType());
        assertEquals("3", JSON.parseObject(pages.get(0).getSdkInstance().getInitData()).getString("id"));

        // home from the launch page: the home page takes its place
        PageManager.getInstance().openUrl(controller.get(), pages.get(0).getSdkInstance().getInstanceId(),
                controller.get().getClass().getSimpleName(), map("uri", "/Home"));
        idle(400);
        assertEquals(1, pages.size());
        assertEquals("Home", pages.get(0).getName());

        // A new intent with a uri, sent to the running container, pushes About above Home with
        // id=5 taken from the query.
        controller.newIntent(new Intent(intent).putExtra("uri", "/About?id=5"));
        idle(400);
        assertEquals("About", pages.get(1).getName());
        assertEquals("5", JSON.parseObject(pages.get(1).getSdkInstance().getInitData()).getString("id"));
    }

    @Test
    public void aNewerVersionOnTheServerIsDownloadedAndAppliedAtTheNextOpen() throws Exception {
        String pkg = "com.example.qapp.hello";
        installApp(pkg, 1);
        // With no needUpdateApp extra, the container checks the server and downloads a newer
        // version while version 1 stays open.
        Intent intent = new Intent().putExtra("appid", pkg);
        controller = Robolectric.buildActivity(QuickAppActivity1.class, intent).setup();
        final Context context = controller.get();
        // The downloaded package's path is saved as the app's setting. waitFor pumps the looper
        // until the setting is non-empty, for up to 20 s.
        waitFor(() -> !QuickAppHelper.loadQuickAppSetting(context, pkg).isEmpty());
        assertTrue(new File(QuickAppHelper.loadQuickAppSetting(context, pkg)).isFile());
        assertEquals(1, QuickAppManager.getInstance().getAppInfo().getVersionCode());
        // Only at the next open is the saved package applied, so this container is closed first.
        controller.pause().stop().destroy();

        // The second open installs version 2, takes the app name from the server's package and
        // clears the saved path.
        controller = Robolectric.buildActivity(QuickAppActivity1.class, intent).setup();
        waitFor(() -> PageManager.getInstance().getTopPage(pkg) != null);
        assertEquals(2, QuickAppManager.getInstance().getAppInfo().getVersionCode());
        assertEquals("你好", QuickAppManager.getInstance().getAppInfo().getAppName());
        assertEquals("", QuickAppHelper.loadQuickAppSetting(context, pkg));
    }

    @Test
    public void anUpdateThatCannotBeAppliedIsDroppedAndTheInstalledAppOpens() throws Exception {
        String pkg = "com.example.qapp.nav";
        installApp(pkg, 1);
        // A saved update path is planted that points at a zip which does not exist under rootPath.
        // The open must drop it, clear the setting and still show version 1.
        QuickAppHelper.saveQuickAppSetting(RuntimeEnvironment.getApplication(), pkg, new File(QuickAppManager.rootPath, "missing.zip").getPath());
        controller = Robolectric.buildActivity(QuickAppActivity1.class, new Intent().putExtra("appid", pkg).putExtra("needUpdateApp", false)).setup();
        waitFor(() -> PageManager.getInstance().getTopPage(pkg) != null);
        assertEquals(1, QuickAppManager.getInstance().getAppInfo().getVersionCode());
        assertEquals("", QuickAppHelper.loadQuickAppSetting(controller.get(), pkg));
    }

    @Test
    public void aPageIntentArrivingWhileTheAppIsStillDownloadingLeavesTheAppToOpen() throws Exception {
        String pkg = "com.example.qapp.hello";
        QuickAppManager.getInstance();
        // Only this app's folder is removed, so opening it means fetching it. The uri intent then
        // arrives before the download ends, and the app must still open with its downloaded name.
        FileUtils.delete(QuickAppManager.rootPath + pkg);
        Intent intent = new Intent().putExtra("appid", pkg).putExtra("needUpdateApp", false);
        controller = Robolectric.buildActivity(QuickAppActivity1.class, intent).setup();
        controller.newIntent(new Intent(intent).putExtra("uri", "/Hello"));
        waitFor(() -> PageManager.getInstance().getTopPage(pkg) != null);
        assertEquals("你好", QuickAppManager.getInstance().getAppInfo().getAppName());
    }

    public static void waitFor(BooleanSupplier condition) throws InterruptedException {
        // Polls about every 40 ms, for at most 20 s of wall time. Each round gives 20 ms of looper
        // time to main-thread tasks and 20 ms of real sleep to background threads. The final
        // assert makes a timeout fail with the condition still false.
        long end = System.currentTimeMillis() + 20000;
        while (!condition.getAsBoolean() && System.currentTimeMillis() < end) {
            idle(20);
            Thread.sleep(20);
        }
        assertTrue(condition.getAsBoolean());
    }

    /**
     * Writes a minimal app: the given package and versionCode, entry Home, four pages each using
     * component index, and a title bar with a menu. Each page gets an empty script. The folder is
     * deleted first, so a reinstall keeps no files from an earlier one. For example,
     * installApp("com.example.qapp.nav", 1) yields com.example.qapp.nav/manifest.json and
     * com.example.qapp.nav/Home/index.js under rootPath.
     */
    public static void installApp(String pkg, int versionCode) throws Exception {
        File dir = new File(QuickAppManager.getInstance().rootPath, pkg);
        FileUtils.delete(dir.getPath());
        write(new File(dir, "manifest.json"), "{package:'" + pkg + "',name:'Nav',versionCode:" + versionCode
                + ",router:{entry:'Home',pages:{Home:{component:'index'},Detail:{component:'index'},About:{component:'index'},"
                + "HomeMap:{component:'index'}}},display:{titleBarText:'Nav',titleBarBackgroundColor:'#2196F3',menu:true}}");
        for (String page : new String[]{"Home", "Detail", "About", "HomeMap"}) {
            write(new File(dir, page + "/index.js"), "module.exports = {}");
        }
    }

    private static void write(File file, String text) throws Exception {
        // The text is encoded as UTF-8 before FileUtils.saveStream writes it, so the manifest's
        // bytes do not depend on the platform charset.
        FileUtils.saveStream(new ByteArrayInputStream(text.getBytes("UTF-8")), file);
    }

    /**
     * Pairs up alternating keys and values: map("uri", "/About") gives {uri=/About}. An odd count
     * throws ArrayIndexOutOfBoundsException at the last key, and a key that is not a String throws
     * ClassCastException.
     */
    private static HashMap<String, Object> map(Object... keysAndValues) {
        HashMap<String, Object> map = new HashMap<>();
        for (int i = 0; i < keysAndValues.length; i += 2) {
            map.put((String) keysAndValues[i], keysAndValues[i + 1]);
        }
        return map;
    }

    public static void idle(long millis) {
        // Runs the main-looper tasks that fall due within the given span of Robolectric's clock.
        // idle(0) runs only what is already due.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(millis));
    }

    /**
     * Depth-first walk that adds the text of every non-empty TextView. A view that is not VISIBLE
     * is skipped together with all its children, so hidden subtrees add nothing.
     */
    public static void collectTexts(View view, List<String> texts) {
        if (view.getVisibility() != View.VISIBLE) {
            return;
        }
        if (view instanceof TextView && ((TextView) view).getText().length() > 0) {
            texts.add(((TextView) view).getText().toString());
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                collectTexts(((ViewGroup) view).getChildAt(i), texts);
            }
        }
    }
}
