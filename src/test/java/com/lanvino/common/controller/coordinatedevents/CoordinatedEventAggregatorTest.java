/*
 * Robolectric test of CoordinatedEventAggregator's delivery. An event is sent from a background
 * thread, but the listener asserts that it runs on the main looper. The event is only received
 * after the main looper is idled, which shows it is posted there rather than called directly.
 * After the listener is removed, a further event is not delivered.
 */
package com.lanvino.common.controller.coordinatedevents;

import android.app.Application;
import android.os.Bundle;
import android.os.Looper;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import java.util.ArrayList;
import java.util.List;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** Events published by controllers reach the coordinators subscribed at that moment, on the main thread. */
@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
public class CoordinatedEventAggregatorTest {

	@Test
	public void eventReachesSubscribedListenerOnMainThreadOnly() throws Exception {
		CoordinatedEventAggregator aggregator = new CoordinatedEventAggregator();
		List<String> received = new ArrayList<>();
		// The thread assertion runs inside idle() on the test thread, so a failure there fails the
		// test.
		CoordinatedEventListener listener = (type, data) -> {
			assertTrue(Looper.myLooper() == Looper.getMainLooper());
			received.add(type + ":" + data.getString("msg"));
		};
		aggregator.setCoordinatedEventListener(listener);

		Bundle data = new Bundle();
		data.putString("msg", "hello");
		Thread publisher = new Thread(() -> aggregator.sendCoordinatedEvent(CoordinatedEventType.SHOW_TOAST_EVENT, data));
		publisher.start();
		// join() makes sure the send has returned before the list is checked.
		publisher.join();
		// Still empty, because delivery waits on the main looper.
		assertTrue(received.isEmpty());
		shadowOf(Looper.getMainLooper()).idle();
		assertEquals(1, received.size());
		assertEquals("SHOW_TOAST_EVENT:hello", received.get(0));

		aggregator.removeCoordinatedEventListener(listener);
		// Data is null here. If this event reached the listener, data.getString would throw, and
		// the count would not stay at 1.
		aggregator.sendCoordinatedEvent(CoordinatedEventType.COLLAB_PIN_REQUIRED, null);
		shadowOf(Looper.getMainLooper()).idle();
		assertEquals(1, received.size());
	}
}
