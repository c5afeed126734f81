/*
 * Checks the assist row built over the browser layout's URL box. The word set changes with
 * changeAssistInputWord, a tapped word goes in at the cursor, and the previous key moves the
 * cursor once per tap, and repeatedly while it is held down.
 */
package extend.ui;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.time.Duration;

import io.dcloud.streamapps.R;

/** The URL bar's helper row in the browser's layout: quick words by what the box holds, inserted at the cursor; cursor keys, repeating while held. */
@RunWith(RobolectricTestRunner.class)
public class AssistInputViewTest {
	@Test
	public void wordsGoInAtTheCursorAndTheKeysMoveIt() {
		Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
		activity.setContentView(R.layout.browser_layout);
		EditText url = activity.findViewById(R.id.urlAddress);
		url.requestFocus();
		// The view is attached to the already inflated layout and to the focused box, whose cursor
		// it edits.
		AssistInputView input = new AssistInputView(activity, url);

		input.changeAssistInputWord(true);
		assertEquals(View.INVISIBLE, activity.findViewById(R.id.assistInputWordFive).getVisibility());
		activity.findViewById(R.id.assistInputWordThree).performClick();
		assertEquals("www.", url.getText().toString());
		url.append("example");
		// With false, the set changes so that the third slot holds ".com".
		input.changeAssistInputWord(false);
		assertEquals(".com", ((TextView) activity.findViewById(R.id.assistInputWordThree)).getText());
		activity.findViewById(R.id.assistInputWordThree).performClick();
		assertEquals("www.example.com", url.getText().toString());

		View previous = activity.findViewById(R.id.assistInputPreviousLayout);
		touch(previous, MotionEvent.ACTION_DOWN);
		touch(previous, MotionEvent.ACTION_UP);
		assertEquals(14, url.getSelectionEnd());
		touch(previous, MotionEvent.ACTION_DOWN);
		// Holding for 950 ms on the main looper lets the repeat fire. The cursor ends at 10, four
		// steps beyond the first tap.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(950));
		touch(previous, MotionEvent.ACTION_UP);
		assertEquals(10, url.getSelectionEnd());
		activity.findViewById(R.id.assistInputWordOne).performClick();
		assertEquals("www.exampl.e.com", url.getText().toString());
	}

	/**
	 * DOWN and UP are both sent at the current uptime, at point (1,1) inside the view. The gap
	 * between them comes only from the looper time the caller lets pass.
	 */
	static void touch(View view, int action) {
		long now = SystemClock.uptimeMillis();
		view.dispatchTouchEvent(MotionEvent.obtain(now, now, action, 1, 1, 0));
	}
}
