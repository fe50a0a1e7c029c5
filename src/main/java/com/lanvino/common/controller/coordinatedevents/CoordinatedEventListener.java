/*
 * Callback that receives each coordinated event with its type and data bundle.
 */
package com.lanvino.common.controller.coordinatedevents;

import android.os.Bundle;

public interface CoordinatedEventListener {
	void onCoordinatedEvent(CoordinatedEventType type, Bundle data);
}
