/*
 * Implements both sides of the event bus. Listeners register through the listener side and
 * controllers publish through the publish side. Each event is posted to the main looper and handed
 * there to every listener in the set at that moment.
 */
package com.lanvino.common.controller.coordinatedevents;

import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;

import com.lanvino.common.util.Log;

import java.util.Set;
import java.util.concurrent.CopyOnWriteArraySet;

/**
 * Passes events sent by controllers (from any thread) to the coordinator presenters that are
 * subscribed at that moment, on the main thread. Events sent while no listener is set are dropped.
 */
public class CoordinatedEventAggregator implements ICoordinatedEventAggregatorPublishSide, ICoordinatedEventAggregatorListenerSide {
	private static final String TAG = "CoordinatedEventAggregator";

	/**
	 * Copy-on-write set: adding or removing during delivery does not disturb the loop, and adding
	 * one listener twice keeps one entry.
	 */
	private final Set<CoordinatedEventListener> mListeners = new CopyOnWriteArraySet<>();
	private final Handler mMainHandler = new Handler(Looper.getMainLooper());

	@Override
	public void setCoordinatedEventListener(CoordinatedEventListener listener) {
		mListeners.add(listener);
	}

	@Override
	public void removeCoordinatedEventListener(CoordinatedEventListener listener) {
		mListeners.remove(listener);
	}

	@Override
	public void sendCoordinatedEvent(final CoordinatedEventType type, final Bundle data) {
		Log.d(TAG, "sendCoordinatedEvent " + type);
		// The set is read when the posted task runs, not when the event is sent, so a listener
		// removed in between misses the event.
		mMainHandler.post(() -> {
			for (CoordinatedEventListener listener : mListeners) {
				listener.onCoordinatedEvent(type, data);
			}
		});
	}
}
