/*
 * Subscription half of the coordinated event aggregator: listeners register and unregister here.
 */
package com.lanvino.common.controller.coordinatedevents;

public interface ICoordinatedEventAggregatorListenerSide {
	void setCoordinatedEventListener(CoordinatedEventListener listener);

	void removeCoordinatedEventListener(CoordinatedEventListener listener);
}
