/*
 * Sends app analytics to Firebase Analytics through static methods that share one Application
 * reference, which init sets. Every send overload packs its value into a Bundle and goes through
 * sendEvent. sendEvent drops the call in debug mode, when init has not run, or when WAKE_LOCK or
 * ACCESS_NETWORK_STATE is not granted. User properties, the current screen and the collection
 * switch use the same permission check. All Firebase calls catch any Throwable, so analytics never
 * throws into callers.
 */
package com.lanvino.common.analytics;

import android.Manifest;
import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.Application;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.support.v4.content.ContextCompat;

import com.lanvino.common.controller.ClientConfig;
import com.lanvino.common.util.Log;
import com.google.firebase.analytics.FirebaseAnalytics;

/**
 * All app analytics-related calls
 */
public final class Analytics {

	public static final String KEY_USER_ID = "USER_ID";
	private static final String KEY_SINGLE_DATA = "DATA";

	private static final String TAG = "Analytics";

	/**
	 * Set by init. Until then hasFirebasePermissions returns false, and sendEvent logs an error
	 * and returns, so events sent before init are dropped, not queued.
	 */
	private static Application mApplication;

	public static void init(Application app) {
		mApplication = app;
	}

	public static void send(@NonNull String event) {
		sendEvent(event, null);
	}

	/**
	 * The single-value overloads store the value under the fixed "DATA" key. To name the
	 * parameter, use the overloads that take a key, for example a Constants.Params key.
	 */
	public static void send(@NonNull String event, @NonNull String value) {
		Bundle data = new Bundle(1);
		data.putString(KEY_SINGLE_DATA, value);
		sendEvent(event, data);
	}

	public static void send(@NonNull String event, int value) {
		Bundle data = new Bundle(1);
		data.putInt(KEY_SINGLE_DATA, value);
		sendEvent(event, data);
	}

	public static void send(@NonNull String event, @NonNull String key, @NonNull String value) {
		Bundle data = new Bundle(1);
		data.putString(key, value);
		sendEvent(event, data);
	}

	public static void send(@NonNull String event, @NonNull String key, int value) {
		Bundle data = new Bundle(1);
		data.putInt(key, value);
		sendEvent(event, data);
	}

	public static void send(@NonNull String event, @NonNull Bundle values) {
		sendEvent(event, values);
	}

	/**
	 * Debug mode is checked before permissions, so nothing reaches Firebase in debug mode. For
	 * KEY_USER_ID, a blank non-null value is rejected with a warning, while null goes through
	 * encryptId unchanged and is set as the user ID. Any other id is set as a plain user property.
	 */
	@SuppressLint("MissingPermission")
	public static void setUserProperty(@NonNull String id, @Nullable String value) {

		// analytics calls are ignored while running in debug mode
		if (ClientConfig.get().isDebugMode()) {
			Log.d(TAG, "Ignoring user property event " + id + ":" + value + "\nwhile running in debug mode");
			return;
		}

		if (hasFirebasePermissions()) {
			try {
				if (Analytics.KEY_USER_ID.equals(id)) {
					if (value != null && value.trim().isEmpty()) {
						Log.w(TAG, "User ID must be a non-empty string, or null");
					} else {
						// The value is passed through encryptId first, so Firebase receives the
						// transformed string, not the raw one.
						FirebaseAnalytics.getInstance(mApplication).setUserId(encryptId(value));
					}
				} else {
					FirebaseAnalytics.getInstance(mApplication).setUserProperty(id, value);
				}
			} catch ( Throwable ignore ) {
				//swallow to prevent any exceptions
			}
		} else {
			Log.w(TAG, "Need WAKE_LOCK and ACCESS_NETWORK_STATE permissions to set user properties");
		}
	}
	
	@SuppressLint("MissingPermission")
	public static void setCurrentScreen(@NonNull Activity activity, @Nullable String name, @Nullable String clazz) {

		// analytics calls are ignored while running in debug mode
		if (ClientConfig.get().isDebugMode()) {
			Log.d(TAG, "Ignoring screen change event " + name + ":" + clazz + "\nwhile running in debug mode");
			return;
		}

		if (hasFirebasePermissions()) {
			try {
				FirebaseAnalytics.getInstance(mApplication).setCurrentScreen(activity, name, clazz);
			} catch (Throwable ignore) {
			}
		} else {
			Log.w(TAG, "Need WAKE_LOCK and ACCESS_NETWORK_STATE permissions to set current screen");
		}
		
		// Stubbed Bundle with screen params, currently not dispatched
		Bundle sData = new Bundle();

		sData.putString("Activity", activity.toString());
		sData.putString("ScreenName", name);
		sData.putString("ScreenClass", clazz);
	}

	/**
	 * Unlike the other calls, this one has no debug-mode check, so it reaches Firebase in debug
	 * mode when both permissions are granted.
	 */
	@SuppressLint("MissingPermission")
	public static void setCollectionEnabled(boolean enabled) {
		if (hasFirebasePermissions()) {
			try {
				FirebaseAnalytics.getInstance(mApplication).setAnalyticsCollectionEnabled(enabled);
			} catch (Throwable ignore) {
			}
		} else {
			Log.w(TAG, "Need WAKE_LOCK and ACCESS_NETWORK_STATE permissions to enable/disable Firebase event collection");
		}
	}

	/**
	 * Generalized dispatch method for logging events to Firebase analytics.
	 */
	@SuppressLint("MissingPermission")
	private static void sendEvent(@NonNull String event, @Nullable Bundle payload) {

		// analytics calls are ignored while running in debug mode
		if (ClientConfig.get().isDebugMode()) {
			Log.d(TAG, "Ignoring event " + event + ":" + payload + "\nwhile running in debug mode");
			return;
		}

		// Checked separately so that a missing init is logged as an error rather than as the
		// permission warning that hasFirebasePermissions would otherwise cause.
		if (mApplication == null) {
			Log.e(TAG, "Context not set yet.");
			return;
		}

		if (hasFirebasePermissions()) {
			try {
				FirebaseAnalytics.getInstance(mApplication).logEvent(event, payload);
			} catch (Throwable ignore) {
			}
		} else {
			Log.w(TAG, "Need WAKE_LOCK and ACCESS_NETWORK_STATE permissions to log Firebase events");
		}

		Bundle sData = payload != null ? payload : new Bundle();

		sData.putString("SubEvent", event);
	}

	/**
	 * Trims the ID and appends, for each char, the decimal value of that char plus one, because
	 * char + 1 is an int. For example, "ab" gives 98 and 99, so the result is "9899". Null or
	 * blank input returns null.
	 */
	private static String encryptId(@Nullable String userId) {
		String rv = null;
		if (userId != null && !userId.trim().isEmpty()) {
			rv = userId.trim();
			StringBuilder sb = new StringBuilder();
			for (int i = 0; i < rv.length(); i++) {
				sb.append(rv.charAt(i) + 1);
			}
			rv = sb.toString();
		}
		return rv;
	}

	/**
	 * True only when init has run and both permissions are granted. It is checked on every call,
	 * so a permission granted later takes effect at once.
	 */
	private static boolean hasFirebasePermissions() {
		return mApplication != null &&
            ContextCompat.checkSelfPermission(mApplication, Manifest.permission.WAKE_LOCK) == PackageManager.PERMISSION_GRANTED &&
            ContextCompat.checkSelfPermission(mApplication, Manifest.permission.ACCESS_NETWORK_STATE) == PackageManager.PERMISSION_GRANTED;
	}
}
