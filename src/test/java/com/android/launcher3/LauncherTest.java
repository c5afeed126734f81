/*
 * Robolectric tests of the Launcher home screen, driven through an ActivityController kept in a
 * field that start() sets and destroy() tears down. Tests act on the activity with synthetic touch
 * gestures, item clicks and package-scoped broadcasts, then check the started intents and the
 * lists it shows. They also read the history and favourite DAOs from the CacheManager singleton,
 * which clearData empties before each test, so persistence is checked directly. A restart inside a
 * test is always destroy(), then FavoriteManager release, then start(), so the new activity
 * reloads what was saved.
 */
package com.android.launcher3;

import static io.dcloud.qapp.QuickAppBaseActivityTest.waitFor;
import static io.dcloud.qapp.StartQuickApp.settle;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.location.LocationManager;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ExpandableListView;
import android.widget.ListView;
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
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.CountDownLatch;

import extend.assist.AuditManager;
import extend.assist.CacheManager;
import extend.assist.FavoriteManager;
import extend.bean.AppInfo;
import extend.bean.TreeItem;
import extend.bean.VersionInfo;
import extend.db.AppInfoDao;
import extend.db.FavoriteDao;
import extend.ui.AssistSettingActivity;
import extend.ui.BrowserActivity;
import extend.ui.Mask;
import io.dcloud.application.DCloudApplication;
import io.dcloud.appstream.StreamAppManager;
import io.dcloud.common.util.AssistInputUtil;
import io.dcloud.qapp.QuickAppBaseActivity;
import io.dcloud.multiprocess.activity.MultiProcessBaseActivity;
import io.dcloud.multiprocess.activity.MultiProcessBaseActivityTest;
import io.dcloud.streamapps.R;
import standin.server.StandInServer;

/** The home screen: its pages, the favourites and the history of the apps it opens, the mask over its pages. */
@RunWith(RobolectricTestRunner.class)
public class LauncherTest {
    /**
     * Robolectric's application; its shadow records activities started through the application
     * context, while the activity's own shadow records those it starts itself.
     */
    private final Application app = RuntimeEnvironment.getApplication();
    private final AppInfoDao history = CacheManager.getInstance().getDao().getAppInfoDao();
    private final FavoriteDao stored = CacheManager.getInstance().getDao().getFavoriteDao();
    /**
     * Null until start() runs, so destroy() skips teardown in that case; start() overwrites it on
     * each restart.
     */
    private ActivityController<Launcher> controller;

    @BeforeClass
    public static void startServer() {
        // Runs once before any test in the class.
        StandInServer.start();
    }

    @Before
    public void clearData() {
        history.clearAll();
        // Each stored favourite is removed by passing its description to deleteByUrl.
        for (TreeItem item : stored.queryAll()) {
            stored.deleteByUrl(item.getDescription());
        }
        // the favourites' manager of an earlier test (or an earlier process) is let go
        FavoriteManager.getInstance(app).release();
    }

    @After
    public void finishStartWork() throws InterruptedException {
        // Teardown runs after every test, even one whose assertions failed, before AppsPageTest's
        // own end-of-test work.
        destroy();
        AppsPageTest.finishStartWork();
    }

    public void destroy() {
        if (controller != null) {
            // Walks the activity down in lifecycle order; destroying it without pause and stop
            // would skip those callbacks.
            controller.pause().stop().destroy();
        }
    }

    private Launcher start() throws InterruptedException {
        // setup() drives create, start and resume, so the views exist when the tests look them up.
        controller = Robolectric.buildActivity(Launcher.class).setup();
        settle();
        return controller.get();
    }

    private static String title(ListView list, int position) {
        // getChildAt counts only laid-out rows, so the adapter position is shifted by the first
        // visible one; position 2 with first visible 0 reads child 2, and a row not on screen
        // gives null and a NullPointerException.
        return ((TextView) list.getChildAt(position - list.getFirstVisiblePosition()).findViewById(R.id.StreamApp_swipe_appTitle)).getText().toString();
    }

    /** A finger's drag of dx to the left from (x, y) in an activity's window, then lifted; a tap when dx is 0. */
    public static void drag(View window, float x, float y, float dx) {
        // One down time is shared by every event, so they form a single gesture.
        long t = SystemClock.uptimeMillis();
        window.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, x, y, 0));
        for (int i = 1; i <= 10; i++) {
            // Ten moves, 10 ms apart, each a tenth further left: from x 500 with dx 100 they go
            // 490, 480 … 400.
            window.dispatchTouchEvent(MotionEvent.obtain(t, t + i * 10, MotionEvent.ACTION_MOVE, x - dx * i / 10, y, 0));
        }
        // Lifts at x − dx, 120 ms after the down; with dx 0 every event is at one point.
        window.dispatchTouchEvent(MotionEvent.obtain(t, t + 120, MotionEvent.ACTION_UP, x - dx, y, 0));
    }

    /** Swipes row position left until its menu shows, then taps the menu's first button. */
    static void swipeAndTapMenu(Launcher launcher, ListView list, int position) {
        View row = list.getChildAt(position - list.getFirstVisiblePosition());
        int[] at = new int[2];
        row.getLocationInWindow(at);
        float y = at[1] + row.getHeight() / 2f;
        float right = at[0] + row.getWidth();
        // Taken as 80 dp in pixels; at density 2 this is 160 px.
        float menu = 80 * list.getResources().getDisplayMetrics().density;
        // Starts 10 px inside the row's right edge and drags 1.25 times the menu width, 200 px at
        // density 2, so the row travels past the full menu.
        drag(launcher.getWindow().getDecorView(), right - 10, y, menu * 10 / 8);
        // Taps half a menu width in from the right edge, 80 px at density 2.
        drag(launcher.getWindow().getDecorView(), right - menu / 2, y, 0);
    }

    /** Opens the web-app container's side bar with a left swipe from the right edge, then taps its button text. */
    private static void tapSideBar(MultiProcessBaseActivity container, int text) throws InterruptedException {
        View window = container.getWindow().getDecorView();
        // Starts 2 px inside the right edge at mid height and drags 60 dp left.
        drag(window, window.getWidth() - 2, window.getHeight() / 2f, 60 * window.getResources().getDisplayMetrics().density);
        settle();
        ArrayList<View> buttons = new ArrayList<View>();
        // Collects views whose text matches the button's string; get(0) below throws if the bar
        // did not open.
        window.findViewsWithText(buttons, container.getString(text), View.FIND_VIEWS_WITH_TEXT);
        int[] at = new int[2];
        buttons.get(0).getLocationOnScreen(at);
        // Taps 10 px in from the button's top-left corner.
        drag(window, at[0] + 10, at[1] + 10, 0);
        settle();
    }

    private static List<String> groups(ExpandableListView list) {
        List<String> names = new ArrayList<String>();
        // Reads groups from the adapter, so collapsed and off-screen groups are counted too.
        for (int i = 0; i < list.getExpandableListAdapter().getGroupCount(); i++) {
            names.add(((TreeItem) list.getExpandableListAdapter().getGroup(i)).getName());
        }
        return names;
    }

    /** Taps the row at flat position (a group or child) of the favourites list. */
    private static void tap(ExpandableListView list, int position) {
        // Flat positions count groups plus the rows of expanded groups; the item id passed is 0.
        list.performItemClick(list.getChildAt(position - list.getFirstVisiblePosition()), position, 0);
    }

    @Test
    public void theLauncherIsTheHomeScreenWithTheFavouritesAndHistoryPages() throws Exception {
        // The manifest must resolve both the launcher and the home intent to this activity.
        for (String category : new String[]{Intent.CATEGORY_LAUNCHER, Intent.CATEGORY_HOME}) {
            Intent main = new Intent(Intent.ACTION_MAIN).addCategory(category).setPackage(app.getPackageName());
            assertEquals(Launcher.class.getName(), app.getPackageManager().resolveActivity(main, 0).activityInfo.name);
        }
        assertTrue(app instanceof DCloudApplication);
        Launcher launcher = start();
        assertSame(launcher, StreamAppManager.getInstance().getCurrentContext());
        Workspace workspace = (Workspace) launcher.findViewById(R.id.workspace);
        // Four pages, with the first shown.
        assertEquals(4, workspace.getAdapter().getCount());
        assertEquals(0, workspace.getCurrentItem());
        ExpandableListView favorites = (ExpandableListView) launcher.findViewById(R.id.expandableListView);
        // The groups are awaited rather than asserted at once.
        waitFor(() -> favorites.getExpandableListAdapter().getGroupCount() == 4);
        assertEquals(Arrays.asList("常用", "火车票", "新闻", "地铁线路"), groups(favorites));
        // The favourites list is the workspace's first page.
        assertSame(favorites, workspace.getChildAt(0));
    }

    @Test
    public void favouritesOpenByTypeAndStayDeletedAfterARestart() throws Exception {
        Launcher launcher = start();
        ExpandableListView favorites = (ExpandableListView) launcher.findViewById(R.id.expandableListView);
        // The audit flag is awaited along with the groups before any tap.
        waitFor(() -> favorites.getExpandableListAdapter().getGroupCount() == 4 && AuditManager.getInstance(launcher).isAudit());

        // 1: an app by id (in the folder), 2: a rich URL, 3: the browser
        tap(favorites, 0);
        // With group 0 expanded and holding two rows, flat 1–2 are its children and 3, 4, 5 the
        // groups 火车票, 新闻, 地铁线路.
        settle();
        tap(favorites, 1);
        // App intents are read from the application's shadow, the browser's below from the
        // activity's.
        Intent app1 = shadowOf(app).getNextStartedActivity();
        assertEquals("H5A1B2C01", app1.getStringExtra("appid"));
        // Favourite taps send 8 here; the history reopen below sends 5 and the push click 11.
        assertEquals(8, app1.getIntExtra("__start_from__", -1));
        tap(favorites, 3);
        assertEquals("http://trains.apps.example/ticket", shadowOf(app).getNextStartedActivity().getStringExtra("direct_page"));
        tap(favorites, 4);
        Intent browser = shadowOf(launcher).getNextStartedActivity();
        assertEquals(BrowserActivity.class.getName(), browser.getComponent().getClassName());
        assertEquals("http://news.example/", browser.getStringExtra("WebUrl"));

        // 4: arguments holding the home address, which isn't set: the user sets it, and the app opens with it on return
        tap(favorites, 5);
        AlertDialog ask = ShadowAlertDialog.getLatestAlertDialog();
        ask.getButton(AlertDialog.BUTTON_NEUTRAL).performClick();
        // Runs the work the button posted before the started activity is checked.
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(AssistSettingActivity.class.getName(), shadowOf(launcher).getNextStartedActivity().getComponent().getClassName());
        // Stores the address the favourite's arguments need.
        AssistInputUtil.saveAll(launcher, null, "南京路1号", "");
        // The pause and resume stand for returning from the settings screen; the pending favourite
        // then opens with the address in its extras.
        controller.pause().resume();
        Intent app4 = shadowOf(app).getNextStartedActivity();
        assertEquals("H5A1B2C04", app4.getStringExtra("appid"));
        assertEquals("{\"from\":\"南京路1号\"}", app4.getStringExtra("__extras__"));

        // a page the browser adds is stored after the default ones
        app.sendBroadcast(new Intent("SIDE_BAR_FAVORITE_BROAD_CAST").setPackage(app.getPackageName())
                .putExtra("Name", "示例页").putExtra("Data", "http://page.example/").putExtra("Type", 3));
        // Both the table and the list are awaited, since they update separately.
        waitFor(() -> stored.queryAll().size() == 1 && groups(favorites).size() == 5);
        assertEquals("示例页", groups(favorites).get(4));

        // 取消收藏: a default child, a default group and the stored page
        settle();
        // Removes group 0's first child, leaving 你好; flat 2–5 are now 火车票, 新闻, 地铁线路, 示例页.
        swipeAndTapMenu(launcher, favorites, 1);
        settle();
        // Flat 3 is 新闻; after it goes, 地铁线路 is 3 and 示例页 4.
        swipeAndTapMenu(launcher, favorites, 3);
        settle();
        // Flat 4 is now 示例页, the stored page, so the table empties.
        swipeAndTapMenu(launcher, favorites, 4);
        settle();
        waitFor(() -> stored.queryAll().isEmpty());
        assertEquals(Arrays.asList("常用", "火车票", "地铁线路"), groups(favorites));

        // the deleted defaults are saved on the cache thread too
        CountDownLatch saved = new CountDownLatch(1);
        // Messages on one handler run in order, so once this one counts down, the saves queued
        // before it on the cache thread are done.
        CacheManager.getHandler().post(saved::countDown);
        saved.await();
        destroy();
        // Lets the held manager go so the restarted launcher reloads what was saved.
        FavoriteManager.getInstance(app).release();
        ExpandableListView restarted = (ExpandableListView) start().findViewById(R.id.expandableListView);
        waitFor(() -> restarted.getExpandableListAdapter().getGroupCount() == 3);
        assertEquals(Arrays.asList("常用", "火车票", "地铁线路"), groups(restarted));
        // Only 你好 is left in group 0 after the restart.
        assertEquals(1, restarted.getExpandableListAdapter().getChildrenCount(0));
        assertEquals("你好", ((TreeItem) restarted.getExpandableListAdapter().getChild(0, 0)).getName());
    }

    @Test
    public void theSideBarOfAnAppOpenedFromTheFavouritesReloadsItAndAddsItToTheFavourites() throws Exception {
        Launcher launcher = start();
        ExpandableListView favorites = (ExpandableListView) launcher.findViewById(R.id.expandableListView);
        waitFor(() -> favorites.getExpandableListAdapter().getGroupCount() == 4 && AuditManager.getInstance(launcher).isAudit());
        // a default removed first: the app is added after the ones left
        settle();
        // Nothing is expanded yet, so flat 2 is the group 新闻.
        swipeAndTapMenu(launcher, favorites, 2);
        settle();
        tap(favorites, 0);
        settle();
        tap(favorites, 1);
        // Builds the web-app container from the intent the favourite started.
        ActivityController<MultiProcessBaseActivity> container = Robolectric.buildActivity(MultiProcessBaseActivity.class, shadowOf(app).getNextStartedActivity()).setup();
        assertNull(container.get().getActionBar());
        waitFor(() -> "http://weather.apps.example/".equals(shadowOf(MultiProcessBaseActivityTest.page()).getLastLoadedUrl()));

        tapSideBar(container.get(), R.string.streamapp_side_bar_refresh);
        // The side bar's refresh reloads the page once.
        assertEquals(1, shadowOf(MultiProcessBaseActivityTest.page()).getReloadInvocations());
        tapSideBar(container.get(), R.string.streamapp_side_bar_favorite);
        assertEquals("已添加至流应用收藏夹", ShadowToast.getTextOfLatestToast());
        waitFor(() -> stored.queryAll().size() == 1);
        // The app is listed after the three defaults left.
        assertEquals(Arrays.asList("常用", "火车票", "地铁线路", "天气预报"), groups(favorites));
        container.pause().stop().destroy();

        // still there after a restart, and opened by its id
        destroy();
        FavoriteManager.getInstance(app).release();
        // Clears queued intents so the next read is the reopen.
        shadowOf(app).clearNextStartedActivities();
        ExpandableListView restarted = (ExpandableListView) start().findViewById(R.id.expandableListView);
        waitFor(() -> restarted.getExpandableListAdapter().getGroupCount() == 4);
        assertEquals(Arrays.asList("常用", "火车票", "地铁线路", "天气预报"), groups(restarted));
        // Flat 3 is the fourth group, since none is expanded.
        tap(restarted, 3);
        Intent reopened = shadowOf(app).getNextStartedActivity();
        assertEquals("H5A1B2C01", reopened.getStringExtra("appid"));
        assertEquals(8, reopened.getIntExtra("__start_from__", -1));
    }

    @Test
    public void aFavouriteOfADefaultFavouriteMovesItAfterTheDefaults() throws Exception {
        Launcher launcher = start();
        ExpandableListView favorites = (ExpandableListView) launcher.findViewById(R.id.expandableListView);
        waitFor(() -> favorites.getExpandableListAdapter().getGroupCount() == 4);
        // the browser's favourite of the default page 新闻, then of a new page
        for (String[] page : new String[][]{{"新闻", "http://news.example/"}, {"示例页", "http://example.page/"}}) {
            app.sendBroadcast(new Intent("SIDE_BAR_FAVORITE_BROAD_CAST").setPackage(app.getPackageName())
                    .putExtra("Name", page[0]).putExtra("Data", page[1]).putExtra("Type", 3));
            // Each broadcast is handled before the next is sent.
            shadowOf(Looper.getMainLooper()).idle();
        }
        // Both end after the defaults left, with 新闻 after 示例页 though it was sent first.
        assertEquals(Arrays.asList("常用", "火车票", "地铁线路", "示例页", "新闻"), groups(favorites));
    }

    @Test
    public void cancellingTheLocationWaitOfAFavouriteOpensThatFavourite() throws Exception {
        // Format slots are caption, app id and host; the city placeholder in the URL has a default
        // in ENV.
        String near = "{\"caption\":\"%s\",\"action\":\"app\",\"appid\":\"%s\",\"parameters\":{\"type\":\"richurl\",\"richurl\":\"http://%s/?city=__ADR.CURCITY__\"},\"ENV\":{\"__ADR.CURCITY__\":{\"default\":\"北京市\"}}}";
        // Saved before start, so the launcher loads only these two groups.
        FavoriteManager.getInstance(app).saveFavorite(VersionInfo.parse("{\"version\":\"9\",\"data\":["
                + String.format(near, "天气预报", "H5A1B2C01", "weather.apps.example") + "," + String.format(near, "火车票", "H5A1B2C03", "trains.apps.example") + "]}"));
        // With GPS enabled and no fix given, each tap waits on a dialog.
        shadowOf((LocationManager) app.getSystemService(Context.LOCATION_SERVICE)).setProviderEnabled(LocationManager.GPS_PROVIDER, true);
        Launcher launcher = start();
        ExpandableListView favorites = (ExpandableListView) launcher.findViewById(R.id.expandableListView);
        waitFor(() -> favorites.getExpandableListAdapter().getGroupCount() == 2 && AuditManager.getInstance(launcher).isAudit());
        shadowOf(app).clearNextStartedActivities();
        // no fix comes: the user cancels each wait, and the app tapped opens with the default city
        for (int i = 0; i < 2; i++) {
            tap(favorites, i);
            // Cancelling the wait is what opens the app, with the placeholder filled from its
            // default.
            ShadowDialog.getLatestDialog().cancel();
            shadowOf(Looper.getMainLooper()).idle();
            // i 0 is the weather group, i 1 the trains group.
            assertEquals(i == 0 ? "http://weather.apps.example/?city=北京市" : "http://trains.apps.example/?city=北京市",
                    shadowOf(app).getNextStartedActivity().getStringExtra("direct_page"));
        }
    }

    @Test
    public void aPushClickOpensItsAppOverTheHomeScreen() throws Exception {
        Launcher launcher = start();
        shadowOf(app).clearNextStartedActivities();
        app.sendBroadcast(new Intent("dcloud.push.broswer").setPackage(app.getPackageName())
                .putExtra("__json__", "{\"appid\":\"H5A1B2C03\",\"parameters\":{\"richurl\":\"http://trains.apps.example/ticket\"}}"));
        shadowOf(Looper.getMainLooper()).idle();
        Intent click = shadowOf(app).getNextStartedActivity();
        // the stream-app main screen the push names is the home screen, which is running
        assertEquals(Launcher.class.getName(), app.getPackageManager().getActivityInfo(click.getComponent(), 0).targetActivity);
        // Delivers the click as a new intent rather than starting another launcher.
        controller.newIntent(click);

        Intent opened = shadowOf(app).getNextStartedActivity();
        assertEquals(MultiProcessBaseActivity.class.getName(), opened.getComponent().getClassName());
        // Started from the activity, so it carries no new-task flag.
        assertEquals(0, opened.getFlags() & Intent.FLAG_ACTIVITY_NEW_TASK);
        assertEquals("H5A1B2C03", opened.getStringExtra("appid"));
        assertEquals(11, opened.getIntExtra("__start_from__", -1));
        ActivityController<MultiProcessBaseActivity> container = Robolectric.buildActivity(MultiProcessBaseActivity.class, opened).setup();
        assertEquals("http://trains.apps.example/ticket", shadowOf(MultiProcessBaseActivityTest.page()).getLastLoadedUrl());
        // back closes the app onto the home screen, which stays the apps' host
        container.get().onBackPressed();
        // Back finishes the container.
        assertTrue(container.get().isFinishing());
        container.pause().stop().destroy();
        // The home screen stays the current context after the container is gone.
        assertSame(launcher, StreamAppManager.getInstance().getCurrentContext());
    }

    @Test
    public void appsOpenedAreListedNewestFirstAndReopenedDeletedFromTheHistory() throws Exception {
        Launcher launcher = start();
        ListView list = (ListView) launcher.findViewById(R.id.listView);
        // Three distinct apps are opened four times, H5A1B2C01 twice, so the list holds three and
        // H5A1B2C01 comes first.
        launcher.startApplicationUnStoreup("H5A1B2C01");
        launcher.startApplicationByRichUrl("H5A1B2C03", "http://trains.apps.example/ticket");
        // A quick app is opened by the prefix and its package name; the reopened intent below
        // carries the package name alone.
        launcher.startApplicationUnStoreup("__QUICK_APP__com.example.qapp.hello");
        launcher.startApplicationUnStoreup("H5A1B2C01");
        waitFor(() -> list.getCount() == 3 && "天气预报".equals(((AppInfo) list.getItemAtPosition(0)).getPath()));
        assertEquals(3, history.queryAll().size());

        // a restart lists what the table holds, the latest opened first
        destroy();
        // Clears earlier intents so the row taps below read their own.
        shadowOf(app).clearNextStartedActivities();
        launcher = start();
        ListView restarted = (ListView) launcher.findViewById(R.id.listView);
        waitFor(() -> restarted.getCount() == 3);
        // Newest first: the app opened last, then the quick app, then the rich-URL app.
        assertEquals("天气预报", title(restarted, 0));
        assertEquals("你好", title(restarted, 1));
        assertEquals("火车票", title(restarted, 2));
        assertEquals("今天和未来七天的天气", ((TextView) restarted.getChildAt(0).findViewById(R.id.StreamApp_swipe_appSummary)).getText().toString());

        // a tap reopens a stream app with the history's launch extras, a quick app in the quick-app container
        restarted.getChildAt(2).findViewById(R.id.stream_swipe_item_layout).performClick();
        Intent reopened = shadowOf(app).getNextStartedActivity();
        assertEquals(MultiProcessBaseActivity.class.getName(), reopened.getComponent().getClassName());
        assertEquals("H5A1B2C03", reopened.getStringExtra("appid"));
        assertEquals(5, reopened.getIntExtra("__start_from__", -1));
        assertEquals("火车票", reopened.getStringExtra("__name__"));
        // The static flag is set once a history row has opened an app.
        assertTrue(Launcher.isMyListRuning);
        restarted.getChildAt(1).findViewById(R.id.stream_swipe_item_layout).performClick();
        Intent quick = shadowOf(app).getNextStartedActivity();
        assertEquals("com.example.qapp.hello", quick.getStringExtra("appid"));
        assertTrue(QuickAppBaseActivity.class.isAssignableFrom(Class.forName(quick.getComponent().getClassName())));

        // the reopened stream app comes first again; the user turns to the history page, and a swipe deletes it from the panel and the table
        waitFor(() -> "火车票".equals(((AppInfo) restarted.getItemAtPosition(0)).getPath()));
        settle();
        View window = launcher.getWindow().getDecorView();
        // Drags half the window width left from near the bottom-right corner to move from the
        // favourites page toward the history page.
        drag(window, window.getWidth() - 10, window.getHeight() - 10, window.getWidth() / 2f);
        settle();
        // a frame drawn, as the screen does, lets the pages scroll the rest of the way
        window.draw(new Canvas(Bitmap.createBitmap(window.getWidth(), window.getHeight(), Bitmap.Config.ARGB_8888)));
        // Deletes row 0, the reopened 火车票.
        swipeAndTapMenu(launcher, restarted, 0);
        settle();
        // The table is awaited to lose that row.
        waitFor(() -> history.queryAll().size() == 2 && history.queryAll().get(0).getPath().equals("你好"));
        // The list drops the row along with the table.
        assertEquals(2, restarted.getCount());
        assertEquals("天气预报", title(restarted, 0));
        assertEquals("你好", title(restarted, 1));
    }

    @Test
    public void theMaskFadesInOverThePagesAndIsRemovedOnceFadedOut() throws Exception {
        Launcher launcher = start();
        DragLayer dragLayer = (DragLayer) launcher.findViewById(R.id.workspace).getParent();
        Mask mask = new Mask(launcher);
        // Starts transparent so the fade-in is measured from 0.
        mask.setAlpha(0f);
        dragLayer.addView(mask);
        mask.show();
        settle();
        // After show, the mask ends fully opaque.
        assertEquals(1f, mask.getAlpha(), 0f);
        mask.hide();
        settle();
        assertEquals(0f, mask.getAlpha(), 0f);
        // Once faded out it is removed, and the layer holds no mask.
        assertNull(dragLayer.getMask());
        // With the mask gone, the workspace is again the layer's first child.
        assertSame(launcher.findViewById(R.id.workspace), dragLayer.getChildAt(0));
    }
}
