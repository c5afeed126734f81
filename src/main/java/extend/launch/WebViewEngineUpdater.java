/*
 * Manages a downloaded APK that updates the system WebView engine, with the Android
 * DownloadManager doing the download. At most one pending download is remembered, as an id and a
 * version stored in the "settingConfig" shared preferences. checkWebViewEngineDownload runs on
 * startup: it clears that record once the installed WebView reports the remembered version, or
 * re-registers a completion receiver while the download is still running.
 * installOrDownloadWebViewEngine does the manual path: it installs an existing APK, starts a new
 * download or falls back to opening the URL. Both return the receiver they register so the caller
 * can unregister it.
 */
package extend.launch;

import android.app.Activity;
import android.app.DownloadManager;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.net.Uri;
import android.os.Build;
import android.os.Environment;
import android.os.Looper;
import android.text.TextUtils;
import android.webkit.WebView;

import extend.receiver.WebViewEngineDownloadReceiver;

import io.dcloud.common.util.ApkUtils;

import java.io.File;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class WebViewEngineUpdater {

    /**
     * 检测记忆的webview是否已经下载
     * @param activity
     * @return
     */
    public static BroadcastReceiver checkWebViewEngineDownload(final Activity activity) {
        long downloadId = getDownloadId(activity);
        BroadcastReceiver ret = null;

        // -1 means no download is remembered, and null is returned.
        if(-1 != downloadId) {
            int downloadStatus = DownloadUtils.getDownloadStatus(activity, downloadId);

            // 如果下载成功
            if(DownloadManager.STATUS_SUCCESSFUL == downloadStatus) {
                // 当前webview的版本号
                String currentWebViewVersion = WebViewEngineUpdater.getWebViewVersion(activity);
                SharedPreferences shared = null;
                String configVersion = null;
                shared = activity.getSharedPreferences("settingConfig", Context.MODE_PRIVATE);
                configVersion = shared.getString("newWebViewEngineDownloadVersion", "");
                // The record is cleared only when the installed WebView's version equals the
                // remembered one. A successful download that has not yet been installed stays
                // remembered.
                if(!TextUtils.isEmpty(currentWebViewVersion) && currentWebViewVersion.equals(configVersion)) {
                    // 去除记忆
                    SharedPreferences.Editor ed = shared.edit();
                    ed.remove("newWebViewEngineDownloadId");
                    ed.remove("newWebViewEngineDownloadVersion");
                    // apply exists only from GINGERBREAD; older systems write synchronously with
                    // commit.
                    if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.GINGERBREAD) {
                        ed.apply();
                    } else {
                        ed.commit();
                    }
                }
            }
            // 如果在下载的话，必须注册广播接收器，不然等下载完成后，不会自动安装
            else if(DownloadManager.STATUS_RUNNING == downloadStatus) {
                // The returned receiver is registered on the activity; any other status registers
                // nothing and returns null.
                ret = WebViewEngineUpdater.registerDownloadReceiver(activity, downloadId);
            }
        }

        return ret;
    }

    /**
     * 手动下载安装更新
     * @param activity
     * @param strVersion
     * @param url
     * @return
     */
    public static BroadcastReceiver installOrDownloadWebViewEngine(Activity activity, String strVersion, String url) {
        BroadcastReceiver ret = null;

        // Missing arguments return null before any preference or download is touched.
        if(activity == null || TextUtils.isEmpty(strVersion) || TextUtils.isEmpty(url)) {
            return ret;
        }

        int downloadStatus = WebViewEngineUpdater.getDownloadStatus(activity);
        // 下载中
        boolean isDownloadingVersion = WebViewEngineUpdater.isDownloadingVersion(activity, strVersion);
        // 该版本有可能已经下载完成或者正在下载，需要去判断下当前的下载状态，如果下载完或者在下载，就不进行下面的操作
        if(isDownloadingVersion) {
            // For the remembered version, a finished download whose file still exists is installed
            // directly. A running one is left alone, and null is returned so no second receiver is
            // registered.
            if(DownloadManager.STATUS_SUCCESSFUL == downloadStatus) {
                String downloadPath = getDownloadedApkPath(activity);
                if(!TextUtils.isEmpty(downloadPath)) {
                    ApkUtils.installAPK(activity, downloadPath);
                    return null;
                }
            }
            else if(DownloadManager.STATUS_RUNNING == downloadStatus) {
                return null;
            }

        } else if(DownloadManager.STATUS_RUNNING == downloadStatus) {
            long downloadId = getDownloadId(activity);
            if(-1 != downloadId) {
                DownloadManager dm = (DownloadManager)activity.getSystemService(Context.DOWNLOAD_SERVICE);
                dm.remove(downloadId);
            }
        }

        // 存在该版本的更新包，就安装；否则重新下载
        String downloadApkPath = getDownloadedApkFile(strVersion);
        if(!TextUtils.isEmpty(downloadApkPath)) {
            // 存在某个版本的更新包，直接安装
            ApkUtils.installAPK(activity, downloadApkPath);
        } else {
            // 不存在更新包，去下载
            if(Build.VERSION.SDK_INT > Build.VERSION_CODES.GINGERBREAD) {
                String apkTitle = "WebView " + strVersion;
                String apkDes = "WebView " + strVersion + ".apk";

                long id = DownloadUtils.downloadApk(activity, url,
                        apkTitle, Environment.DIRECTORY_DOWNLOADS, apkDes);

                // The id and version are saved only after DownloadManager accepts the request, so
                // a failed enqueue leaves no stale record.
                if (id != -1) {
                    //当有准备下载的进度时，再进行保存记忆操作
                    SharedPreferences shared = activity.getSharedPreferences("settingConfig", Context.MODE_PRIVATE);
                    SharedPreferences.Editor ed = shared.edit();
                    ed.putLong("newWebViewEngineDownloadId", id);
                    ed.putString("newWebViewEngineDownloadVersion", strVersion);

                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.GINGERBREAD) {
                        ed.apply();
                    }
                    else {
                        ed.commit();
                    }

                    ret = WebViewEngineUpdater.registerDownloadReceiver(activity, id);
                }
                // 弹出游览器供用户选择游览器进行下载
                else {
                    // When the download cannot be enqueued, the URL is handed to whatever app
                    // handles ACTION_VIEW.
                    Intent intent = new Intent(Intent.ACTION_VIEW);
                    intent.setData(Uri.parse(url));
                    activity.startActivity(intent);
                }
            }
            else {
                Intent intent = new Intent(Intent.ACTION_VIEW);
                intent.setData(Uri.parse(url));
                activity.startActivity(intent);
            }

        }

        return ret;
    }

    /**
     * Returns null when activity is null or the id is -1. The receiver is given the id so it can
     * pick out its own completion among all DOWNLOAD_COMPLETE broadcasts.
     */
    private static BroadcastReceiver registerDownloadReceiver(Activity activity, long downloadId) {
        WebViewEngineDownloadReceiver ret = null;

        if(null != activity && -1 != downloadId) {
            // 注册广播接收器，如果下载完成，自动安装
            ret = new WebViewEngineDownloadReceiver();
            ret.setDownloadId(downloadId);
            IntentFilter completeFilter = new IntentFilter();
            completeFilter.addAction(DownloadManager.ACTION_DOWNLOAD_COMPLETE);
            activity.registerReceiver(ret, completeFilter);
        }

        return ret;
    }

    /**
     * 获取当前android.webkit.WebView的版本号
     * @param ctx
     * @return
     */
    public static String getWebViewVersion(final Context ctx) {
        String version = null;

        // 仅在UI线程中创建WebView
        if(Looper.getMainLooper() == Looper.myLooper()) {
            try {
                WebView view = new WebView(ctx);
                view.layout(0, 0, 0, 0);
                String userAgent = view.getSettings().getUserAgentString();
                view.destroy();

                // With a user agent containing "Chrome/74.0.3729.136 Mobile", the greedy match
                // ends at the last digit followed by a space. That gives "Chrome/74.0.3729.136 ",
                // which trim, lowercasing and removing "chrome/" reduce to "74.0.3729.136".
                Matcher matcher = Pattern.compile("\\b(Chrome/|chrome/).*\\d \\b").matcher(userAgent);
                if(matcher.find())
                    version = matcher.group();

                if(!TextUtils.isEmpty(version)) {
                    // 格式化下版本号
                    version = version.trim();
                    version = version.toLowerCase();
                    version = version.replace("chrome/", "");
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
        }

        return version;
    }

    // 获取已经下载完成的apk的全路径名
    private static String getDownloadedApkPath(Context ctx) {
        String ret = null;
        if(null != ctx) {
            long downloadId = getDownloadId(ctx);
            // Returns a path only when a download is remembered, DownloadUtils reports a path for
            // it, and the file still exists on disk.
            if(-1 != downloadId) {
                String downloadPath = DownloadUtils.getDownloadPath(ctx, downloadId);
                if(!TextUtils.isEmpty(downloadPath)) {
                    File file = new File(downloadPath);
                    if(file.exists()) {
                        ret = downloadPath;
                    }
                }
            }
        }

        return  ret;
    }

    /**
     * 返回下载状态
     * @param activity
     * @return
     */
    public static int getDownloadStatus(Context activity) {
        // The id may be -1 when nothing is remembered, and it is passed on to DownloadUtils
        // unchanged.
        long downloadId = WebViewEngineUpdater.getDownloadId(activity);
        return DownloadUtils.getDownloadStatus(activity, downloadId);
    }

    /**
     * strVersion这个版本是否正在下载
     * @param activity
     * @param strVersion
     * @return
     */
    public static boolean isDownloadingVersion(Context activity, String strVersion) {
        SharedPreferences shared = activity.getSharedPreferences("settingConfig", Context.MODE_PRIVATE);
        String configVersion = shared.getString("newWebViewEngineDownloadVersion", "");
        // True whenever the remembered version equals strVersion, whatever the download's actual
        // status; an empty record is never a match.
        return !TextUtils.isEmpty(configVersion) && configVersion.equals(strVersion);
    }

    private static long getDownloadId(Context ctx) {
        SharedPreferences shared = ctx.getSharedPreferences("settingConfig", Context.MODE_PRIVATE);
        // Falls back to -1, the value every caller treats as "nothing remembered".
        return shared.getLong("newWebViewEngineDownloadId", -1);
    }

    private static String getDownloadedApkFile(String version) {
        // Returns the full path only if the file exists, otherwise null.
        String apkName = Environment.getExternalStorageDirectory().getAbsolutePath() + File.separator + Environment.DIRECTORY_DOWNLOADS
                + File.separator + "WebView " + version + ".apk";
        File fApk = new File(apkName);
        return !fApk.exists() ? null : apkName;
    }
}
