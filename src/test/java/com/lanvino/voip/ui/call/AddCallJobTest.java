/*
 * Runs the app's add-call flow end to end under Robolectric. A licensed app with a registered
 * account places a call; the test then presses the call screen's buttons and uses runUntil to wait
 * until the phone controller's call list shows each step. Calls are found by the number in their
 * remote URI, so all call state is read through PhoneController.
 */
package com.lanvino.voip.ui.call;

import static org.junit.Assert.assertTrue;

import android.view.View;

import com.lanvino.common.AppDevice;
import com.lanvino.common.AppStartForJobTests;
import com.lanvino.common.controller.accounts.core.Account;
import com.lanvino.common.controller.license.aml.StoreLicensingStandIn;
import com.lanvino.common.controller.phone.PhoneController;
import com.lanvino.common.modules.BriaGraph;
import com.lanvino.common.observers.ICallStateObserver.ECallStates;
import com.lanvino.common.sdkwrapper.CallData;
import com.lanvino.common.uiframework.activities.AbstractActivity;
import com.lanvino.voip.R;
import com.lanvino.voip.ui.call.helpers.ECallScreenList;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowDialog;

/**
 * In a call, Add call holds it while the next number is dialled; Swap swaps the two calls, Merge
 * joins them in a conference, and hanging up the conference ends both and closes the call screen.
 */
@RunWith(RobolectricTestRunner.class)
@Config(instrumentedPackages = "sandbox.start.addcall")
public class AddCallJobTest {

    @After
    public void tearDown() {
        // Licensing is static state, and resetting it keeps a licensed app from carrying over into
        // later tests.
        StoreLicensingStandIn.setLicensed(false);
    }

    @Test
    public void addCallHoldsTheCallSwapSwapsAndMergeMakesAConferenceWhoseHangupClosesTheScreen() {
        StoreLicensingStandIn.setLicensed(true);
        AppDevice.finishWizard();
        AppDevice device = new AppDevice();
        device.start();
        Account alice = AppStartForJobTests.registeredSipAccount("alice", "example.com");
        PhoneController phone = BriaGraph.INSTANCE.getPhoneCtrl();

        assertTrue(phone.call("2002", alice.getNickname(), "", CallData.ECallType.Generic));
        device.runUntil(() -> device.current() instanceof CallActivity && connected(phone, "2002"), "the first call to connect");
        AbstractActivity callActivity = (AbstractActivity) device.current();
        // The call screen's layout is fetched once, and its buttons are reused for swap, merge and
        // hang-up.
        View call = callActivity.getNewScreenManager().getScreen(ECallScreenList.CALL).getLayout();

        call.findViewById(R.id.add_call_button).performClick();
        // the dialer, over the call screen
        View dialer = ShadowDialog.getLatestDialog().getWindow().getDecorView();
        // Pressing 2, 0, 0, 3 and then dial calls 2003.
        for (int id : new int[] {R.id.dialer_button_2, R.id.dialer_button_0, R.id.dialer_button_0, R.id.dialer_button_3}) {
            dialer.findViewById(id).performClick();
        }
        dialer.findViewById(R.id.dialer_button_dial).performClick();
        device.runUntil(() -> connected(phone, "2003") && !held(phone, "2003") && held(phone, "2002"), "the second call to connect, the first on hold");

        call.findViewById(R.id.call_screen_swap).performClick();
        device.runUntil(() -> held(phone, "2003") && !held(phone, "2002"), "the calls to swap");

        call.findViewById(R.id.merge_call_button).performClick();
        // Once merged, every call is in the conference and none is on hold.
        device.runUntil(() -> phone.getCallListCopy().stream().allMatch(c -> c.getInConference() && !c.getOnHold()), "the conference");

        call.findViewById(R.id.call_screen_hangup).performClick();
        device.runUntil(() -> phone.getCallCount() == 0 && !(device.current() instanceof CallActivity), "both calls to end and the call screen to close");
    }

    private static CallData call(PhoneController phone, String number) {
        // Matching on "sip:" + number + "@" keeps 2002 from matching a longer number that starts
        // with the same digits; the first match is returned, or null.
        return phone.getCallListCopy().stream().filter(c -> c.getRemoteUri().startsWith("sip:" + number + "@")).findFirst().orElse(null);
    }

    private static boolean connected(PhoneController phone, String number) {
        CallData call = call(phone, number);
        // On hold counts as connected, because the first call is held once the second one
        // connects.
        return call != null && (call.getCallState() == ECallStates.STATE_CONFIRMED || call.getCallState() == ECallStates.STATE_ON_HOLD);
    }

    private static boolean held(PhoneController phone, String number) {
        CallData call = call(phone, number);
        return call != null && call.getOnHold();
    }
}
