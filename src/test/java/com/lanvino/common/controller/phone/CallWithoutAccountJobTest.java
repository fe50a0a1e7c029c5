/*
 * Starts the full app with no account set up and dials through the phone controller taken from the
 * shared object graph.
 */
package com.lanvino.common.controller.phone;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;

import android.app.Application;

import com.lanvino.common.AppStartForJobTests;
import com.lanvino.common.R;
import com.lanvino.common.modules.BriaGraph;
import com.lanvino.common.sdkwrapper.CallData;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

/** A number dialled with no account to call on is refused with the phone controller's own message. */
@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class, instrumentedPackages = "jobs.callwithoutaccount")
public class CallWithoutAccountJobTest {

    @Test
    public void numberIsRefusedWithoutAnAccount() {
        Application app = AppStartForJobTests.start();
        PhoneController phone = BriaGraph.INSTANCE.getPhoneCtrl();

        // The call returns false at once; with the account nickname null and no account set up,
        // there is no account to pick.
        assertFalse(phone.call("2001", null, null, CallData.ECallType.Generic));

        // The refusal is kept as the controller's last error, whose description is the localized
        // no-active-account string.
        assertEquals(app.getString(R.string.tThereIsNoActiveAccount), phone.getLastError().getDescription());
        // No call object is left behind after the refusal.
        assertEquals(0, phone.getCallCount());
    }
}
