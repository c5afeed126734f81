/*
 * Queues file downloads with the Android DownloadManager into the host's download directory and
 * reports each outcome to a JavaScript callback. enqueue returns the DownloadManager ID. subscribe
 * stores a callback under that ID and either answers at once from queryStatus or, for a pending,
 * running or paused task, registers one shared DownloadListenerReceiver that re-reads the status
 * when a completion broadcast arrives. Success sends the file's host URI and failure sends an
 * errorCode, both through module.successCallback. release unregisters the receiver through the
 * Context it is given and drops all state, after which enqueue returns -1.
 */
package io.dcloud.qapp.extend.module.request.download;

import android.app.DownloadManager;
import android.content.Context;
import android.content.IntentFilter;
import android.database.Cursor;
import android.net.Uri;
import android.text.TextUtils;

import com.taobao.weex.bridge.JSCallback;

import io.dcloud.qapp.extend.module.BaseModule;
import io.dcloud.qapp.log.PathUtil;
import io.dcloud.qapp.AppFileLocator;

import java.io.File;
import java.io.IOException;
import java.lang.ref.SoftReference;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Set;

public class DownloadHelper {

    private BaseModule module = null;
    private DownloadManager downloadManager = null;
    private DownloadListenerReceiver completeReceiver = null;
    /**
     * Keyed by the download ID string given to subscribe and created on the first subscribe. Soft
     * references let the garbage collector clear a callback under memory pressure, and that
     * download's result is then dropped.
     */
    private HashMap<String, SoftReference<JSCallback>> callbacks = null;
    private AppFileLocator host = null;

    public DownloadHelper(Context context, BaseModule m, AppFileLocator h) {
        module = m;
        host = h;
        // With a null context downloadManager stays null, so enqueue returns -1 and queryStatus
        // returns -1.
        if (context != null) {
            downloadManager = (DownloadManager) context
                    .getSystemService(Context.DOWNLOAD_SERVICE);
        }
    }

    /**
     * 将下载请求放入队列
     *
     * @return 下载任务的ID <br/>
     * -1 无法获取 DownloadManager
     */
    public long enqueue(String url, HashMap<String, Object> header) {
        long result = -1;
        if (downloadManager != null) {
            Uri uri = Uri.parse(url);
            DownloadManager.Request request = new DownloadManager.Request(uri);

            // Every header except User-Agent (matched in any letter case) is copied, with each
            // value sent as its toString().
            if (header != null && header.isEmpty() == false) {
                Set<String> keys = header.keySet();
                Iterator<String> it = keys.iterator();
                while (it.hasNext()) {
                    String k = it.next();
                    if (!"User-Agent".equalsIgnoreCase(k)) {
                        request.addRequestHeader(k, header.get(k).toString());
                    }
                }
            }
            // Wi-Fi and mobile data are allowed; roaming is off.
            int networkFlags = DownloadManager.Request.NETWORK_WIFI | DownloadManager.Request.NETWORK_MOBILE;
            request.setAllowedNetworkTypes(networkFlags);

            request.setVisibleInDownloadsUi(true);

            request.setAllowedOverRoaming(false);

            request.setNotificationVisibility(DownloadManager.Request.VISIBILITY_HIDDEN);
            // Every request is typed as an Android package archive, whatever the URL points to.
            request.setMimeType("application/vnd.android.package-archive");
            // 下载到 host 的下载目录下
            String filename = "";
            if (url.contains("/") && !url.endsWith("/")) {
                filename = url.substring(url.lastIndexOf("/") + 1, url.length());
            } else {
                filename = PathUtil.toSafeName(url);
            }

            // Reusing a name overwrites the earlier file: it is deleted and an empty one is
            // created. An IOException is only printed, and the request is still enqueued.
            File destFile = new File(host.getDownloadDir().getAbsolutePath(),filename);
            if(destFile.exists()){
                // 如果存在则先删除
                destFile.delete();
            }
            try {
                 destFile.createNewFile();
            } catch (IOException e) {
                e.printStackTrace();
            }
            request.setDestinationUri(Uri.fromFile(destFile));
            result = downloadManager.enqueue(request);
        }
        return result;
    }

 
    /**
     * 监听下载任务完成，结果通过 downloadCallback 返回
     */
    public void subscribe(final Context context, String downloadId, JSCallback downloadCallback) {
        // A null context or an empty ID returns at once, and no callback is called.
        if (context != null && !TextUtils.isEmpty(downloadId)) {
            try {
                // A non-numeric ID throws NumberFormatException here, which is caught below and
                // reported as 1002.
                long id = Long.valueOf(downloadId);
                if (downloadCallback != null) {
                    if (callbacks == null) {
                        callbacks = new HashMap<String, SoftReference<JSCallback>>();
                    }
                    // Subscribing the same ID again replaces its earlier callback.
                    callbacks.put(downloadId, new SoftReference<JSCallback>(downloadCallback));
                }
                // queryStatus gives -1 without a manager and 1000 for an unknown task. Neither
                // matches a DownloadManager status constant, so both end in the 1001 branch.
                int status = queryStatus(id);
                if (DownloadManager.STATUS_SUCCESSFUL == status) {
                    // 下载完成
                    notifyCompleted(id);
                } else if (DownloadManager.STATUS_FAILED == status) {
                    // 下载失败
                    notifyFailure(null, id, 1000);
                } else if (DownloadManager.STATUS_PAUSED == status ||
                        DownloadManager.STATUS_PENDING == status ||
                        DownloadManager.STATUS_RUNNING == status) {
                    // 下载等待中
                    if (completeReceiver == null) {
                        // Only one receiver is built, and it serves every ID. Later subscribe
                        // calls only add callbacks, and the listener finds each callback by ID, so
                        // a broadcast for an unsubscribed download finds none and sends nothing.
                        completeReceiver = new DownloadListenerReceiver(new DownloadListenerReceiver.CompleteListener() {
                            @Override
                            public void onComplete(long downloadID) {
                                // Completion broadcasts also arrive for failed downloads, so the
                                // status is read again. Any status other than success or failure
                                // is ignored.
                                int status = queryStatus(downloadID);
                                if (DownloadManager.STATUS_SUCCESSFUL == status) {
                                    notifyCompleted(downloadID);
                                } else if (DownloadManager.STATUS_FAILED == status) {
                                    notifyFailure(null, downloadID, 1000);
                                }
                            }
                        });
                        IntentFilter filter = new IntentFilter();
                        filter.addAction(DownloadManager.ACTION_DOWNLOAD_COMPLETE);
                        context.registerReceiver(completeReceiver, filter);
                    }
                } else {
                    // 未找到下载任务信息
                    notifyFailure(null, id, 1001);
                }
            } catch (Exception e) {
                // Any exception in the block, from Long.valueOf or from registerReceiver, reports
                // 1002 with ID 0 straight to the callback that was passed in.
                notifyFailure(downloadCallback, 0, 1002);
            }
        }
    }


    // 下载成功
    private void notifyCompleted(long downloadID) {
        // Nothing is sent if the callback was collected, the module was released, or
        // DownloadManager has no local file for this ID. The map entry is kept after notifying.
        if (callbacks != null && callbacks.isEmpty() == false) {
            SoftReference<JSCallback> sf = callbacks.get(String.valueOf(downloadID));
            if (sf != null && sf.get() != null && module != null) {
                String localPath = queryLocalFilename(downloadID);
                if (!TextUtils.isEmpty(localPath)) {
                    File file = new File(localPath);
                    if (file.exists() && file.isFile()) {
                        HashMap<String, Object> data = new HashMap<String, Object>();
                        data.put("uri", host.getUri(file));
                        module.successCallback(sf.get(), data, false);
                    }
                }
            }
        }
    }

    // 错误代码 1000 下载失败
    // 错误代码 1001 未找到下载任务
    // 错误代码 1002 DownloadId格式错误
    private void notifyFailure(JSCallback downloadCallback, long downloadID, int errorCode) {
        // Failures also go through successCallback. Their payload holds errorCode and an empty
        // errorMsg instead of the uri key a success carries.
        HashMap<String, Object> data = new HashMap<String, Object>();
        data.put("errorCode", errorCode);
        data.put("errorMsg", "");
        // Only the exception path in subscribe passes a callback directly, and that skips the map
        // lookup.
        if (downloadCallback != null) {
            module.successCallback(downloadCallback, data, false);
        } else {
            if (callbacks != null && callbacks.isEmpty() == false) {
                SoftReference<JSCallback> sf = callbacks.get(String.valueOf(downloadID));
                if (sf != null && sf.get() != null && module != null) {
                    module.successCallback(sf.get(), data, false);
                }
            }
        }
    }

    private String queryLocalFilename(long id) {
        String result = null;
        if (downloadManager != null) {
            Cursor cursor = null;
            try {
                DownloadManager.Query query = new DownloadManager.Query();
                query.setFilterById(id);
                cursor = downloadManager.query(query);
                if (cursor.moveToNext()) {
                    result = Uri.parse(cursor.getString(cursor.getColumnIndex(DownloadManager.COLUMN_LOCAL_URI))).getPath();
                }
            } catch (Exception e) {
            } finally {
                if (cursor != null) {
                    cursor.close();
                }
            }
        }
        return result;
    }

    /**
     * 查询下载任务状态，未找到时返回 1000
     */
    public int queryStatus(long id) {
        // Returns -1 when the helper was built without a Context or has been released.
        int status = -1;
        if (downloadManager == null) {
            return status;
        }
        Cursor cursor = null;
        try {
            DownloadManager.Query query = new DownloadManager.Query();
            query.setFilterById(id);
            if ((cursor = downloadManager.query(query)) != null && cursor.moveToFirst()) {
                status = cursor.getInt(cursor.getColumnIndex(DownloadManager.COLUMN_STATUS));
            } else {
                // 未找到下载任务
                status = 1000;
            }
        } catch (Exception e) {
            // A failed query is treated the same as a missing task.
            status = 1000;
        } finally {
            if (cursor != null) {
                cursor.close();
            }
        }
        return status;
    }

    public void release(Context context) {
        downloadManager = null;
        if (context != null && completeReceiver != null) {
            // The listener is cleared before unregistering, so a broadcast already being delivered
            // finds no listener.
            completeReceiver.setListener(null);
            try {
                // unregisterReceiver throws if the receiver is not registered with this context,
                // and that exception is ignored.
                context.unregisterReceiver(completeReceiver);
            } catch (Exception e) {

            }
        }
        completeReceiver = null;
        if (callbacks != null) {
            callbacks.clear();
        }
        callbacks = null;
        host = null;
        module = null;
    }

}
