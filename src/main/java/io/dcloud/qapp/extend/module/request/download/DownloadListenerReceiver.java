/*
 * Passes download-complete broadcasts to a single replaceable listener as the finished download's
 * ID. With the listener set to null, later broadcasts do nothing.
 */
package io.dcloud.qapp.extend.module.request.download;

import android.app.DownloadManager;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

public class DownloadListenerReceiver extends BroadcastReceiver {
    interface CompleteListener {
        void onComplete(long downloadID);
    }

    public CompleteListener listener = null;

    public DownloadListenerReceiver(CompleteListener l) {
        setListener(l);
    }

    public void setListener(CompleteListener l) {
        listener = l;
    }

    @Override
    public void onReceive(Context context, Intent intent) {
        String action = intent.getAction();
        if (action != null && action.equalsIgnoreCase(DownloadManager.ACTION_DOWNLOAD_COMPLETE)) {
            // A broadcast without the ID extra gives 0, which is passed on unchanged.
            long id = intent.getLongExtra(DownloadManager.EXTRA_DOWNLOAD_ID, 0L);
            if (listener != null) {
                listener.onComplete(id);
            }
        }
    }

}
