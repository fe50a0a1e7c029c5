/*
 * Starts a licensed app with one registered SIP account, types 2001 on the dialer keypad, and
 * checks both the text in the field and the call that the dial button places through the phone
 * controller. The class runs in its own Robolectric sandbox so that the process-wide singletons
 * start fresh.
 */
package com.lanvino.voip.ui.main.dialer;

import static org.junit.Assert.assertEquals;

import android.telephony.PhoneNumberUtils;
import android.view.View;
import android.widget.EditText;

import com.lanvino.common.AppDevice;
import com.lanvino.common.AppStartForJobTests;
import com.lanvino.common.controller.license.aml.StoreLicensingStandIn;
import com.lanvino.common.controller.phone.PhoneController;
import com.lanvino.common.modules.BriaGraph;
import com.lanvino.common.uiframework.activities.AbstractActivity;
import com.lanvino.common.uiframework.screens.AbstractScreen;
import com.lanvino.voip.R;
import com.lanvino.voip.ui.main.misc.EScreenList;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

// A sandbox of its own (the extra instrumented package matches no class): the app's singletons
// live as long as the process, so every start needs a fresh one.
@RunWith(RobolectricTestRunner.class)
@Config(instrumentedPackages = "sandbox.start.dialer")
public class DialerJobTest {

    @After
    public void tearDown() {
        // Clears the licensing flag that the test sets, so a later test in the same process does
        // not start licensed.
        StoreLicensingStandIn.setLicensed(false);
    }

    @Test
    public void digitsTypedOnTheKeypadShowInTheFieldAndTheCallButtonPlacesTheCall() {
        // Accounts are enabled only in a licensed app.
        StoreLicensingStandIn.setLicensed(true);
        AppDevice.finishWizard();
        AppDevice device = new AppDevice();
        AbstractActivity main = (AbstractActivity) device.start();
        // The account is registered after start; its domain, example.com, becomes the host part of
        // the URI checked at the end.
        AppStartForJobTests.registeredSipAccount("alice", "example.com");
        AbstractScreen dialer = main.getNewScreenManager().getScreen(EScreenList.DIALER);
        View layout = dialer.getLayout();

        for (int id : new int[] {R.id.dialer_button_2, R.id.dialer_button_0, R.id.dialer_button_0, R.id.dialer_button_1}) {
            layout.findViewById(id).performClick();
        }
        // the field formats the number as it is typed
        String typed = ((EditText) layout.findViewById(R.id.dialer_edit)).getText().toString();
        // stripSeparators drops whatever separators the formatting inserted, so only the four
        // typed digits are compared.
        assertEquals("2001", PhoneNumberUtils.stripSeparators(typed));

        PhoneController phone = BriaGraph.INSTANCE.getPhoneCtrl();
        layout.findViewById(R.id.dialer_button_dial).performClick();
        device.runUntil(() -> phone.getCallCount() == 1, "the call to be placed");
        assertEquals("sip:2001@example.com", phone.getCallListCopy().get(0).getRemoteUri());
    }
}
