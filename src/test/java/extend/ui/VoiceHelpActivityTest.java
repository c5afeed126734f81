/*
 * Tests VoiceHelpActivity, which loads its phrase list from the server that StandInServer.start()
 * brings up. It shows a loading dialog while it works. A tapped phrase is returned as the "text"
 * extra with result code 1. A failed load still closes the dialog and leaves the list empty.
 */
package extend.ui;

import static io.dcloud.qapp.QuickAppBaseActivityTest.waitFor;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.widget.ListView;

import org.junit.After;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

import extend.assist.VoiceHelpManager;
import io.dcloud.streamapps.R;
import standin.server.StandInServer;

/** The voice-help phrases, loaded from the server's speech/helper; the one picked goes back to the browser. */
@RunWith(RobolectricTestRunner.class)
public class VoiceHelpActivityTest {
	@BeforeClass
	public static void startServer() {
		StandInServer.start();
	}

	/**
	 * Releases the VoiceHelpManager singleton and clears the proxy properties, so the failure
	 * test's proxy and any loaded phrases never reach the next test.
	 */
	@After
	public void release() {
		VoiceHelpManager.getInstance().release();
		System.clearProperty("http.proxyHost");
		System.clearProperty("http.proxyPort");
	}


	@Test
	public void phrasesAreListedAndThePickedOneIsReturned() throws Exception {
		VoiceHelpActivity activity = Robolectric.buildActivity(VoiceHelpActivity.class).setup().get();
		// The activity shows no action bar.
		assertNull(activity.getActionBar());
		ListView list = activity.findViewById(R.id.listView);
		// The load is asynchronous, so the test waits for the list to fill before counting it.
		waitFor(() -> list.getCount() != 0);
		assertEquals(4, list.getCount());
		// Once the phrases are in, the loading dialog has been dismissed.
		assertFalse(ShadowDialog.getLatestDialog().isShowing());

		// Clicking the row at position 2 picks that phrase, finishes the activity and returns the
		// phrase.
		list.getAdapter().getView(2, null, list).performClick();
		assertTrue(activity.isFinishing());
		assertEquals(1, shadowOf(activity).getResultCode());
		assertEquals("买一张去上海的火车票", shadowOf(activity).getResultIntent().getStringExtra("text"));
	}

	@Test
	public void aFailedLoadEndsTheLoading() throws Exception {
		// Sending HTTP through a proxy on the loopback address makes the load fail, which is the
		// case this test needs.
		System.setProperty("http.proxyHost", "127.0.0.1");
		System.setProperty("http.proxyPort", "9");
		VoiceHelpActivity activity = Robolectric.buildActivity(VoiceHelpActivity.class).setup().get();
		// The test polls until the loading dialog is hidden, because the failure arrives
		// asynchronously.
		waitFor(() -> !ShadowDialog.getLatestDialog().isShowing());
		assertFalse(ShadowDialog.getLatestDialog().isShowing());
		assertEquals(0, ((ListView) activity.findViewById(R.id.listView)).getCount());
	}
}
