/*
 * Finds the home-screen app and content providers through PackageManager. getLauncherAuthority
 * builds on getLauncherPackageName and then looks through that launcher's own providers.
 * getAuthorityFromPermission instead searches every installed package for the permission that
 * guards a provider.
 */
package io.dcloud.qapp.log;

import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.pm.ProviderInfo;
import android.content.pm.ResolveInfo;
import android.text.TextUtils;

import java.util.List;

/**
 * 桌面（Launcher）信息：包名及其快捷方式表的 ContentProvider
 */
public class LauncherHelper {

    /**
     * 默认桌面的包名；未设置默认桌面（匹配到系统选择器）时为 null
     */
    public static String getLauncherPackageName(Context context) {
        Intent intent = new Intent(Intent.ACTION_MAIN);
        intent.addCategory(Intent.CATEGORY_HOME);
        ResolveInfo res = context.getPackageManager().resolveActivity(intent, 0);
        // With no default home set, the resolver returns the system chooser, whose package is
        // "android", and that counts as no launcher.
        if (res == null || res.activityInfo == null || "android".equals(res.activityInfo.packageName)) {
            return null;
        }
        return res.activityInfo.packageName;
    }

    /**
     * 以该权限保护读或写的 ContentProvider 的 authority
     */
    public static String getAuthorityFromPermission(Context context, String permission) {
        if (TextUtils.isEmpty(permission)) {
            return null;
        }
        // GET_PROVIDERS is needed for info.providers to be filled in; without it, every package
        // would be skipped.
        List<PackageInfo> packages = context.getPackageManager().getInstalledPackages(PackageManager.GET_PROVIDERS);
        if (packages != null) {
            for (PackageInfo info : packages) {
                if (info.providers == null) {
                    continue;
                }
                for (ProviderInfo provider : info.providers) {
                    // The first provider whose read or write permission matches wins, in the order
                    // PackageManager lists the packages.
                    if (permission.equals(provider.readPermission) || permission.equals(provider.writePermission)) {
                        return provider.authority;
                    }
                }
            }
        }
        return null;
    }

    /**
     * 默认桌面自身的设置表 provider（authority 以 settings 结尾）
     */
    public static String getLauncherAuthority(Context context) {
        String launcher = getLauncherPackageName(context);
        // An empty name here also covers the chooser case from getLauncherPackageName.
        if (TextUtils.isEmpty(launcher)) {
            return null;
        }
        try {
            PackageInfo info = context.getPackageManager().getPackageInfo(launcher, PackageManager.GET_PROVIDERS);
            if (info.providers != null) {
                for (ProviderInfo provider : info.providers) {
                    // Only a suffix match: the first provider whose authority ends in settings is
                    // returned, even if the launcher declares several.
                    if (provider.authority != null && provider.authority.endsWith("settings")) {
                        return provider.authority;
                    }
                }
            }
        } catch (PackageManager.NameNotFoundException e) {
            // A launcher uninstalled between the two lookups lands here and yields null.
            e.printStackTrace();
        }
        return null;
    }
}
