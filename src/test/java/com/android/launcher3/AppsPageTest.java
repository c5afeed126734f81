package com.android.launcher3;

import static io.dcloud.qapp.QuickAppBaseActivityTest.waitFor;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;
import android.widget.GridView;
import android.widget.ListAdapter;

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

import java.io.ByteArrayInputStream;
import java.io.File;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.Executors;
import java.util.concurrent.TimeUnit;

import com.nostra13.dcloudimageloader.core.ImageLoader;

import extend.assist.AuditManager;
import extend.assist.CacheManager;
import extend.assist.FavoriteManager;
import extend.assist.PictureRecognitionManager;
import extend.assist.VoiceHelpManager;
import extend.launch.RulesSyncHelper;
import extend.launcher.StreamAppHistoryTask;
import extend.net.bean.StreamAppLayout;
import extend.ui.AppListActivity;
import extend.ui.QRCodeScanActivity;
import io.dcloud.appstream.StreamAppManager;
import io.dcloud.appstream.rules.RulesManager;
import io.dcloud.common.constant.DataInterface;
import io.dcloud.multiprocess.activity.MultiProcessBaseActivity;
import io.dcloud.streamapps.R;
import standin.server.StandInServer;

/**
 * The apps page: filled at the start, apps added by category and from a folder's app list, apps gone,
 * apps updated; the rule stores, favourites, picture services and voice-help phrases the start loads.
 */
@RunWith(RobolectricTestRunner.class)
public class AppsPageTest {
    private final Application app = RuntimeEnvironment.getApplication();
    private ActivityController<Launcher> controller;

    @BeforeClass
    public static void startServer() {
        StandInServer.start();
    }

    @Before
    public void freshStoreCheck() {
        AuditManager.getInstance(app).release();
    }

    @After
    public void destroy() throws InterruptedException {
        if (controller != null) {
            controller.pause().stop().destroy();
        }
        finishStartWork();
        // the history rows the starts wrote stay in CacheManager's database, which outlives the test
        CacheManager.getInstance().getDao().getAppInfoDao().clearAll();
    }

    /**
     * Lets the work that the Launcher's starts set going on the model's worker finish, then lets go
     * of the managers it filled, so that later tests begin afresh.
     */
    public static void finishStartWork() throws InterruptedException {
        drainWorker();
        Application app = RuntimeEnvironment.getApplication();
        AuditManager.getInstance(app).release();
        RulesManager.getInstance(app).release();
        FavoriteManager.getInstance(app).release();
        PictureRecognitionManager.getInstance(app).release();
        VoiceHelpManager.getInstance().release();
    }

    private Launcher start(String... page) throws InterruptedException {
        controller = Robolectric.buildActivity(Launcher.class).setup();
        GridView grid = appsGrid(controller.get());
        waitFor(() -> page(grid).equals(String.join(" ", page)));
        return controller.get();
    }

    /** Runs what the worker and the main thread have queued, and what that queues; the worker gets 20 seconds a round. */
    public static void drainWorker() throws InterruptedException {
        for (int i = 0; i < 3; i++) {
            CountDownLatch done = new CountDownLatch(1);
            LauncherModel.getWorkerHandler().post(done::countDown);
            assertTrue(done.await(20, TimeUnit.SECONDS));
            shadowOf(Looper.getMainLooper()).idle();
        }
    }

    /** Turns the workspace to the apps page. */
    static GridView appsGrid(Launcher launcher) {
        Workspace workspace = (Workspace) launcher.findViewById(R.id.workspace);
        for (int i = 0; launcher.findViewById(R.id.appsGrid) == null; i++) {
            workspace.setCurrentItem(i, false);
            shadowOf(Looper.getMainLooper()).idle();
        }
        return (GridView) launcher.findViewById(R.id.appsGrid);
    }

    /** The page's apps, then its folders with their apps in brackets. */
    static String page(GridView grid) {
        ListAdapter adapter = grid.getAdapter();
        List<String> items = new ArrayList<String>();
        for (int i = 0; i < adapter.getCount(); i++) {
            items.add(item(adapter.getItem(i)));
        }
        return String.join(" ", items);
    }

    private static String item(Object item) {
        if (item instanceof ShortcutInfo) {
            return ((ShortcutInfo) item).title.toString();
        }
        List<String> apps = new ArrayList<String>();
        for (ShortcutInfo app : ((FolderInfo) item).contents) {
            apps.add(app.title.toString());
        }
        return ((FolderInfo) item).title + apps.toString();
    }

    private static String stored() {
        StreamAppLayout layout = LauncherModel.loadLayout(null);
        List<String> items = new ArrayList<String>();
        if (layout == null) {
            return "";
        }
        for (ShortcutInfo app : layout.getApps()) {
            items.add(item(app));
        }
        for (FolderInfo folder : layout.getCategories()) {
            items.add(item(folder));
        }
        return String.join(" ", items);
    }

    @Test
    public void theStartMergesAssetsInstalledAppsAndHistoryThenTheServersLayoutEachAppOnce() throws Exception {
        // installed: one listed in fullApps.json, one not; the latest app and the history: a loose app and one elsewhere
        StreamAppManager.getInstance().startApplicationUnStoreup("H5A1B2C01");
        StreamAppManager.getInstance().startApplicationUnStoreup("H5A1B2C04");
        new StreamAppHistoryTask(app, "H5A1B2C01", 1).run();
        new StreamAppHistoryTask(app, "H5A1B2C01", 3).run();
        new StreamAppHistoryTask(app, "H5A1B2C05", 3).run();

        start("天气预报", "数独", "你好", "工具[计算器]", "出行[火车票, 地铁线路]");
        waitFor(() -> "136".equals(app.getSharedPreferences("init", Context.MODE_PRIVATE).getString("launcherDbVersion", null)));
        assertTrue(app.getSharedPreferences("init", Context.MODE_PRIVATE).getBoolean("isInited", false));
        waitFor(() -> stored().equals("天气预报 数独 你好 工具[计算器] 出行[火车票, 地铁线路]"));

        // the store check passed and is kept: the next start shows the page as launcher.db holds it
        destroy();
        new StreamAppHistoryTask(app, "H5A1B2C02", 1).run();
        start("天气预报", "数独", "你好", "工具[计算器]", "出行[火车票, 地铁线路]");
    }

    @Test
    public void inRestrictedModeThePageHoldsTheSimpleListOnly() throws Exception {
        shadowOf(app.getPackageManager()).getInternalMutablePackageInfo(app.getPackageName()).applicationInfo.metaData
                .putString("DCLOUD_STREAMAPP_CHANNEL", "another-store");
        start("天气预报", "计算器");
        assertTrue(app.getSharedPreferences("init", Context.MODE_PRIVATE).getBoolean("isInited", false));
        waitFor(() -> stored().equals("天气预报 计算器"));

        destroy();
        Launcher launcher = start("天气预报", "计算器");
        shadowOf(Looper.getMainLooper()).idleFor(java.time.Duration.ofSeconds(1));
        assertEquals("天气预报 计算器", page(appsGrid(launcher)));
    }

    @Test
    public void anOpenedAppJoinsItsCategorysFolderAndAnAppLauncherDbNoLongerHoldsLeavesThePage() throws Exception {
        Launcher launcher = start("天气预报", "你好", "工具[计算器]", "出行[火车票]", "游戏[数独]");
        GridView grid = appsGrid(launcher);
        launcher.startApplicationUnStoreup("H5A1B2C04");
        waitFor(() -> page(grid).equals("天气预报 你好 工具[计算器] 出行[火车票, 地铁线路] 游戏[数独]"));
        waitFor(() -> stored().equals("天气预报 你好 工具[计算器] 出行[火车票, 地铁线路] 游戏[数独]"));

        LauncherAppState.getLauncherProvider().getWritableDatabase().delete("favorites", "appId=?", new String[]{"H5A1B2C03"});
        controller.pause().resume();
        waitFor(() -> page(grid).equals("天气预报 你好 工具[计算器] 出行[地铁线路] 游戏[数独]"));
    }

    @Test
    public void aFoldersAppListAddsTheAppsMarkedAndOpensARow() throws Exception {
        Launcher launcher = start("天气预报", "你好", "工具[计算器]", "出行[火车票]", "游戏[数独]");
        GridView grid = appsGrid(launcher);
        grid.performItemClick(null, 3, 3);
        ShadowDialog.getLatestDialog().findViewById(R.id.folderAdd).performClick();
        Intent open = shadowOf(launcher).getNextStartedActivityForResult().intent;
        assertEquals(AppListActivity.class.getName(), open.getComponent().getClassName());
        assertEquals("出行", open.getStringExtra("categoryName"));

        // the list leaves out the apps on the page
        AppListActivity list = Robolectric.buildActivity(AppListActivity.class, open).setup().get();
        android.widget.ListView rows = ((extend.ui.handmark.pulltorefresh.library.PullToRefreshListView) list.findViewById(R.id.listView)).getRefreshableView();
        waitFor(() -> rows.getAdapter() != null && rows.getAdapter().getCount() == 1);
        rows.getAdapter().getView(0, null, rows).findViewById(R.id.addLayout).performClick();
        android.view.View row = rows.getAdapter().getView(0, null, rows);
        row.performClick();
        Intent opened = shadowOf(app).getNextStartedActivity();
        assertEquals(MultiProcessBaseActivity.class.getName(), opened.getComponent().getClassName());
        assertEquals("H5A1B2C04", opened.getStringExtra("appid"));

        list.finish();
        assertEquals(3, shadowOf(list).getResultCode());
        shadowOf(launcher).receiveResult(open, 3, shadowOf(list).getResultIntent());
        waitFor(() -> page(grid).equals("天气预报 你好 工具[计算器] 出行[火车票, 地铁线路] 游戏[数独]"));
        waitFor(() -> stored().equals("天气预报 你好 工具[计算器] 出行[火车票, 地铁线路] 游戏[数独]"));
    }

    @Test
    public void anUpdatedNameIsStoredAndShownAndAnUpdatedIconLeavesTheCache() throws Exception {
        Launcher launcher = start("天气预报", "你好", "工具[计算器]", "出行[火车票]", "游戏[数独]");
        GridView grid = appsGrid(launcher);
        app.sendBroadcast(new Intent("BROAD_CAST_UPDATE_APP_ACTION").putExtra("AppId", "H5A1B2C02").putExtra("AppName", "计算"));
        waitFor(() -> page(grid).equals("天气预报 你好 工具[计算] 出行[火车票] 游戏[数独]"));
        assertEquals("计算", LauncherModel.queryStreamAppTitleByAppId(app, "H5A1B2C02").second);

        String icon = DataInterface.getIconImageUrl("H5A1B2C02", "" + app.getResources().getDisplayMetrics().widthPixels);
        ImageLoader.getInstance().getDiscCache().save(icon, new ByteArrayInputStream(new byte[]{1}), null);
        File cached = ImageLoader.getInstance().getDiscCache().get(icon);
        assertTrue(cached.exists());
        app.sendBroadcast(new Intent("BROAD_CAST_UPDATE_APP_ACTION").putExtra("AppId", "H5A1B2C02").putExtra("AppIcon", "new"));
        shadowOf(Looper.getMainLooper()).idle();
        assertFalse(cached.exists());
        Intent relayed = shadowOf(app).getBroadcastIntents().get(shadowOf(app).getBroadcastIntents().size() - 1);
        assertEquals(app.getString(R.string.broad_cast_launcher_update_app_action), relayed.getAction());
        assertEquals("H5A1B2C02", relayed.getStringExtra("AppId"));
    }

    @Test
    public void theStartLoadsTheRuleStoresAndSyncsThemWithTheServerAndTidiesTheSavedPictures() throws Exception {
        File picture = new File(QRCodeScanActivity.PICTURE_SAVE_PATH, "1.jpg");
        picture.getParentFile().mkdirs();
        picture.createNewFile();
        start("天气预报", "你好", "工具[计算器]", "出行[火车票]", "游戏[数独]");
        drainWorker();
        RulesManager rules = RulesManager.getInstance(app);
        assertEquals("2", rules.getQrCodeStore().getRuleSet().getVersion());
        assertEquals("2", rules.getUrl2AppIdStore().getRules().getVersion());
        assertEquals("2", rules.getSearchEngineStore().getRules().getVersion());
        assertEquals("2", FavoriteManager.getInstance(app).getFavorite().getVersion());
        assertEquals("2", PictureRecognitionManager.getInstance(app).getResponse().getVersion());
        assertEquals(4, VoiceHelpManager.getInstance().getHelpData().size());
        assertFalse(picture.exists());
        assertTrue(picture.getParentFile().isDirectory());

        // the stores ask with their versions: the server has nothing newer, so none is replaced
        Object qrCodes = rules.getQrCodeStore().getRuleSet();
        Executors.newSingleThreadExecutor().submit(() -> RulesSyncHelper.collectAndSyncRules(app)).get();
        assertSame(qrCodes, rules.getQrCodeStore().getRuleSet());
    }
}
