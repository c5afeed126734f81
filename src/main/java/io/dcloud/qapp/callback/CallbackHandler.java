/*
 * Relays background results to a TaskListener on this Handler's thread. A message with what 1
 * calls onSuccess, what 0 calls onFailure, and other codes are ignored.
 */
package io.dcloud.qapp.callback;

import android.os.Handler;
import android.os.Message;

import io.dcloud.qapp.model.BaseResult;

import java.lang.ref.SoftReference;

public class CallbackHandler extends Handler {
    /**
     * Held through a soft reference, so once the collector clears the listener, later messages are
     * dropped.
     */
    private SoftReference<TaskListener> listenerRef;

    public CallbackHandler(TaskListener listener) {
        this.listenerRef = new SoftReference<>(listener);
    }

    @Override
    public void handleMessage(Message msg) {
        super.handleMessage(msg);
        // A null obj, or an obj that is not a BaseResult (such as UnpackTask's Pair payloads), is
        // ignored.
        if (msg.obj != null
                && msg.obj instanceof BaseResult
                && listenerRef != null && listenerRef.get() != null) {
            switch (msg.what) {
                case 0:
                    listenerRef.get().onFailure((BaseResult) msg.obj);
                    break;
                case 1:
                    listenerRef.get().onSuccess((BaseResult) msg.obj);
                    break;
                default:
                    break;
            }
        }
    }
}
