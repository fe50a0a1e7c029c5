/*
 * Kinds of events passed through CoordinatedEventAggregator, each delivered alongside a Bundle of
 * data.
 */
package com.lanvino.common.controller.coordinatedevents;

/**
 * Events a controller sends to whichever coordinator presenter is on screen.
 */
public enum CoordinatedEventType {
	SHOW_TOAST_EVENT,
	COLLAB_PIN_REQUIRED,
	COORDINATED_SUBSCRIPTION_STATE_CHANGED,
	GENBAND_REQUEST_DIALOG,
	GENBAND_REQUEST_MOBILE_DN,
	COORDINATED_RUNTIME_BRANDING,
	DND_PRIORITY_PERMISSION_REQUIRED
}
