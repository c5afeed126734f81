/*
 * Tests how BaseSysEventDispatchActivity dispatches system events. Listeners registered for an
 * event type are called latest first. Every listener runs even after one reports it handled the
 * event. The call returns true only if some listener returned true. Unregistering removes one
 * listener, and destroying the activity removes them all.
 */
package io.dcloud.appstream;

import static org.junit.Assert.*;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

import java.util.ArrayList;
import java.util.List;

import io.dcloud.common.DHInterface.ISysEventListener;
import io.dcloud.common.DHInterface.ISysEventListener.SysEventType;

@RunWith(RobolectricTestRunner.class)
public class BaseSysEventDispatchActivityTest {
	@Test
	public void handsEventsToListenersLatestFirstUntilUnregisteredOrDestroyed() {
		ActivityController<BaseSysEventDispatchActivity> controller = Robolectric.buildActivity(BaseSysEventDispatchActivity.class).create();
		BaseSysEventDispatchActivity activity = controller.get();
		final List<String> heard = new ArrayList<>();
		// The first listener reports the event not handled and the second reports it handled, so
		// the return value shows which listeners took part.
		ISysEventListener first = listener("first", false, heard);
		ISysEventListener second = listener("second", true, heard);
		activity.registerSysEventListener(first, SysEventType.onActivityResult);
		activity.registerSysEventListener(second, SysEventType.onActivityResult);
		// The args array stands in for a result's request code, result code and data.
		Object[] result = new Object[] { 1, 2, null };

		// "second" handles the event, yet "first" still runs after it, so a true result does not
		// stop the dispatch.
		assertTrue(activity.callSysEventListener(SysEventType.onActivityResult, result));
		assertEquals("[second, first]", heard.toString());

		heard.clear();
		activity.unRegisterSysEventListener(second, SysEventType.onActivityResult);
		// With only "first" left, no listener handles the event and the call returns false.
		assertFalse(activity.callSysEventListener(SysEventType.onActivityResult, result));
		assertEquals("[first]", heard.toString());

		heard.clear();
		// Destroying the activity drops every remaining listener, so nothing hears the event.
		controller.destroy();
		assertFalse(activity.callSysEventListener(SysEventType.onActivityResult, result));
		assertTrue(heard.isEmpty());
	}

	/**
	 * Builds a listener that records its name in heard and returns the fixed handled value.
	 */
	private static ISysEventListener listener(final String name, final boolean handled, final List<String> heard) {
		return new ISysEventListener() {
			@Override
			public boolean onExecute(SysEventType type, Object args) {
				heard.add(name);
				return handled;
			}
		};
	}
}
