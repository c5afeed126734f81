/*
 * Static helpers for a quick-app runtime: turning internal HTML paths into local file or asset
 * URLs, splitting query strings, styling the status bar and recent-task entry, a key-value store
 * with prefixed keys, building icon and package download URLs, and parsing manifest JSON into an
 * AppManifest. The two URL builders both depend on getChannel. getChannel fills the shared static
 * channel and metaData caches on first use. Once channel is non-empty, later calls return it
 * without reading meta-data or assets again.
 */
package io.dcloud.qapp.log;

import android.app.Activity;
import android.app.ActivityManager;
import android.content.Context;
import android.content.SharedPreferences;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.content.res.AssetManager;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Looper;
import android.text.TextUtils;
import android.util.DisplayMetrics;
import android.util.Pair;
import android.util.TypedValue;
import android.view.View;

import com.nostra13.dcloudimageloader.core.ImageLoader;
import com.nostra13.dcloudimageloader.core.assist.FailReason;
import com.nostra13.dcloudimageloader.core.assist.ImageLoadingListener;

import io.dcloud.qapp.AppFileLocator;
import io.dcloud.qapp.manifest.AppConfig;
import io.dcloud.qapp.manifest.EntryConfig;
import io.dcloud.qapp.manifest.PageRoute;
import io.dcloud.qapp.manifest.WindowConfig;
import io.dcloud.qapp.manifest2.AppManifest;
import io.dcloud.qapp.cache.PathResolver;
import io.dcloud.sharedpreferences.SharedPreferencesWrapper;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.net.MalformedURLException;
import java.net.URL;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.w3c.dom.Document;
import org.w3c.dom.Element;

public class QuickAppHelper {

    /**
     * Cached channel. It is public, so any non-empty value assigned here is returned by getChannel
     * instead of the lookup.
     */
    public static String channel = null;
    /**
     * Application meta-data, fetched once by getChannel and kept even when it lacks the channel
     * key.
     */
    public static Bundle metaData = null;

    public static String resolveHtmlUrl(Context context, AppFileLocator fileLocator, String path) {
        if (context == null || fileLocator == null || TextUtils.isEmpty(path)) {
            return path;
        }
        if (!path.startsWith("/") && !path.startsWith("file") && !path.startsWith("content")) {
            Uri uri = Uri.parse(path);
            String scheme = uri.getScheme();
            if ("internal".equalsIgnoreCase(scheme)) {
                if (PathResolver.isResourcePath(path) && path.endsWith(".html")) {
                    // Prefer an extracted local file, otherwise fall back to the bundled asset.
                    try {
                        File file = fileLocator.resolveFile(path);
                        if (file != null && file.exists() && file.isFile() && 0 < file.length()) {
                            path = "file:///" + file.getAbsolutePath();
                            return path;
                        }
                    } catch (Exception e) {

                    }
                    InputStream inputStream = null;
                    try {
                        String name = PathResolver.toResourceName(path);
                        // Asset names are relative to the locator's root path, so the root is
                        // prepended before opening.
                        name = fileLocator.getRootPath() + name;
                        AssetManager assetManager = context.getAssets();
                        // The stream is opened only to prove the asset exists. On IOException the
                        // assignment below is skipped and the internal path is kept.
                        inputStream = assetManager.open(name);
                        path = "file:///android_asset/" + name;
                    } catch (IOException e) {
                    } finally {
                        try {
                            if (inputStream != null) {
                                inputStream.close();
                            }
                        } catch (IOException e) {
                            e.printStackTrace();
                        }
                    }
                }
            }
        }
        return path;
    }

    /**
     * Returns true only when a style was applied. API 21 and later get an immersive status bar,
     * API 19–20 a translucent one. Older releases and a null activity give false.
     */
    public static boolean applyImmersiveStatusBar(Activity activity) {
        if (activity == null) {
            return false;
        }
        if (Build.VERSION_CODES.LOLLIPOP <= Build.VERSION.SDK_INT) {
            StatusBarUtils.setImmersiveStatusBar(activity, true);
            return true;
        }
        if (Build.VERSION_CODES.KITKAT <= Build.VERSION.SDK_INT && Build.VERSION.SDK_INT < Build.VERSION_CODES.LOLLIPOP) {
            StatusBarUtils.setTranslucentStatusBar(activity);
            return true;
        }
        return false;
    }

    /**
     * Splits at the first '?'. For example, 'a/b?x=1&y=2' gives ('a/b', {x=1, y=2}). The map is
     * null when there is no '?' or nothing follows it. Empty pieces are skipped. A piece without
     * '=' throws on content[1], which is caught and printed, so that key is dropped. Text after a
     * second '=' is lost. Later duplicates overwrite earlier ones. Values are not URL-decoded.
     * Empty input returns null.
     */
    public static Pair<String, HashMap<String, String>> splitUrlParams(String url) {
        if (TextUtils.isEmpty(url)) {
            return null;
        }
        String path;
        HashMap<String, String> urlParams = null;
        if (url.contains("?")) {
            int position = url.indexOf("?");
            String params = url.substring(position + 1, url.length());
            path = url.substring(0, position);
            if (!TextUtils.isEmpty(params)) {
                urlParams = new HashMap<>();
                String[] paramArray = params.split("&");
                for (int i = 0; i < paramArray.length; i++) {
                    String str = paramArray[i];
                    if (!TextUtils.isEmpty(str)) {
                        String[] content = str.split("=");
                        try {
                            urlParams.put(content[0], content[1]);
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                    }
                }
            }
        } else {
            path = url;
        }
        return new Pair<>(path, urlParams);
    }

    /**
     * Sets the recent-tasks label and the icon downloaded from buildIconUrl. Off the main thread
     * it re-posts itself with runOnUiThread and returns, so the image loader is always started
     * from the UI thread. Nothing happens below API 21, for a null activity, or when the download
     * fails or is cancelled.
     */
    public static void updateTaskDescription(final String packageName, final String label, final Activity activity) {
        if (activity == null || Build.VERSION_CODES.LOLLIPOP > Build.VERSION.SDK_INT) {
            return;
        }
        if (Looper.getMainLooper() != Looper.myLooper()) {
            activity.runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    updateTaskDescription(packageName, label, activity);
                }
            });
            return;
        }
        String iconUrl = buildIconUrl(activity.getApplicationContext(), packageName);
        ImageLoader.getInstance().loadImage(iconUrl, new ImageLoadingListener() {
            @Override
            public void onLoadingStarted(String imageUri, View view) {

            }

            @Override
            public void onLoadingFailed(String imageUri, View view, FailReason failReason) {

            }

            @Override
            public void onLoadingComplete(String imageUri, View view, Bitmap loadedImage) {
                if (Build.VERSION_CODES.LOLLIPOP <= Build.VERSION.SDK_INT) {
                    // The white value is the task's primary color shown behind the label in the
                    // recents list.
                    activity.setTaskDescription(new ActivityManager.TaskDescription(label, loadedImage,
                            Color.WHITE));
                }
            }

            @Override
            public void onLoadingCancelled(String imageUri, View view) {

            }
        });
    }

    /**
     * True for http or https URLs, compared case-insensitively. A string that URL cannot parse, or
     * that uses another protocol, falls through to the check for a resource path ending in .html.
     * Null or empty input gives false.
     */
    public static boolean isWebUrl(String url) {
        if (!TextUtils.isEmpty(url)) {
            try {
                URL u = new URL(url);
                String protocol = u.getProtocol();
                if (protocol.equalsIgnoreCase("http") ||
                        protocol.equalsIgnoreCase("https")) {
                    return true;
                }
            } catch (MalformedURLException e) {

            }
            return PathResolver.isResourcePath(url) && url.endsWith(".html");
        }
        return false;
    }

    /**
     * Values are stored under 'AUFSP_' + key in the quickAppConfig preferences. A null context,
     * empty key or empty value is silently ignored, so an empty value is never written; clearing a
     * key goes through removeQuickAppSetting.
     */
    public static void saveQuickAppSetting(Context context, String key, String value) {
        if (context != null && !TextUtils.isEmpty(key) && !TextUtils.isEmpty(value)) {
            SharedPreferencesWrapper sp = new SharedPreferencesWrapper(context, "quickAppConfig");
            SharedPreferences.Editor editor = sp.edit();
            editor.putString("AUFSP_" + key, value);
            // apply commits asynchronously, so a read right after this call sees the in-memory
            // value but the disk write may still be pending.
            editor.apply();
        }
    }

    /**
     * Returns an empty string both for an absent key and for a null context or empty key, so
     * callers cannot tell these cases apart.
     */
    public static String loadQuickAppSetting(Context context, String key) {
        if (context != null && !TextUtils.isEmpty(key)) {
            SharedPreferencesWrapper sp = new SharedPreferencesWrapper(context, "quickAppConfig");
            return sp.getString("AUFSP_" + key, "");
        }
        return "";
    }

    public static void removeQuickAppSetting(Context context, String key) {
        if (context != null && !TextUtils.isEmpty(key)) {
            SharedPreferencesWrapper sp = new SharedPreferencesWrapper(context, "quickAppConfig");
            SharedPreferences.Editor editor = sp.edit();
            editor.remove("AUFSP_" + key).apply();
        }
    }

    /**
     * Builds the icon download URL from the package, screen width in pixels, this app's
     * versionCode, the channel and the platform version. Because an '&' follows both the vb value
     * and the try block, the result holds an empty segment, e.g. '...&p=a&vb=7&&mc=...'. If the
     * version lookup fails, vb is left without a value. Null context or empty package gives an
     * empty string.
     */
    public static String buildIconUrl(Context context, String packageName) {
        if (context == null || TextUtils.isEmpty(packageName)) {
            return "";
        }
        StringBuilder urlBuilder = new StringBuilder();
        urlBuilder.append("https://stream.example/quickapp/resource/icon?");
        urlBuilder.append("package=");
        urlBuilder.append(packageName);
        urlBuilder.append("&");
        urlBuilder.append("width=");
        urlBuilder.append(context.getResources().getDisplayMetrics().widthPixels);
        urlBuilder.append("&");
        urlBuilder.append("p=a&");
        try {
            urlBuilder.append("vb=");
            int versionCode = context.getPackageManager().getPackageInfo(context.getPackageName(), 0).versionCode;
            urlBuilder.append(versionCode);
            urlBuilder.append("&");
        } catch (PackageManager.NameNotFoundException e) {
            e.printStackTrace();
        }
        urlBuilder.append("&");
        urlBuilder.append("mc=");
        urlBuilder.append(getChannel(context));
        urlBuilder.append("&platformVersion=");
        urlBuilder.append(getPlatformVersion());
        return urlBuilder.toString();
    }

    /**
     * Sends the same package, p, vb, mc and platformVersion fields as the icon URL, plus the
     * device id, network type, encoded model and manufacturer, and SDK level. deviceId is appended
     * as given, so null becomes the text 'null'. Null context or empty package name gives an empty
     * string.
     */
    public static String buildPackageUrl(Context context, String packageName, String deviceId) {
        if (context != null && !TextUtils.isEmpty(packageName)) {
            StringBuilder urlBuilder = new StringBuilder();
            urlBuilder.append("https://stream.example/quickapp/resource/package?");
            urlBuilder.append("package=");
            urlBuilder.append(packageName);
            urlBuilder.append("&p=a");
            try {
                urlBuilder.append("&vb=");
                int versionCode = context.getPackageManager().getPackageInfo(context.getPackageName(), 0).versionCode;
                urlBuilder.append(versionCode);
            } catch (PackageManager.NameNotFoundException e) {
                e.printStackTrace();
            }
            urlBuilder.append("&mc=");
            urlBuilder.append(getChannel(context));
            urlBuilder.append("&deviceId=");
            urlBuilder.append(deviceId);
            urlBuilder.append("&net=");
            // Only the first element of the pair is sent, as the network label.
            String net = NetworkInfoHelper.getNetworkInfo(context).first;
            urlBuilder.append(net);
            urlBuilder.append("&md=");
            // Model and vendor are URL-encoded, so spaces in them don't break the address.
            String model = Build.MODEL;
            urlBuilder.append(Uri.encode(model));
            urlBuilder.append("&vd=");
            String vendor = Build.MANUFACTURER;
            urlBuilder.append(Uri.encode(vendor));
            urlBuilder.append("&os=");
            int os = Build.VERSION.SDK_INT;
            urlBuilder.append(os);
            urlBuilder.append("&platformVersion=");
            urlBuilder.append(getPlatformVersion());
            return urlBuilder.toString();
        }
        return "";
    }

    // Resolves the channel from the cached value, the manifest meta-data, the bundled control XML,
    // and finally the package name.
    public static String getChannel(Context context) {
        // With a null context the lookups are skipped and only the 'default' fallback at the end
        // applies.
        if (context != null) {
            if (!TextUtils.isEmpty(channel)) {
                return channel;
            }
            // Meta-data is fetched at most once per process unless the lookup throws. A failure
            // returns null without caching, which bypasses the 'default' fallback, and the next
            // call retries.
            if (metaData == null) {

                try {
                    ApplicationInfo ai = context.getPackageManager().getApplicationInfo(context.getPackageName(), PackageManager.GET_META_DATA);
                    metaData = ai.metaData;
                } catch (Exception e) {
                    e.printStackTrace();
                    return null;
                }
            }
            if (metaData != null) {
                // A missing key leaves channel null, so the bundled XML is consulted next.
                channel = metaData.getString("DCLOUD_STREAMAPP_CHANNEL");
            }
            if (!TextUtils.isEmpty(channel)) {
                return channel;
            }
            InputStream inputStream = null;
            try {
                inputStream = context.getAssets().open("data/dcloud_control.xml");
                if (inputStream != null) {
                    DocumentBuilderFactory factory = DocumentBuilderFactory.newInstance();
                    DocumentBuilder builder = factory.newDocumentBuilder();
                    Document document = builder.parse(inputStream);
                    if (document != null) {
                        Element element = document.getDocumentElement();
                        if (element != null) {
                            // The local variable shadows the field, so the cache is written
                            // through the class name.
                            String channel = element.getAttribute("channel");
                            if (!TextUtils.isEmpty(channel)) {
                                QuickAppHelper.channel = channel;
                            } else {
                                // getAttribute gives an empty string for a missing attribute, so
                                // an absent channel attribute also falls back to the package name.
                                QuickAppHelper.channel = context.getPackageName();
                            }
                        } else {
                            QuickAppHelper.channel = context.getPackageName();
                        }
                    } else {
                        QuickAppHelper.channel = context.getPackageName();
                    }
                }
            } catch (Exception e) {
                e.printStackTrace();
                // Any open or parse failure, including a missing asset, falls back to the package
                // name.
                QuickAppHelper.channel = context.getPackageName();
            } finally {
                try {
                    if (inputStream != null) {
                        inputStream.close();
                    }
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
        }
        // Reached mainly with a null context or an empty package name. 'default' keeps the mc URL
        // parameter from being empty or 'null'.
        if (TextUtils.isEmpty(QuickAppHelper.channel)) {
            QuickAppHelper.channel = "default";
        }
        return QuickAppHelper.channel;
    }

    /**
     * Fixed value that is also the default minPlatformVersion in parseManifest.
     */
    public static int getPlatformVersion() {
        return 100;
    }

    public static String getEngineVersion() {
        return "1.0";
    }

    /**
     * Scales dp by display density and rounds to the nearest pixel. For example, 10 dp at density
     * 2.0 gives 20, and 1.5 dp at 1.5 gives 2.25, which rounds to 2.
     */
    public static int dpToPx(float dp, DisplayMetrics displayMetrics) {
        return Math.round(TypedValue.applyDimension(
                TypedValue.COMPLEX_UNIT_DIP, dp, displayMetrics
        ));
    }

    /**
     * Missing strings become empty strings, a missing versionCode becomes 0, and a missing
     * minPlatformVersion becomes 100. Returns null for empty content or text that is not a JSON
     * object. Sections of the wrong type make optJSONObject or optJSONArray return null, which is
     * passed on.
     */
    public static AppManifest parseManifest(String basePath, String content) {
        if (!TextUtils.isEmpty(content)) {
            try {
                JSONObject json = new JSONObject(content);
                String packageName = json.optString("package");
                String name = json.optString("name");
                String icon = json.optString("icon");
                String verName = json.optString("versionName");
                int verCode = json.optInt("versionCode");
                List<PageRoute> pageRoutes = null;
                Map thirdPartyKeys = null;
                if (json.has("features") && !json.isNull("features")) {
                    // features gives an empty list when present but empty, and null when absent or
                    // JSON null, so callers can see the difference.
                    pageRoutes = new ArrayList<>();
                    JSONArray routes = json.optJSONArray("features");
                    if (routes != null && routes.length() > 0) {

                        for (int i = 0; i < routes.length(); i++) {
                            JSONObject route = routes.optJSONObject(i);
                            PageRoute pr = PageRoute.fromJson(route);
                            // Routes that PageRoute.fromJson returns null for are skipped, with no
                            // share key collected.
                            if (pr != null) {
                                pageRoutes.add(pr);
                                if (pr.getParams() != null) {
                                    // Only the first matching share key of a feature is collected.
                                    String thirdPartyKey = null;
                                    if (pr.getParams().containsKey("qqKey")) {
                                        thirdPartyKey = "qqKey";
                                    } else if (pr.getParams().containsKey("wxKey")) {
                                        thirdPartyKey = "wxKey";
                                    } else if (pr.getParams().containsKey("sinaKey")) {
                                        thirdPartyKey = "sinaKey";
                                    }
                                    if (thirdPartyKey != null) {
                                        // The map stays null when no feature carries a share key.
                                        // A later feature with the same key overwrites the earlier
                                        // value.
                                        if (thirdPartyKeys == null) {
                                            thirdPartyKeys = new HashMap<>();
                                        }
                                        Object value = pr.getParams().get(thirdPartyKey);
                                        thirdPartyKeys.put(thirdPartyKey, value);
                                    }
                                }
                            }
                        }
                    }
                }
                AppConfig appConfig = null;
                if (json.has("config") && !json.isNull("config")) {
                    appConfig = AppConfig.fromJson(json.optJSONObject("config"));
                }
                EntryConfig entryConfig = null;
                // Defaults to an empty string so the home page is never null, even without a
                // router section or entry field.
                String selEntry = "";
                if (json.has("router") && !json.isNull("router")) {
                    JSONObject entry = json.optJSONObject("router");
                    if (entry != null) {
                        entryConfig = EntryConfig.fromJson(entry);
                        if (entry.has("entry") && !entry.isNull("entry")) {
                            selEntry = entry.optString("entry");
                        }
                    }
                }
                WindowConfig windowConfig = null;
                if (json.has("display") && !json.isNull("display")) {
                    windowConfig = WindowConfig.fromJson(json.optJSONObject("display"));
                }
                AppManifest manifest = new AppManifest.Builder().setPackageName(packageName).setAppName(name)
                        .setIcon(icon).setVersionName(verName).setVersionCode(verCode).setHomePage(selEntry)
                        .setBasePath(basePath)
                        .setConfig(appConfig)
                        .setMinPlatformVersion(json.optInt("minPlatformVersion", 100))
                        .setFeatures(pageRoutes)
                        .setThirdPartyKeys(thirdPartyKeys)
                        .setRouter(entryConfig)
                        .setDisplay(windowConfig)
                        .build();
                return manifest;
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }
        return null;
    }
}
