/*
 * Static entry points that do no container work: the setters only store the listeners in static
 * fields, startGdFragment only logs, and the config and policy getters return empty maps.
 */
package com.lanvino.common.mdm.gd;

import android.app.Activity;

import com.lanvino.common.mdm.gd.wrapper_interfaces.IGoodAppEventListenerWrapper;
import com.lanvino.common.util.Log;

import java.util.Collections;
import java.util.Map;

/**
 * The app's access to the device-management container. No container can be had here, so the app
 * runs as an ordinary build: nothing is started, no events arrive, and the container's
 * configuration and policy are empty.
 */
public class GoodLibraryWrapper {
	private static final String TAG = "GoodLibraryWrapper";

	private static IGoodAppEventListenerWrapper sAppEventListener;
	private static GoodServiceListener sServiceClientListener;

	public static void startGdFragment(Activity activity) {
		Log.d(TAG, "startGdFragment - no device-management container");
	}

	public static void setGDAppEventListener(IGoodAppEventListenerWrapper listener) {
		sAppEventListener = listener;
	}

	public static void setServiceClientListener(GoodServiceListener listener) {
		sServiceClientListener = listener;
	}

	public static Map<String, Object> getApplicationConfig() {
		// The empty map is immutable, so callers must only read it; a put throws
		// UnsupportedOperationException.
		return Collections.emptyMap();
	}

	public static Map<String, Object> getApplicationPolicy() {
		return Collections.emptyMap();
	}
}
