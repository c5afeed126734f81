// Stand-in for the speech recogniser SDK (extend.voice.recognizer.AddressLocator): a plain recogniser whose speech comes from speak(), called by the test or run that plays the user.
package extend.voice.recognizer;

import android.content.Context;
import android.os.Handler;
import android.util.Pair;

import java.util.Map;

import extend.location.handler.HandlerMessenger;

public class AddressLocator {
	/** Message what codes, as the callers' Handlers read them. */
	private static final int MSG_PARTIAL = 204;
	private static final int MSG_FINAL = 205;
	private static final int MSG_ERROR = 207;
	private static final int MSG_VOLUME = 209;
	/** Error code for a session that heard nothing (as android.speech.SpeechRecognizer.ERROR_NO_MATCH). */
	private static final int ERROR_NO_MATCH = 7;

	private final HandlerMessenger messenger;
	private boolean listening;
	private String text;

	public AddressLocator(Context context, HandlerMessenger messenger) {
		this.messenger = messenger;
	}

	public void setHandler(Handler handler) {
		messenger.setHandler(handler);
	}

	/** Opens a session; what is spoken until stop() is its result. */
	public synchronized void start(Map<String, Object> params) {
		listening = true;
		text = null;
	}

	/** The user speaks (text so far) at a volume: volume (Integer, obj of 209) and partial text (String, obj of 204). Ignored outside a session. */
	public synchronized void speak(String text, int volume) {
		if (listening) {
			this.text = text;
			messenger.send(MSG_VOLUME, volume);
			messenger.send(MSG_PARTIAL, text);
		}
	}

	/** Ends the session: the final text (String, obj of 205), or error 207 with Pair(ERROR_NO_MATCH, info) when nothing was said. */
	public synchronized void stop() {
		if (listening) {
			listening = false;
			if (text != null && text.length() > 0) {
				messenger.send(MSG_FINAL, text);
			} else {
				messenger.send(MSG_ERROR, new Pair<Integer, String>(ERROR_NO_MATCH, "没有识别到语音"));
			}
		}
	}

	/** Drops the session without a result. */
	public synchronized void cancel() {
		listening = false;
		text = null;
	}

	public void release() {
		cancel();
		messenger.setHandler(null);
	}
}
