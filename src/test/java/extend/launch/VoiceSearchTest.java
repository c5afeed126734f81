/*
 * Drives AddressHelper's recogniser the way the browser uses it. The recogniser posts its messages
 * to a main-looper Handler, and the final text is stripped of punctuation and sent through
 * SemanticsQueryRunnable. The answers collected show which app the server names, or none. The
 * locator is released after each test, so every test gets a new one bound to its own Handler.
 */
package extend.launch;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.preference.PreferenceManager;

import org.junit.After;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.ArrayList;
import java.util.List;

import extend.launcher.SemanticsQueryRunnable;
import extend.net.CallbackHandler;
import extend.net.ResultListener;
import extend.net.bean.BaseResponse;
import extend.net.bean.SemanticsRequestResponse;
import extend.voice.params.impl.DefaultApiParams;
import extend.voice.recognizer.AddressLocator;
import standin.server.StandInServer;

/** Hold to speak as the browser drives it: the recogniser from AddressHelper, volume levels, the final text to semantics. */
@RunWith(RobolectricTestRunner.class)
public class VoiceSearchTest {
	final Context context = RuntimeEnvironment.getApplication();
	final List<Message> heard = new ArrayList<>();
	/**
	 * Messages are recycled after handleMessage returns, so each one is copied with Message.obtain
	 * before it is kept.
	 */
	final Handler browser = new Handler(Looper.getMainLooper()) {
		@Override
		public void handleMessage(Message msg) {
			heard.add(Message.obtain(msg));
		}
	};
	final List<BaseResponse> answers = new ArrayList<>();
	/**
	 * Failures are stored as null so the list keeps one entry per answer, and a failure shows up
	 * as a null rather than a shorter list.
	 */
	final CallbackHandler netRequest = new CallbackHandler(new ResultListener() {
		@Override
		public void onSuccess(BaseResponse response) {
			answers.add(response);
		}

		@Override
		public void onFail(BaseResponse response) {
			answers.add(null);
		}
	});

	@BeforeClass
	public static void startServer() {
		StandInServer.start();
	}

	@After
	public void release() {
		AddressHelper.releaseLocator();
	}

	/**
	 * Binds the locator to the test's Handler, then starts it with the parameters DefaultApiParams
	 * reads from the default preferences.
	 */
	AddressLocator startListening() {
		AddressLocator locator = AddressHelper.getLocator(context, browser);
		locator.start(new DefaultApiParams(context).fetchParams(PreferenceManager.getDefaultSharedPreferences(context)));
		return locator;
	}

	@Test
	public void spokenTextGoesToSemanticsWhichNamesTheApp() {
		AddressLocator locator = startListening();
		locator.speak("打开天气预报。", 700);
		locator.stop();
		shadowOf(Looper.getMainLooper()).idle();
		// The order is fixed. Entry 0 carries an Integer that getBucket maps to 4, and entry 2
		// carries the recognised string.
		assertEquals(209, heard.get(0).what);
		assertEquals(4, AddressHelper.getBucket((Integer) heard.get(0).obj));
		assertEquals(205, heard.get(2).what);

		// removePunctuation drops the trailing "。", so the server gets "打开天气预报", the text the
		// response echoes back.
		new SemanticsQueryRunnable(netRequest, AddressHelper.removePunctuation((String) heard.get(2).obj)).run();
		shadowOf(Looper.getMainLooper()).idle();
		SemanticsRequestResponse response = (SemanticsRequestResponse) answers.get(0);
		assertEquals("打开天气预报", response.getText());
		assertEquals("H5A1B2C01", response.getStreamApps().get(0).getAppId());
		assertEquals("天气预报", response.getStreamApps().get(0).getSummary());
		assertEquals("http://weather.apps.example/", response.getStreamApps().get(0).getWebUrl());
	}

	@Test
	public void semanticsWithoutAnAppLeavesOnlyTheText() {
		new SemanticsQueryRunnable(netRequest, "明天会下雨吗").run();
		shadowOf(Looper.getMainLooper()).idle();
		// When no app is found the response's app list is null, not empty, so callers must check
		// for null.
		assertNull(((SemanticsRequestResponse) answers.get(0)).getStreamApps());
	}
}
