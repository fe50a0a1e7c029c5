/*
 * Lets the app follow and drive a native call alongside its own calls. Changes are offered to
 * ITAPISessionObserver instances through getObservable.
 */
package com.lanvino.common.tapi;

import com.lanvino.common.util.IObservable;

import java.util.Date;

/**
 * A native (GSM) call as TAPI sees it.
 */
public interface ITAPICallSession {

	/**
	 * Mirrors the three native call states: no call, an incoming call ringing, and a call dialled
	 * or answered (off hook).
	 */
	enum ECallStatus {
		EStatusIdle,
		EStatusRinging,
		EStatusOffHook
	}

	void unsubscribe();

	String getRemotePartyAddress();

	String getRemotePartyDisplayName();

	void setRemotePartyAddress(String remotePartyAddress);

	void setRemotePartyName(String remotePartyName);

	Date getCallStartTime();

	void dialCall(String rpAddress);

	ECallStatus getCallStatus();

	void hangUp();

	IObservable<ITAPISessionObserver> getObservable();
}
