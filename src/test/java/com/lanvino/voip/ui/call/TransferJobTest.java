/*
 * Drives the running app under Robolectric to check that call transfers end the local calls. The
 * test starts the app with a registered SIP account, places a call and waits until the phone
 * reports it confirmed before touching the call screen. A blind transfer goes through the screen's
 * popup menu and then the dialer dialog. An attended transfer first adds a second call through the
 * dialer, then uses the same menu once both calls are settled. Each phase ends only when the phone
 * controller and the SIP call manager both hold no calls and the call activity is gone.
 */
package com.lanvino.voip.ui.call;

import static org.junit.Assert.assertTrue;

import android.support.v7.widget.PopupMenu;
import android.view.View;

import com.lanvino.common.AppDevice;
import com.lanvino.common.AppStartForJobTests;
import com.lanvino.common.controller.accounts.core.Account;
import com.lanvino.common.controller.license.aml.StoreLicensingStandIn;
import com.lanvino.common.controller.phone.PhoneController;
import com.lanvino.common.modules.BriaGraph;
import com.lanvino.common.observers.ICallStateObserver.ECallStates;
import com.lanvino.common.sdkwrapper.CallData;
import com.lanvino.common.sdkwrapper.CallManager;
import com.lanvino.common.sdkwrapper.SipStackManagerInstanceObservable;
import com.lanvino.common.uiframework.activities.AbstractActivity;
import com.lanvino.common.uiframework.screens.AbstractScreen;
import com.lanvino.voip.R;
import com.lanvino.voip.ui.call.helpers.ECallScreenList;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowDialog;

import java.lang.reflect.Field;

/**
 * A call transferred from the call screen's menu, blind to a number or attended to a second call,
 * ends on this phone: no call is left, in the phone or in the call manager, and the call screen
 * closes.
 */
@RunWith(RobolectricTestRunner.class)
@Config(instrumentedPackages = "sandbox.start.transfer")
public class TransferJobTest {

    @After
    public void tearDown() {
        // Licensing is static state set by the test, so it is switched back off here and other
        // tests do not start licensed.
        StoreLicensingStandIn.setLicensed(false);
    }

    @Test
    public void blindAndAttendedTransfersEndTheCallsAndCloseTheCallScreen() throws Exception {
        StoreLicensingStandIn.setLicensed(true);
        AppDevice.finishWizard();
        AppDevice device = new AppDevice();
        device.start();
        Account alice = AppStartForJobTests.registeredSipAccount("alice", "example.com");
        PhoneController phone = BriaGraph.INSTANCE.getPhoneCtrl();
        // The call manager comes from the first SIP stack instance the observable emits, blocking
        // until there is one, so the end checks can look at the SDK's own call list as well as the
        // phone controller's.
        CallManager calls = SipStackManagerInstanceObservable.getObservable().blockingFirst().getCallManager();

        assertTrue(phone.call("2007", alice.getNickname(), "", CallData.ECallType.Generic));
        // An open call screen is not enough: the single call must also be confirmed or on hold
        // before the transfer is started.
        device.runUntil(() -> device.current() instanceof CallActivity && connected(phone, 1), "the call to connect");
        AbstractScreen call = callScreen(device);
        // The blind transfer opens the dialer over the call screen, and the digits typed next are
        // the transfer target.
        menuItem(call, R.id.call_option_transfer_blind);
        dial(R.id.dialer_button_4, R.id.dialer_button_0, R.id.dialer_button_0, R.id.dialer_button_1);
        // The wait succeeds only when the call is gone from both call lists and the current
        // activity is no longer the call screen; the text names what was awaited if it never
        // happens.
        device.runUntil(() -> phone.getCallCount() == 0 && calls.getCalls().isEmpty() && !(device.current() instanceof CallActivity),
                "the transferred call to end and the call screen to close");

        assertTrue(phone.call("2007", alice.getNickname(), "", CallData.ECallType.Generic));
        device.runUntil(() -> device.current() instanceof CallActivity && connected(phone, 1), "the call to connect");
        // The screen is looked up again because the first call activity has closed and the new
        // call has its own activity and screen.
        call = callScreen(device);
        // Add call opens the dialer over the call screen, and the digits typed next dial the
        // second party.
        call.getLayout().findViewById(R.id.add_call_button).performClick();
        dial(R.id.dialer_button_2, R.id.dialer_button_0, R.id.dialer_button_0, R.id.dialer_button_8);
        // The helper accepts a held call, so two calls pass with one on hold and one confirmed.
        device.runUntil(() -> connected(phone, 2), "the second call to connect");
        // The attended transfer is chosen on the screen fetched before the second call was added.
        menuItem(call, R.id.call_option_transfer_attended);
        device.runUntil(() -> phone.getCallCount() == 0 && calls.getCalls().isEmpty() && !(device.current() instanceof CallActivity),
                "both calls to end and the call screen to close");
    }

    private static AbstractScreen callScreen(AppDevice device) {
        // The cast throws if the current activity is not an AbstractActivity, so call this only
        // after a wait has seen the call activity.
        return ((AbstractActivity) device.current()).getNewScreenManager().getScreen(ECallScreenList.CALL);
    }

    /** Opens the call screen's menu and taps the item. */
    private static void menuItem(AbstractScreen call, int item) throws Exception {
        call.getLayout().findViewById(R.id.menu_button).performClick();
        // The popup menu is read from AbstractScreen's private field after the click has opened
        // it. The assertion fails if the menu has no item with that id or the item is not
        // performed.
        Field popup = AbstractScreen.class.getDeclaredField("mPopupMenu");
        popup.setAccessible(true);
        assertTrue(((PopupMenu) popup.get(call)).getMenu().performIdentifierAction(item, 0));
    }

    /** Types the digits on the dialer shown over the call screen, and dials. */
    private static void dial(int... digits) {
        // The dialer is taken as the latest dialog shown, so this must follow the click that opens
        // it. The digit buttons are clicked in the given order, then dial.
        View dialer = ShadowDialog.getLatestDialog().getWindow().getDecorView();
        for (int digit : digits) {
            dialer.findViewById(digit).performClick();
        }
        dialer.findViewById(R.id.dialer_button_dial).performClick();
    }

    private static boolean connected(PhoneController phone, int count) {
        // True only for exactly count calls, each confirmed or on hold. With count 2, one
        // confirmed call and one held call pass; a call still ringing fails, and so does a third
        // call.
        return phone.getCallCount() == count && phone.getCallListCopy().stream().allMatch(
                c -> c.getCallState() == ECallStates.STATE_CONFIRMED || c.getCallState() == ECallStates.STATE_ON_HOLD);
    }
}
