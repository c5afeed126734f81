/*
 * Wraps DownloadManager for one APK download: downloadApk enqueues it and returns an id, and
 * getDownloadStatus and getDownloadPath later use that id to look the download up. Both lookups go
 * through query, which turns the -1 failure id into no cursor, so a failed enqueue reads as no
 * status and no path.
 */
package extend.launch;

import android.app.Activity;
import android.app.DownloadManager;
import android.content.Context;
import android.database.Cursor;
import android.net.Uri;

/**
 * DownloadManager calls for an APK: enqueue it into a public directory, then ask a download's status and local file.
 */
public class DownloadUtils {

    /**
     * Enqueues url into the public directory dirType (of external storage) as fileName.
     * @return the download id, or -1 when DownloadManager refuses it
     */
    public static long downloadApk(Activity activity, String url, String title, String dirType, String fileName) {
        // Any exception while building or enqueueing the request is caught below and reported as
        // -1.
        try {
            DownloadManager dm = (DownloadManager) activity.getSystemService(Context.DOWNLOAD_SERVICE);
            DownloadManager.Request request = new DownloadManager.Request(Uri.parse(url));
            request.setTitle(title);
            request.setMimeType("application/vnd.android.package-archive");
            request.setVisibleInDownloadsUi(true);
            // The notification shows while the download runs and stays after it completes.
            request.setNotificationVisibility(DownloadManager.Request.VISIBILITY_VISIBLE_NOTIFY_COMPLETED);
            request.setDestinationInExternalPublicDir(dirType, fileName);
            return dm.enqueue(request);
        } catch (Exception e) {
            e.printStackTrace();
            return -1;
        }
    }

    /** The DownloadManager.STATUS_* of download id, or -1 when there is no such download. */
    public static int getDownloadStatus(Context context, long id) {
        Cursor c = query(context, id);
        if (c == null) {
            return -1;
        }
        try {
            // moveToFirst is false when no row has this id, for example after the download was
            // removed, and that gives -1. The finally closes the cursor on every path.
            return c.moveToFirst() ? c.getInt(c.getColumnIndex(DownloadManager.COLUMN_STATUS)) : -1;
        } finally {
            c.close();
        }
    }

    /** The local file of download id (from its local uri), or null. */
    public static String getDownloadPath(Context context, long id) {
        Cursor c = query(context, id);
        if (c == null) {
            return null;
        }
        try {
            String uri = c.moveToFirst() ? c.getString(c.getColumnIndex(DownloadManager.COLUMN_LOCAL_URI)) : null;
            return uri == null ? null : Uri.parse(uri).getPath();
        } finally {
            c.close();
        }
    }

    /**
     * Never queries with -1. For any other id it returns a cursor filtered to that one id, and the
     * caller must close it.
     */
    private static Cursor query(Context context, long id) {
        if (id == -1) {
            return null;
        }
        DownloadManager dm = (DownloadManager) context.getSystemService(Context.DOWNLOAD_SERVICE);
        return dm.query(new DownloadManager.Query().setFilterById(id));
    }
}
