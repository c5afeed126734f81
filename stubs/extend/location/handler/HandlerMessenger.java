// Stand-in for the speech recogniser SDK's messenger (extend.location.handler.HandlerMessenger): sends the recogniser's messages to the caller's Handler.
package extend.location.handler;

import android.os.Handler;
import android.os.Message;

public class HandlerMessenger {
	private Handler handler;

	public HandlerMessenger(Handler handler) {
		this.handler = handler;
	}

	public void setHandler(Handler handler) {
		this.handler = handler;
	}

	/** Posts what/obj to the handler's thread; dropped when there is no handler. */
	public void send(int what, Object obj) {
		if (handler != null) {
			Message.obtain(handler, what, obj).sendToTarget();
		}
	}
}
