/*
 * Starts the app with one registered account, places a VoIP call and waits for it to connect. It
 * then drives the native call state through Robolectric's TelephonyManager shadow. Ringing and
 * then off-hook put the call on hold, and resume is refused while PhoneController still sees the
 * native call. Idle then lets the controller resume the call on its own. The call is hung up at
 * the end so that no call outlives the test.
 */
package com.lanvino.common.tapi;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Context;
import android.telephony.TelephonyManager;

import com.lanvino.common.AppStartForJobTests;
import com.lanvino.common.controller.accounts.core.Account;
import com.lanvino.common.controller.license.aml.StoreLicensingStandIn;
import com.lanvino.common.controller.phone.PhoneController;
import com.lanvino.common.modules.BriaGraph;
import com.lanvino.common.observers.ICallStateObserver.ECallStates;
import com.lanvino.common.sdkwrapper.CallData;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowTelephonyManager;

/**
 * A native (GSM) call answered during a VoIP call holds the VoIP call; it can't be resumed until
 * the native call has ended, and then it resumes by itself.
 */
@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class, instrumentedPackages = "jobs.nativecallhold")
public class NativeCallHoldsVoipCallJobTest {

    @After
    public void tearDown() {
        // Resets the licensing flag the test turns on, so other tests start unlicensed.
        StoreLicensingStandIn.setLicensed(false);
    }

    @Test
    public void answeredNativeCallHoldsTheVoipCallUntilItEnds() {
        StoreLicensingStandIn.setLicensed(true);
        Application app = AppStartForJobTests.start();
        Account alice = AppStartForJobTests.registeredSipAccount("alice", "example.com");
        PhoneController phone = BriaGraph.INSTANCE.getPhoneCtrl();
        ShadowTelephonyManager telephony = shadowOf((TelephonyManager) app.getSystemService(Context.TELEPHONY_SERVICE));

        assertTrue(phone.call("2001", alice.getNickname(), "Bob", CallData.ECallType.Generic));
        // The list holds only this call, so its first entry gives the id used by every later
        // lookup.
        int callId = phone.getCallListCopy().get(0).getCallId();
        AppStartForJobTests.waitFor("the call to connect",
                () -> phone.getCall(callId).getCallState() == ECallStates.STATE_CONFIRMED);

        // Another call session that comes and goes leaves this one hearing native calls.
        new TAPICallSession(app, true).unsubscribe();
        // Ringing comes before off-hook, so the change reads as an answered incoming call;
        // off-hook straight from idle would count as a dialled number instead.
        telephony.setCallState(TelephonyManager.CALL_STATE_RINGING, "5551234");
        telephony.setCallState(TelephonyManager.CALL_STATE_OFFHOOK, "5551234");
        AppStartForJobTests.waitFor("the call to be held",
                () -> phone.getCall(callId).getCallState() == ECallStates.STATE_ON_HOLD);
        assertTrue(phone.isNativeCallInProgress());
        // resume returns false as long as a native call is in progress.
        assertFalse(phone.resume(callId));

        // Idle with no number ends the native call; the test itself issues no resume.
        telephony.setCallState(TelephonyManager.CALL_STATE_IDLE, null);
        AppStartForJobTests.waitFor("the native call to end", () -> !phone.isNativeCallInProgress());
        // The call returns to confirmed without any resume call from the test.
        AppStartForJobTests.waitFor("the call to resume",
                () -> phone.getCall(callId).getCallState() == ECallStates.STATE_CONFIRMED);
        assertTrue(phone.hangup(callId));
        AppStartForJobTests.waitFor("the call to end", () -> phone.getCallCount() == 0);
    }
}
