/*
 * Shares the spoken words through the "more" path, which must wrap an ACTION_SEND carrying the
 * words as EXTRA_TEXT inside a system chooser.
 */
package extend.launch;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

/** "Ask a friend" with the spoken words: the "more" share goes to the system chooser. */
@RunWith(RobolectricTestRunner.class)
public class ShareHelperTest {
	@Test
	public void moreSharesTheWordsThroughTheSystemChooser() {
		Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
		// The same sentence is passed as both text arguments, so EXTRA_TEXT below shows the words
		// themselves reach the send intent.
		ShareHelper.share(activity, "明天会下雨吗", "明天会下雨吗", 0, 0);

		Intent chooser = shadowOf(activity).getNextStartedActivity();
		assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
		Intent send = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
		assertEquals(Intent.ACTION_SEND, send.getAction());
		assertEquals("明天会下雨吗", send.getStringExtra(Intent.EXTRA_TEXT));
	}
}
