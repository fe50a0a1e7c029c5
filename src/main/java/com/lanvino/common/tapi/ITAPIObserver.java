/*
 * state holds a TelephonyManager CALL_STATE_* value; numberStr holds the number given with it.
 */
package com.lanvino.common.tapi;

/**
 * Receives the native call-state changes TAPI listens for (TelephonyManager.CALL_STATE_*).
 */
public interface ITAPIObserver {
	void onCallStateChanged(int state, String numberStr);
}
