/*
 * Drives system.shortcut on the installed hello app against a home screen built for the test. That
 * home screen is a resolvable HOME activity plus a content provider holding its favorites at the
 * launcher's settings authority. The test checks that hasInstalled answers false and then calls
 * install. It waits for the broadcast install request and copies its name and target intent into
 * the provider as a launcher would. It then expects hasInstalled to answer true.
 */
package io.dcloud.qapp.extend.module;

import static io.dcloud.qapp.QuickAppBaseActivityTest.installApp;
import static io.dcloud.qapp.QuickAppBaseActivityTest.waitFor;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.ResolveInfo;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.net.Uri;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.ArrayList;
import java.util.List;

/** system.shortcut on a quick app's page: install asks the home screen for a shortcut, hasInstalled finds it there. */
@RunWith(RobolectricTestRunner.class)
public class ShortcutModuleTest extends RenderedPage {
    /** The home screen's shortcut table, as a launcher keeps it. */
    public static class LauncherFavorites extends ContentProvider {
        /**
         * Each row is {title, intent URI string}, the two columns query exposes. Rows last only as
         * long as this provider instance.
         */
        final List<String[]> rows = new ArrayList<>();

        public boolean onCreate() { return true; }
        public String getType(Uri uri) { return null; }
        public int delete(Uri uri, String selection, String[] args) { return 0; }
        public int update(Uri uri, ContentValues values, String selection, String[] args) { return 0; }

        public Uri insert(Uri uri, ContentValues values) {
            // Any other columns in values are dropped, and a missing title is stored as null.
            rows.add(new String[]{values.getAsString("title"), values.getAsString("intent")});
            // Returns the given uri rather than a URI for the new row.
            return uri;
        }

        public Cursor query(Uri uri, String[] projection, String selection, String[] args, String sortOrder) {
            MatrixCursor cursor = new MatrixCursor(new String[]{"title", "intent"});
            for (String[] row : rows) {
                // Matches only a title equal to the first selection argument, ignoring the
                // selection text and the projection. args must hold at least one entry, and a row
                // with a null title would throw NullPointerException here.
                if (row[0].equals(args[0])) {
                    cursor.addRow(row);
                }
            }
            // An empty cursor, not null, comes back when nothing matches, so a lookup before any
            // insert sees zero rows.
            return cursor;
        }
    }

    @Override
    protected Intent launch() throws Exception {
        // Installs the hello app at version 1 so that it, rather than the bundled app, is opened.
        // RenderedPage has already emptied the store before calling launch().
        installApp("com.example.qapp.hello", 1);
        return new Intent().putExtra("appid", "com.example.qapp.hello").putExtra("needUpdateApp", false);
    }

    @Test
    public void installedShortcutIsFoundOnTheHomeScreen() throws Exception {
        ResolveInfo home = new ResolveInfo();
        home.activityInfo = new ActivityInfo();
        home.activityInfo.packageName = "com.example.launcher";
        // Registering this ResolveInfo makes com.example.launcher the package that answers a
        // MAIN/HOME query. That package name matches the provider authority registered next.
        shadowOf(activity.getPackageManager()).addResolveInfoForIntent(new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_HOME), home);
        // The provider is registered under that package's .settings authority, where the favorites
        // table is queried.
        LauncherFavorites launcher = Robolectric.setupContentProvider(LauncherFavorites.class, "com.example.launcher.settings");

        call("system.shortcut", "hasInstalled", "{}");
        // Before the install the table is empty, so the reply's data is false.
        assertFalse(lastReply().getBooleanValue("data"));
        call("system.shortcut", "install", "{}");
        assertEquals("success", lastReply().getString("result"));
        // the home screen takes the shortcut the app asks for (its icon fetched from the service)
        waitFor(() -> installRequest() != null);
        // The same request is read again once the wait has seen it; it holds both the shortcut
        // name and the target intent.
        Intent request = installRequest();
        // EXTRA_SHORTCUT_INTENT carries the intent the shortcut will launch. Its appid extra must
        // name the app that asked.
        Intent target = request.getParcelableExtra(Intent.EXTRA_SHORTCUT_INTENT);
        assertEquals("com.example.qapp.hello", target.getStringExtra("appid"));
        ContentValues row = new ContentValues();
        row.put("title", request.getStringExtra(Intent.EXTRA_SHORTCUT_NAME));
        // The target is stored as its toUri(0) string, the form the favorites table keeps in its
        // intent column.
        row.put("intent", target.toUri(0));
        launcher.insert(Uri.parse("content://com.example.launcher.settings/favorites"), row);

        call("system.shortcut", "hasInstalled", "{}");
        // The call is unchanged and only the inserted row differs, so the true answer comes from
        // finding that row.
        assertTrue(lastReply().getBooleanValue("data"));
    }

    private static Intent installRequest() {
        // Scans every broadcast the application has sent in this test and returns the first with
        // the install-shortcut action, or null while none has been sent.
        for (Intent intent : shadowOf(RuntimeEnvironment.getApplication()).getBroadcastIntents()) {
            if ("com.android.launcher.action.INSTALL_SHORTCUT".equals(intent.getAction())) {
                return intent;
            }
        }
        return null;
    }
}
