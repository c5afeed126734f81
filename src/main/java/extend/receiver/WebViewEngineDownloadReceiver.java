/*
 * Waits for one DownloadManager completion and hands its APK to the installer. setDownloadId must
 * be given the id from DownloadUtils.downloadApk before the broadcast arrives.
 */
package extend.receiver;

import android.app.DownloadManager;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.text.TextUtils;

import extend.launch.DownloadUtils;
import io.dcloud.common.util.ApkUtils;

/**
 * Registered by WebViewEngineUpdater for its download of the WebView engine: when that download completes,
 * the downloaded APK goes to the installer. Whoever registered it unregisters it.
 */
public class WebViewEngineDownloadReceiver extends BroadcastReceiver {
    private long downloadId = -1;

    public void setDownloadId(long downloadId) {
        this.downloadId = downloadId;
    }

    @Override
    public void onReceive(Context context, Intent intent) {
        // A broadcast without the extra also reads as -1 and would match an unset id. In that case
        // getDownloadStatus(-1) returns -1, so the status check still stops it.
        if (!DownloadManager.ACTION_DOWNLOAD_COMPLETE.equals(intent.getAction())
                || intent.getLongExtra(DownloadManager.EXTRA_DOWNLOAD_ID, -1) != downloadId
                || DownloadUtils.getDownloadStatus(context, downloadId) != DownloadManager.STATUS_SUCCESSFUL) {
            return;
        }
        String path = DownloadUtils.getDownloadPath(context, downloadId);
        if (!TextUtils.isEmpty(path)) {
            ApkUtils.installAPK(context, path);
        }
    }
}
