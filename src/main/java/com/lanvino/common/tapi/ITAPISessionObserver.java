/*
 * Only a status change and an incoming call pass the session itself; the others pass a number or
 * nothing.
 */
package com.lanvino.common.tapi;

/**
 * Receives the events of a TAPI call session.
 */
public interface ITAPISessionObserver {
	void OnTAPICallStatusChanged(ITAPICallSession call);

	void OnNativeIncomingCall(ITAPICallSession call);

	void OnExternallyDialedNumber(String targetAddress);

	void OnPhoneReady();
}
