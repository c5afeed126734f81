/*
 * Creates and detects home-screen shortcuts that open a quick app. The icon is downloaded first,
 * then a legacy install-shortcut broadcast is sent whose target intent points at
 * QuickAppDispatchActivity with the app id and source extras. Detection queries the current
 * launcher's favorites provider for rows with the given title whose stored intent carries those
 * same markers. The provider is located through launcher-specific rules, then through the home
 * activity's package.
 */
package io.dcloud.qapp.log;

import android.content.ContentResolver;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Build;
import android.text.TextUtils;
import android.view.View;

import com.nostra13.dcloudimageloader.core.ImageLoader;
import com.nostra13.dcloudimageloader.core.assist.FailReason;
import com.nostra13.dcloudimageloader.core.assist.ImageLoadingListener;

import io.dcloud.qapp.QuickAppDispatchActivity;

public class ShortcutHelper {
    /**
     * The shortcut is created only if the icon loads. A failed or cancelled download creates
     * nothing, and the caller is not told.
     */
    public static void createShortcutWithIcon(final Context context, final String name, final String packageName) {
        String iconUrl = QuickAppHelper.buildIconUrl(context, packageName);
        ImageLoader.getInstance().loadImage(iconUrl, new ImageLoadingListener() {
            @Override
            public void onLoadingStarted(String imageUri, View view) {

            }

            @Override
            public void onLoadingFailed(String imageUri, View view, FailReason failReason) {

            }

            @Override
            public void onLoadingComplete(String imageUri, View view, Bitmap loadedImage) {
                sendInstallShortcut(context, name, packageName, loadedImage);
            }

            @Override
            public void onLoadingCancelled(String imageUri, View view) {

            }
        });
    }

    public static void sendInstallShortcut(Context context, String name, String packageName, Bitmap loadedImage) {
        Intent intent = new Intent("com.android.launcher.action.INSTALL_SHORTCUT");
        intent.putExtra(Intent.EXTRA_SHORTCUT_NAME, name);
        // Asks the launcher not to add a second shortcut with the same name and intent.
        intent.putExtra("duplicate", false);
        intent.putExtra(Intent.EXTRA_SHORTCUT_ICON, loadedImage);

        Intent target = new Intent();
        // appid, __source_type__ and the dispatch activity class name are exactly what hasShortcut
        // looks for in stored intents, so changes here must be mirrored there.
        target.putExtra("appid", packageName);
        target.putExtra("__source_pn__", context.getPackageName());
        target.putExtra("__source_type__", "shortcut");
        target.setClassName(context.getPackageName(), QuickAppDispatchActivity.class.getName());
        // The shortcut is launched from the home screen, outside any task of this app, so the
        // target needs its own task.
        target.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        target.setAction(Intent.ACTION_MAIN);
        target.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra(Intent.EXTRA_SHORTCUT_INTENT, target);
        context.sendBroadcast(intent);
    }

    /**
     * Tries the launcher-derived URI first, then the home package's settings URI. Rows must match
     * the title exactly, and their intent text must contain appid, __source_type__ and the
     * dispatch activity name. Any query failure, such as missing permission to read launcher
     * settings, yields false.
     */
    public static boolean hasShortcut(Context context, String name) {
        ContentResolver cr = context.getContentResolver();
        Uri uri = getLauncherFavoritesUri(context);
        if (uri == null) {
            String _uri = getLauncherSettingsUri(context);
            if (!TextUtils.isEmpty(_uri)) {
                uri = Uri.parse(_uri);
            }
        }
        if (uri != null) {
            try {
                Cursor cursor = cr.query(uri, new String[]{"title",
                                "intent"},
                        "title=? ",
                        new String[]{name}, null);
                if (cursor != null && cursor.getCount() > 0) {
                    while (cursor.moveToNext()) {
                        String intent = cursor.getString(cursor.getColumnIndex("intent"));
                        if (!TextUtils.isEmpty(intent) && intent.contains("appid")
                                && intent.contains("__source_type__")
                                && intent.contains(QuickAppDispatchActivity.class.getName())) {
                            return true;
                        }
                    }
                }
                if (cursor != null && !cursor.isClosed()) {
                    cursor.close();
                }
            } catch (Exception e) {
                if (e.getMessage() != null && e.getMessage().contains("READ_SETTINGS")) {
                }
                e.printStackTrace();
            }
        }
        return false;
    }

    /**
     * One launcher package gets a fixed URI. For others, the authority comes from the provider
     * guarded by the launcher's READ_SETTINGS permission, then from
     * LauncherHelper.getLauncherAuthority. The table path is singledesktopitems for one
     * manufacturer and favorites for the rest. With no authority, one other manufacturer gets a
     * fixed URI, and every other case returns null.
     */
    public static Uri getLauncherFavoritesUri(Context context) {
        StringBuilder uriSb = new StringBuilder();
        final String permissionName = ".permission.READ_SETTINGS";
        String launcher = LauncherHelper.getLauncherPackageName(context);
        Uri uri = null;
        if ("com.nd.android.pandahome2".equals(launcher)) {
            uri = Uri.parse("content://com.nd.android.launcher2.settings/com.nd.hilauncherdev/favorites?notify=true");
        } else {
            String read = LauncherHelper.getAuthorityFromPermission(context, launcher + permissionName);
            if (TextUtils.isEmpty(read)) {
                read = LauncherHelper.getLauncherAuthority(context);
            }
            if (!TextUtils.isEmpty(read)) {
                uriSb.append("content://").append(read);
                if (Build.MANUFACTURER.equalsIgnoreCase("oppo")) {
                    uriSb.append("/singledesktopitems?notify=true");
                } else {
                    uriSb.append("/favorites?notify=true");
                }
                uri = Uri.parse(uriSb.toString());
            } else {
                if (Build.MANUFACTURER.equalsIgnoreCase("qiku")) {
                    uri = Uri.parse("content://com.yulong.android" +
                            ".launcher3.compound/compoundworkspace?notify=false");
                }
            }
        }
        return uri;
    }

    /**
     * Fallback guess built from the home activity's package plus '.settings/favorites'. It is
     * empty when nothing resolves or when the resolver chooser in package 'android' answers, which
     * happens when no default launcher is set.
     */
    public static String getLauncherSettingsUri(Context context) {
        if (context == null) {
            return "";
        }
        Intent intent = new Intent(Intent.ACTION_MAIN);
        intent.addCategory(Intent.CATEGORY_HOME);
        ResolveInfo res = context.getPackageManager().resolveActivity(intent, 0);
        if (res == null) {
            return "";
        } else if (res.activityInfo == null) {
            return "";
        } else {
            String packagenamestr = "android";
            if (res.activityInfo.packageName.equals(packagenamestr)) {
                return "";
            } else {
                String packageName = res.activityInfo.packageName;
                return TextUtils.isEmpty(packageName) ? "" : "content://" + packageName +
                        ".settings/favorites?notify=true";
            }
        }

    }
}
