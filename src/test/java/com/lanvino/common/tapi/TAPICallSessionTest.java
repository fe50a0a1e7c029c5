/*
 * Feeds native call states into a TAPICallSession and records, in order, what its observer hears.
 * One test goes through the shared TAPI instance's onCallStateChanged and sees the session follow
 * ringing, off-hook and idle. The other calls the session directly and sees off-hook from idle
 * reported as a dialled number.
 */
package com.lanvino.common.tapi;

import android.app.Application;
import android.telephony.TelephonyManager;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

import java.util.ArrayList;
import java.util.List;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;

/** Native (GSM) call states reach the session's observers as call events. */
@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
public class TAPICallSessionTest {

	/**
	 * Turns each callback into a string, so a whole sequence can be compared with one
	 * assertEquals.
	 */
	private static class Recorder implements ITAPISessionObserver {
		final List<String> events = new ArrayList<>();

		@Override
		public void OnTAPICallStatusChanged(ITAPICallSession call) {
			events.add("status:" + call.getCallStatus());
		}

		@Override
		public void OnNativeIncomingCall(ITAPICallSession call) {
			events.add("incoming:" + call.getRemotePartyAddress());
		}

		@Override
		public void OnExternallyDialedNumber(String targetAddress) {
			events.add("dialed:" + targetAddress);
		}

		@Override
		public void OnPhoneReady() {
			events.add("ready");
		}
	}

	@Test
	public void answeredNativeCallIsReportedAsIncomingThenPhoneReady() {
		TAPICallSession session = new TAPICallSession(RuntimeEnvironment.getApplication(), true);
		Recorder recorder = new Recorder();
		session.attachWeakObserver(recorder);

		// The state is reported to the TAPI instance rather than to the session, and the session
		// built with true still hears it.
		TAPI.instance(RuntimeEnvironment.getApplication()).onCallStateChanged(TelephonyManager.CALL_STATE_RINGING, "5551234");
		assertEquals("5551234", session.getRemotePartyAddress());
		// Ringing alone already sets the remote address and the start time.
		assertNotNull(session.getCallStartTime());
		TAPI.instance(RuntimeEnvironment.getApplication()).onCallStateChanged(TelephonyManager.CALL_STATE_OFFHOOK, "5551234");
		TAPI.instance(RuntimeEnvironment.getApplication()).onCallStateChanged(TelephonyManager.CALL_STATE_IDLE, null);

		// Each status comes before its event: off-hook after ringing yields the incoming call, and
		// idle is followed by ready.
		assertEquals(java.util.Arrays.asList(
				"status:EStatusRinging",
				"status:EStatusOffHook", "incoming:5551234",
				"status:EStatusIdle", "ready"), recorder.events);
		// Idle clears the remote address.
		assertNull(session.getRemotePartyAddress());
		session.unsubscribe();
	}

	@Test
	public void offHookFromIdleIsAnOutgoingNativeCall() {
		TAPICallSession session = new TAPICallSession(RuntimeEnvironment.getApplication(), false);
		Recorder recorder = new Recorder();
		session.attachWeakObserver(recorder);

		session.onCallStateChanged(TelephonyManager.CALL_STATE_OFFHOOK, "911");
		// The repeated off-hook adds nothing; only the first one, from idle, is reported.
		session.onCallStateChanged(TelephonyManager.CALL_STATE_OFFHOOK, "911");

		// The dialed event carries the number that came with the state.
		assertEquals(java.util.Arrays.asList("status:EStatusOffHook", "dialed:911"), recorder.events);
		session.unsubscribe();
	}
}
