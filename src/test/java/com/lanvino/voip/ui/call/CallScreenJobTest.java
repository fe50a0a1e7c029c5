/*
 * Places one outgoing call in a licensed app and follows it through the call screen: the remote
 * address it shows, the items of the more menu, the do-not-disturb prompt and hang-up. Each step
 * acts on the UI or sends a broadcast, then waits with runUntil, which takes a condition and a
 * description used when it fails. The last check reads the call log, so the call must have ended
 * and been written there.
 */
package com.lanvino.voip.ui.call;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.NotificationManager;
import android.content.Intent;
import android.view.MenuItem;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.TextView;

import com.lanvino.common.AppDevice;
import com.lanvino.common.AppStartForJobTests;
import com.lanvino.common.controller.accounts.core.Account;
import com.lanvino.common.controller.license.aml.StoreLicensingStandIn;
import com.lanvino.common.controller.phone.PhoneController;
import com.lanvino.common.modules.BriaGraph;
import com.lanvino.common.observers.ICallStateObserver.ECallStates;
import com.lanvino.common.sdkwrapper.CallData;
import com.lanvino.common.uiframework.activities.AbstractActivity;
import com.lanvino.common.uiframework.screens.AbstractScreen;
import com.lanvino.voip.R;
import com.lanvino.voip.ui.call.helpers.ECallScreenList;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

import java.util.ArrayList;
import java.util.List;

// A sandbox of its own (the extra instrumented package matches no class): the app's singletons
// live as long as the process, so every start needs a fresh one.
@RunWith(RobolectricTestRunner.class)
@Config(instrumentedPackages = "sandbox.start.callscreen")
public class CallScreenJobTest {

    @After
    public void tearDown() {
        // Clears the static licensed flag that the test sets.
        StoreLicensingStandIn.setLicensed(false);
    }

    @Test
    public void placedCallOpensTheCallScreenWithItsMenuAndPromptsWhoseHangupEndsTheCallIntoTheLog() {
        // Accounts are enabled only in a licensed app.
        StoreLicensingStandIn.setLicensed(true);
        AppDevice.finishWizard();
        AppDevice device = new AppDevice();
        device.start();
        Account alice = AppStartForJobTests.registeredSipAccount("alice", "example.com");
        PhoneController phone = BriaGraph.INSTANCE.getPhoneCtrl();

        assertTrue(phone.call("2001", alice.getNickname(), "", CallData.ECallType.Generic));
        device.runUntil(() -> device.current() instanceof CallActivity, "the call screen to open");
        AbstractScreen call = ((AbstractActivity) device.current()).getNewScreenManager().getScreen(ECallScreenList.CALL);
        // The screen opens before the call connects, so the connection is awaited separately, on
        // the only call in the list.
        device.runUntil(() -> phone.getCallListCopy().get(0).getCallState() == ECallStates.STATE_CONFIRMED, "the call to connect");
        // the remote party's address, with its domain as the ShowUriDomain setting has it by default
        assertEquals("2001@example.com", ((TextView) call.getLayout().findViewById(R.id.call_screen_display_name)).getText().toString());

        // The "more" menu offers transfer and the call's statistics out of the box.
        call.getLayout().findViewById(R.id.menu_button).performClick();
        // The menu is a popup window whose content is a ListView; each adapter item is a MenuItem,
        // and its id is collected.
        ListAdapter more = ((ListView) shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow().getContentView()).getAdapter();
        List<Integer> items = new ArrayList<>();
        for (int i = 0; i < more.getCount(); i++) {
            items.add(((MenuItem) more.getItem(i)).getItemId());
        }
        // The id list is the failure message, so a failed check shows what the menu did hold.
        assertTrue(items.toString(), items.contains(R.id.call_option_transfer_blind) && items.contains(R.id.call_option_call_stats));

        // Do not disturb turned on during the call, with no access to change it, asks for that access.
        RuntimeEnvironment.getApplication().sendBroadcast(new Intent(NotificationManager.ACTION_INTERRUPTION_FILTER_CHANGED));
        // The prompt is the DND screen of the current activity, and it counts once it exists and
        // its layout is shown.
        device.runUntil(() -> {
            AbstractScreen dnd = ((AbstractActivity) device.current()).getNewScreenManager().getScreen(ECallScreenList.DND);
            return dnd != null && dnd.getLayout().isShown();
        }, "the do-not-disturb prompt");

        call.getLayout().findViewById(R.id.call_screen_hangup).performClick();
        // Both conditions are awaited together: the call count reaching zero, and exactly one log
        // entry, read as the first value that getAll() emits.
        device.runUntil(() -> phone.getCallCount() == 0
                && BriaGraph.INSTANCE.getCallLogApi().getAll().blockingFirst().size() == 1, "the call to end into the log");
        // The log keeps the dialled number without the domain shown on screen.
        assertEquals("2001", BriaGraph.INSTANCE.getCallLogApi().getAll().blockingFirst().get(0).getNumber());
    }
}
