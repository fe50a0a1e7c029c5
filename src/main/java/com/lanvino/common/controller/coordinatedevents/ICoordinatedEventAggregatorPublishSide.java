/*
 * Publishing half of the aggregator, used to send one event with data.
 */
package com.lanvino.common.controller.coordinatedevents;

import android.os.Bundle;

public interface ICoordinatedEventAggregatorPublishSide {
	void sendCoordinatedEvent(CoordinatedEventType type, Bundle data);
}
