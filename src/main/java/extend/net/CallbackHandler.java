/*
 * Routes a BaseResponse found in a message's obj to a softly held ResultListener: what 0 calls
 * onFail, what 1 calls onSuccess, and other values, non-response objects or a cleared listener
 * drop the message.
 */
package extend.net;

import android.os.Handler;
import android.os.Message;

import extend.net.bean.BaseResponse;

import java.lang.ref.SoftReference;

public class CallbackHandler extends Handler {
	private SoftReference<ResultListener> listenerRef = null;

	public CallbackHandler(ResultListener l) {
		listenerRef = new SoftReference<ResultListener>(l);
	}

	@Override
	public void handleMessage(Message msg) {
		super.handleMessage(msg);
		if (msg.obj == null) {
			return;
		}
		if (msg.obj instanceof BaseResponse) {
			if (listenerRef != null && listenerRef.get() != null) {
				switch (msg.what) {
				case 0: // failure
					listenerRef.get().onFail((BaseResponse) msg.obj);
					break;
				case 1: // success
					listenerRef.get().onSuccess((BaseResponse) msg.obj);
					break;
				}
			}
		}
	}

}
