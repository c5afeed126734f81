/*
 * Feeds raw touch events into the Launcher's window and checks the panels that follow the finger.
 * A right swipe on the first page drags in the scanner panel and starts QRCodeScanActivity. A down
 * swipe drags in the browser layout and starts BrowserActivity. A short, slow swipe slides the
 * panel back and shows a tip. Each test builds a Launcher through start(), and the @After step
 * tears it down and waits for its start work.
 */
package extend.launch;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;

import com.android.launcher3.AppsPageTest;
import com.android.launcher3.Launcher;

import org.junit.After;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

import java.time.Duration;

import extend.ui.BrowserActivity;
import extend.ui.QRCodeScanActivity;
import io.dcloud.streamapps.R;
import standin.server.StandInServer;

/** The home screen's swipes: right on the first page pulls in the scanner, down the browser. */
@RunWith(RobolectricTestRunner.class)
public class SwipePanelControllerTest {
	private final Application app = RuntimeEnvironment.getApplication();
	private ActivityController<Launcher> controller;

	@BeforeClass
	public static void startServer() {
		StandInServer.start();
	}

	/**
	 * Destroys the launcher and then waits in AppsPageTest.finishStartWork, so background start
	 * work cannot finish inside the next test.
	 */
	@After
	public void finishStartWork() throws InterruptedException {
		controller.pause().stop().destroy();
		AppsPageTest.finishStartWork();
	}

	/**
	 * Idling the main looper after setup runs the launcher's posted start work before any touch is
	 * sent.
	 */
	private Launcher start(Intent intent) {
		controller = Robolectric.buildActivity(Launcher.class, intent).setup();
		shadowOf(Looper.getMainLooper()).idle();
		return controller.get();
	}

	/**
	 * Shared by every touch() of one gesture. It is set only on ACTION_DOWN, so the later events
	 * keep the same down time, as a real gesture does.
	 */
	private long downTime;

	/** One finger's event at (x, y), time ms into the gesture, as the screen hands it to the home screen's window. */
	private void touch(Launcher launcher, int action, float x, float y, long time) {
		if (action == MotionEvent.ACTION_DOWN) {
			downTime = SystemClock.uptimeMillis();
		}
		// Each event time is downTime plus the given offset, so the gaps between calls decide the
		// swipe's speed. Dispatching through the decor view lets the whole window's touch handling
		// see the event.
		launcher.getWindow().getDecorView().dispatchTouchEvent(MotionEvent.obtain(downTime, downTime + time, action, x, y, 0));
	}

	@Test
	public void aRightSwipeOnTheFirstPageSlidesInTheScannerAndStartsItWithItsCloseAnimation() {
		Launcher launcher = start(new Intent());
		View panel = launcher.getQrCodeScanLayout();
		touch(launcher, MotionEvent.ACTION_DOWN, 10, 200, 0);
		touch(launcher, MotionEvent.ACTION_MOVE, 30, 200, 20);
		// With a width of 320 the expected x is 150 − 30 − 320 = −200. The panel starts a full
		// width off the left edge and follows the finger from the first move at x 30, not from the
		// down point at x 10.
		touch(launcher, MotionEvent.ACTION_MOVE, 150, 200, 100);
		assertEquals(View.VISIBLE, panel.getVisibility());
		assertEquals(150 - 30 - panel.getWidth(), panel.getX(), 0);
		touch(launcher, MotionEvent.ACTION_MOVE, 300, 200, 200);
		touch(launcher, MotionEvent.ACTION_UP, 300, 200, 220);
		// Releasing after a fast 300 px drag lets the panel animate to x 0, and 400 ms of idling
		// lets that animation end before the scanner start is checked.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(400));
		assertEquals(0, panel.getX(), 0);
		Intent scan = shadowOf(launcher).getNextStartedActivity();
		assertEquals(QRCodeScanActivity.class.getName(), scan.getComponent().getClassName());
		// The scanner is entered with slide_static_1 so the panel that slid in stays in place
		// under it.
		assertEquals(R.anim.slide_static_1, shadowOf(launcher).getPendingTransitionEnterAnimationResourceId());

		ActivityController<QRCodeScanActivity> scanner = Robolectric.buildActivity(QRCodeScanActivity.class, scan).setup();
		scanner.get().findViewById(R.id.backAndTitleLayout).performClick();
		// Its back button closes with slide_out_to_left, the reverse of the swipe that opened it.
		assertEquals(R.anim.slide_out_to_left, shadowOf(scanner.get()).getPendingTransitionExitAnimationResourceId());
		scanner.pause().stop().destroy();
		controller.pause().stop();
		// Stopping the launcher hides the scanner panel again. It is restarted and resumed so that
		// the @After teardown starts from a resumed activity.
		assertEquals(View.INVISIBLE, panel.getVisibility());
		controller.restart().resume();
	}

	@Test
	public void aDownSwipeSlidesInTheBrowserAndStartsItWithItsCloseAnimation() {
		Launcher launcher = start(new Intent());
		touch(launcher, MotionEvent.ACTION_DOWN, 160, 60, 0);
		touch(launcher, MotionEvent.ACTION_MOVE, 160, 80, 20);
		touch(launcher, MotionEvent.ACTION_MOVE, 160, 180, 100);
		// The drag from y 80 to 180 must leave the browser layout at y −20 before release.
		assertEquals(-20, launcher.getBrowserLayout().getY(), 0);
		touch(launcher, MotionEvent.ACTION_UP, 160, 180, 120);
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(400));
		// After release and 400 ms the layout is fully in place and fully opaque.
		assertEquals(0, launcher.getBrowserLayout().getY(), 0);
		assertEquals(1, launcher.getBrowserLayout().getAlpha(), 0);
		Intent browser = shadowOf(launcher).getNextStartedActivity();
		assertEquals(BrowserActivity.class.getName(), browser.getComponent().getClassName());
		// The close animation travels to BrowserActivity as an extra, so that activity can leave
		// upward.
		assertEquals(R.anim.slide_out_to_top_200, browser.getIntExtra(BrowserActivity.CLOSE_ANIM, 0));
	}

	@Test
	public void aShortSlowSwipeSlidesThePanelBackAndShowsTheTip() {
		Launcher launcher = start(new Intent());
		// Only 50 px in 3 s: too short and too slow, so the panel returns to minus its width,
		// nothing starts and a popup tip shows instead.
		touch(launcher, MotionEvent.ACTION_DOWN, 10, 200, 0);
		touch(launcher, MotionEvent.ACTION_MOVE, 40, 200, 1000);
		touch(launcher, MotionEvent.ACTION_MOVE, 60, 200, 2000);
		touch(launcher, MotionEvent.ACTION_UP, 60, 200, 3000);
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(400));
		assertEquals(-launcher.getQrCodeScanLayout().getWidth(), launcher.getQrCodeScanLayout().getX(), 0);
		assertNull(shadowOf(launcher).getNextStartedActivity());
		assertTrue(shadowOf(app).getLatestPopupWindow().isShowing());
	}

	@Test
	public void theScannersDesktopShortcutStartsTheHomeScreenOnTheScanner() {
		// The shortcut flag opens the scanner both when the launcher is created with it and when
		// it arrives through newIntent on a running launcher.
		Launcher launcher = start(new Intent(Intent.ACTION_MAIN).putExtra(QRCodeScanActivity.QR_CODE_SCAN_SHORT_CUT_FLAG, 1));
		assertEquals(QRCodeScanActivity.class.getName(), shadowOf(launcher).getNextStartedActivity().getComponent().getClassName());
		controller.newIntent(new Intent(Intent.ACTION_MAIN).putExtra(QRCodeScanActivity.QR_CODE_SCAN_SHORT_CUT_FLAG, 1));
		assertEquals(QRCodeScanActivity.class.getName(), shadowOf(launcher).getNextStartedActivity().getComponent().getClassName());
	}
}
