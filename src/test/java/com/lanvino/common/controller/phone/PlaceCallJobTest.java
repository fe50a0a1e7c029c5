/*
 * Drives one registered account through a full call lifecycle after a licensed app start. It then
 * checks the call log, a dial-plan rewrite and the ending of calls when the account is disabled.
 * Controller calls such as hold and hangup only start a change, and the new state lands later. So
 * each step polls a condition through waitFor before asserting. The call id taken from the copied
 * call list is the handle for every later lookup. The store licence switch is static and reset
 * after the test.
 */
package com.lanvino.common.controller.phone;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Application;

import com.lanvino.common.AppStartForJobTests;
import com.lanvino.common.controller.accounts.core.Account;
import com.lanvino.common.controller.calllog.db.CallLogEntity;
import com.lanvino.common.controller.calllog.db.CallType;
import com.lanvino.common.controller.license.aml.StoreLicensingStandIn;
import com.lanvino.common.controller.settings.EAccountSetting;
import com.lanvino.common.modules.BriaGraph;
import com.lanvino.common.observers.ICallStateObserver.ECallStates;
import com.lanvino.common.sdkwrapper.CallData;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import java.util.List;

/** Dial, hold, resume and hang up through the phone controller, with the SDK stand-in as the far end. */
@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class, instrumentedPackages = "jobs.placecall")
public class PlaceCallJobTest {

    @After
    public void tearDown() {
        // The licence switch is shared by the whole process, so it is turned off again for later
        // tests.
        StoreLicensingStandIn.setLicensed(false);
    }

    @Test
    public void dialledCallIsHeldResumedEndedAndLogged() {
        // Accounts are enabled only in a licensed app.
        StoreLicensingStandIn.setLicensed(true);
        AppStartForJobTests.start();
        Account alice = AppStartForJobTests.registeredSipAccount("alice", "example.com");
        PhoneController phone = BriaGraph.INSTANCE.getPhoneCtrl();

        assertTrue(phone.call("2001", alice.getNickname(), "Bob", CallData.ECallType.Generic));
        assertEquals(1, phone.getCallCount());
        // The only call sits at index 0 of a copy of the call list, and its id is used for every
        // later lookup.
        int callId = phone.getCallListCopy().get(0).getCallId();
        AppStartForJobTests.waitFor("the call to connect",
                () -> phone.getCall(callId).getCallState() == ECallStates.STATE_CONFIRMED);
        // The dialled number is joined with the account's domain to form the far end's SIP URI.
        assertEquals("sip:2001@example.com", phone.getCall(callId).getRemoteUri());

        assertTrue(phone.hold(callId));
        AppStartForJobTests.waitFor("the call to be held",
                () -> phone.getCall(callId).getCallState() == ECallStates.STATE_ON_HOLD);
        // getOnHold follows the held state and goes back to false once the resume is confirmed
        // below.
        assertTrue(phone.getCall(callId).getOnHold());

        assertTrue(phone.resume(callId));
        AppStartForJobTests.waitFor("the call to resume",
                () -> phone.getCall(callId).getCallState() == ECallStates.STATE_CONFIRMED);
        assertFalse(phone.getCall(callId).getOnHold());

        assertTrue(phone.hangup(callId));
        // hangup returns before the call is removed, so the count is polled down to zero.
        AppStartForJobTests.waitFor("the call to end", () -> phone.getCallCount() == 0);

        // The log entry is written asynchronously, so the first emission of getAll is polled until
        // it holds one entry.
        AppStartForJobTests.waitFor("the call log entry",
                () -> BriaGraph.INSTANCE.getCallLogApi().getAll().blockingFirst().size() == 1);
        List<CallLogEntity> log = BriaGraph.INSTANCE.getCallLogApi().getAll().blockingFirst();
        CallLogEntity entry = log.get(0);
        // The entry records the dialled number, the outgoing direction, the account's user name
        // and the display name passed to call.
        assertEquals("2001", entry.getNumber());
        assertEquals(CallType.OUTGOING, entry.getCallType());
        assertEquals("alice", entry.getAccountUsername());
        assertEquals("Bob", entry.getRemoteName());

        // A provisioned dial plan with a lone "#" pattern still dials, through its other pattern.
        alice.getData().set(EAccountSetting.ProvisioningDialPlan, "#|9x.;match=2;prestrip=1");
        // The "9x." pattern matches 92002 and prestrip=1 drops its first digit, so the far end
        // below sees 2002.
        assertTrue(phone.call("92002", alice.getNickname(), "Carol", CallData.ECallType.Generic));
        // The earlier call has ended, so index 0 again holds the newly dialled call.
        int planCallId = phone.getCallListCopy().get(0).getCallId();
        AppStartForJobTests.waitFor("the dial-plan call to connect",
                () -> phone.getCall(planCallId).getCallState() == ECallStates.STATE_CONFIRMED);
        assertEquals("sip:2002@example.com", phone.getCall(planCallId).getRemoteUri());
        assertTrue(phone.hangup(planCallId));
        AppStartForJobTests.waitFor("the dial-plan call to end", () -> phone.getCallCount() == 0);

        // Every call of an account ends when the account stops being registered.
        assertTrue(phone.call("2002", alice.getNickname(), "", CallData.ECallType.Generic));
        // The second call is dialled only after the first has connected.
        AppStartForJobTests.waitFor("the first call to connect",
                () -> phone.getCallListCopy().get(0).getCallState() == ECallStates.STATE_CONFIRMED);
        assertTrue(phone.call("2003", alice.getNickname(), "", CallData.ECallType.Generic));
        // Each call may be confirmed or on hold, so a first call held when the second starts still
        // counts as connected.
        AppStartForJobTests.waitFor("both calls to connect", () -> phone.getCallCount() == 2
                && phone.getCallListCopy().stream().noneMatch(call -> call.getCallState() != ECallStates.STATE_CONFIRMED
                        && call.getCallState() != ECallStates.STATE_ON_HOLD));
        // No hangup is sent for either call; disabling the account alone must bring the count to
        // zero.
        BriaGraph.INSTANCE.getAccounts().disableAccount(alice);
        AppStartForJobTests.waitFor("both calls to end", () -> phone.getCallCount() == 0);
    }
}
