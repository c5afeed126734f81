/*
 * Checks that QuickAppHelper.updateTaskDescription gives an activity's recents entry the given
 * label and an icon fetched from the running StandInServer. RecentsActivity captures the
 * TaskDescription it receives. The test clears that field, calls the helper, then polls while
 * idling the main looper until a description arrives.
 */
package io.dcloud.qapp.log;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.ActivityManager;
import android.os.Looper;

import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import standin.server.StandInServer;

/** The recents entry of a quick app gets its label and the icon the image loader fetches from the service. */
@RunWith(RobolectricTestRunner.class)
public class QuickAppHelperTest {
	public static class RecentsActivity extends Activity {
		/**
		 * Written by setTaskDescription on the main thread and read by the polling loop.
		 */
		ActivityManager.TaskDescription description;

		@Override
		public void setTaskDescription(ActivityManager.TaskDescription taskDescription) {
			description = taskDescription;
			super.setTaskDescription(taskDescription);
		}
	}

	@BeforeClass
	public static void startServer() {
		StandInServer.start();
	}

	@Test
	public void taskDescriptionGetsTheLabelAndTheServedIcon() throws Exception {
		RecentsActivity activity = Robolectric.buildActivity(RecentsActivity.class).setup().get();
		// Cleared so that a description set during setup cannot end the wait early.
		activity.description = null;
		QuickAppHelper.updateTaskDescription("com.example.qapp.hello", "Hello", activity);
		// Waits up to 200 × 25 ms, about five seconds. It idles the main looper each round so work
		// posted there, such as the description, gets delivered.
		for (int i = 0; i < 200 && activity.description == null; i++) {
			Thread.sleep(25);
			shadowOf(Looper.getMainLooper()).idle();
		}
		assertNotNull(activity.description);
		assertEquals("Hello", activity.description.getLabel());
		// The served icon arrives as a bitmap 48 pixels wide.
		assertEquals(48, activity.description.getIcon().getWidth());
	}
}
