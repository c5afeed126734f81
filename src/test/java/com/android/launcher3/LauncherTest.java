package com.android.launcher3;

import static io.dcloud.qapp.QuickAppBaseActivityTest.waitFor;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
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

import java.util.List;

import extend.assist.CacheManager;
import extend.bean.AppInfo;
import extend.db.AppInfoDao;
import extend.ui.Mask;
import io.dcloud.qapp.QuickAppBaseActivity;
import io.dcloud.multiprocess.activity.MultiProcessBaseActivity;
import io.dcloud.streamapps.R;
import standin.server.StandInServer;

/** The home screen: its panels, the history of the apps it opens, the mask over its pages. */
@RunWith(RobolectricTestRunner.class)
public class LauncherTest {
    private final Application app = RuntimeEnvironment.getApplication();
    private final AppInfoDao history = CacheManager.getInstance().getDao().getAppInfoDao();
    private ActivityController<Launcher> controller;

    @BeforeClass
    public static void startServer() {
        StandInServer.start();
    }

    @Before
    public void clearHistory() {
        for (AppInfo appInfo : history.queryAll()) {
            history.delete(appInfo);
        }
    }

    @After
    public void destroy() {
        if (controller != null) {
            controller.pause().stop().destroy();
        }
    }

    private Launcher start() throws InterruptedException {
        controller = Robolectric.buildActivity(Launcher.class).setup();
        settle();
        return controller.get();
    }

    private static void settle() throws InterruptedException {
        for (int i = 0; i < 10; i++) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(20);
        }
        shadowOf(Looper.getMainLooper()).idleFor(java.time.Duration.ofMillis(400));
    }

    private static String title(ListView list, int position) {
        return ((TextView) list.getChildAt(position - list.getFirstVisiblePosition()).findViewById(R.id.StreamApp_swipe_appTitle)).getText().toString();
    }

    /** Swipes row position left until its menu shows, then taps the menu's first button. */
    static void swipeAndTapMenu(ListView list, int position) {
        View row = list.getChildAt(position - list.getFirstVisiblePosition());
        float y = row.getTop() + row.getHeight() / 2f;
        float x = list.getWidth() - 10;
        float menu = 80 * list.getResources().getDisplayMetrics().density;
        long t = SystemClock.uptimeMillis();
        list.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, x, y, 0));
        for (int i = 1; i <= 10; i++) {
            list.dispatchTouchEvent(MotionEvent.obtain(t, t + i * 10, MotionEvent.ACTION_MOVE, x - menu * i / 8, y, 0));
        }
        list.dispatchTouchEvent(MotionEvent.obtain(t, t + 120, MotionEvent.ACTION_UP, x - menu * 10 / 8, y, 0));
        list.dispatchTouchEvent(MotionEvent.obtain(t, t + 200, MotionEvent.ACTION_DOWN, list.getWidth() - menu / 2, y, 0));
        list.dispatchTouchEvent(MotionEvent.obtain(t, t + 220, MotionEvent.ACTION_UP, list.getWidth() - menu / 2, y, 0));
    }

    @Test
    public void appsOpenedAreListedNewestFirstAndReopenedDeletedFromTheHistory() throws Exception {
        Launcher launcher = start();
        ListView list = (ListView) launcher.findViewById(R.id.listView);
        launcher.startApplicationUnStoreup("H5A1B2C01");
        launcher.startApplicationByRichUrl("H5A1B2C03", "http://trains.apps.example/ticket");
        launcher.startApplicationUnStoreup("__QUICK_APP__com.example.qapp.hello");
        launcher.startApplicationUnStoreup("H5A1B2C01");
        waitFor(() -> list.getCount() == 3 && "天气预报".equals(((AppInfo) list.getItemAtPosition(0)).getPath()));
        assertEquals(3, history.queryAll().size());

        // a restart lists what the table holds, the latest opened first
        destroy();
        shadowOf(app).clearNextStartedActivities();
        ListView restarted = (ListView) start().findViewById(R.id.listView);
        waitFor(() -> restarted.getCount() == 3);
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
        assertTrue(Launcher.isMyListRuning);
        restarted.getChildAt(1).findViewById(R.id.stream_swipe_item_layout).performClick();
        Intent quick = shadowOf(app).getNextStartedActivity();
        assertEquals("com.example.qapp.hello", quick.getStringExtra("appid"));
        assertTrue(QuickAppBaseActivity.class.isAssignableFrom(Class.forName(quick.getComponent().getClassName())));

        // the reopened stream app comes first again; a swipe deletes it from the panel and the table
        waitFor(() -> "火车票".equals(((AppInfo) restarted.getItemAtPosition(0)).getPath()));
        settle();
        swipeAndTapMenu(restarted, 0);
        settle();
        waitFor(() -> history.queryAll().size() == 2 && history.queryAll().get(0).getPath().equals("你好"));
        assertEquals(2, restarted.getCount());
        assertEquals("天气预报", title(restarted, 0));
        assertEquals("你好", title(restarted, 1));
    }

    @Test
    public void theMaskFadesInOverThePagesAndIsRemovedOnceFadedOut() throws Exception {
        Launcher launcher = start();
        DragLayer dragLayer = (DragLayer) launcher.findViewById(R.id.workspace).getParent();
        Mask mask = new Mask(launcher);
        mask.setAlpha(0f);
        dragLayer.addView(mask);
        mask.show();
        settle();
        assertEquals(1f, mask.getAlpha(), 0f);
        mask.hide();
        settle();
        assertEquals(0f, mask.getAlpha(), 0f);
        assertNull(dragLayer.getMask());
        assertSame(launcher.findViewById(R.id.workspace), dragLayer.getChildAt(0));
    }
}
