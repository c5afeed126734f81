package extend.ui;

import static io.dcloud.qapp.QuickAppBaseActivityTest.waitFor;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.widget.ListView;
import android.widget.TextView;

import com.android.launcher3.Launcher;

import extend.ui.handmark.pulltorefresh.library.PullToRefreshListView;
import io.dcloud.appstream.StreamAppInfo;
import io.dcloud.qapp.QuickAppBaseActivity;
import io.dcloud.streamapps.R;
import standin.server.StandInServer;

import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

/** A category's app list, in pages of 20 from the server. */
@RunWith(RobolectricTestRunner.class)
public class AppListActivityTest {
    /**
     * Its shadow records the activities that row clicks start. The quick-app test reads its next
     * started activity.
     */
    private final Application app = RuntimeEnvironment.getApplication();

    @BeforeClass
    public static void startServer() {
        // Every test fetches pages from this server, so it must be running before any activity is
        // built.
        StandInServer.start();
    }

    @Before
    public void noAppsOnTheHomeScreen() {
        // The set is static and shared by every test in the JVM, so it starts empty here.
        Launcher.LAUNCHER_ALL_APP_IDS.clear();
    }

    private static ListView open(String category) throws InterruptedException {
        // setup() takes the activity through create, start and resume. The extra names the
        // category whose apps the server returns.
        AppListActivity list = Robolectric.buildActivity(AppListActivity.class,
                new Intent().putExtra("categoryName", category)).setup().get();
        ListView rows = ((PullToRefreshListView) list.findViewById(R.id.listView)).getRefreshableView();
        // Rows arrive asynchronously. Waiting for a non-empty adapter means callers can read it
        // without racing the first fetch.
        waitFor(() -> rows.getAdapter() != null && rows.getAdapter().getCount() > 0);
        return rows;
    }

    /** Shows the last row and drags the list a little, so that it comes to rest there. */
    private static void scrollToTheEnd(ListView rows) {
        // Selecting the last row puts the end of the list in view. Idling lets that layout run
        // before the drag starts.
        rows.setSelection(rows.getCount() - 1);
        shadowOf(Looper.getMainLooper()).idle();
        // The drag starts at the centre and moves up 100 px in five 20 px steps, each 100 ms
        // apart, and lifts at 600 ms.
        float x = rows.getWidth() / 2f, y = rows.getHeight() / 2f;
        long t = SystemClock.uptimeMillis();
        rows.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, x, y, 0));
        for (int i = 1; i <= 5; i++) {
            rows.dispatchTouchEvent(MotionEvent.obtain(t, t + i * 100, MotionEvent.ACTION_MOVE, x, y - i * 20, 0));
        }
        rows.dispatchTouchEvent(MotionEvent.obtain(t, t + 600, MotionEvent.ACTION_UP, x, y - 100, 0));
        // Runs the main-thread work the drag queued, including any reaction to the list coming to
        // rest at its end.
        shadowOf(Looper.getMainLooper()).idle();
    }

    @Test
    public void theNextPageLoadsAtTheEndUntilTheLastOne() throws Exception {
        ListView rows = open("阅读");
        // The first page holds exactly 20 rows. Each row's item is a StreamAppInfo.
        assertEquals(20, rows.getAdapter().getCount());
        assertEquals("书城01", ((StreamAppInfo) rows.getAdapter().getItem(0)).appName);
        assertEquals(100001, ((StreamAppInfo) rows.getAdapter().getItem(0)).size);

        scrollToTheEnd(rows);
        // The second page adds only one row (20 + 1 = 21), so in this category it is the last
        // page.
        waitFor(() -> rows.getAdapter().getCount() == 21);
        assertEquals("书城21", ((StreamAppInfo) rows.getAdapter().getItem(20)).appName);

        // A further scroll once the last page is in must not fetch again. It shows the toast
        // instead, and the count stays at 21.
        scrollToTheEnd(rows);
        TextView tip = (TextView) ShadowToast.getLatestToast().getView().findViewById(R.id.tip);
        assertEquals("已经到最后一页了!", tip.getText().toString());
        assertEquals(21, rows.getAdapter().getCount());
    }

    @Test
    public void aQuickAppsRowOpensItInTheQuickAppContainer() throws Exception {
        ListView rows = open("游戏");
        // Waits until two rows are laid out, so that the second child view exists to be read and
        // clicked.
        waitFor(() -> rows.getChildCount() == 2);
        assertEquals("你好", ((TextView) rows.getChildAt(1).findViewById(R.id.title)).getText().toString());
        rows.getChildAt(1).performClick();
        Intent quick = shadowOf(app).getNextStartedActivity();
        assertEquals("com.example.qapp.hello", quick.getStringExtra("appid"));
        // Class.forName must resolve the component the click started, and that class must be
        // QuickAppBaseActivity or a subclass of it.
        assertTrue(QuickAppBaseActivity.class.isAssignableFrom(Class.forName(quick.getComponent().getClassName())));
    }
}
