/*
 * Drives one full call in a licensed app and then checks the call statistics screen for it. A call
 * is placed from a registered SIP account, waited for until it is confirmed and its statistics
 * text is non-empty, and hung up through the call screen's button. The test then goes from
 * MainActivity to the advanced settings and their call statistics entry. The rows of the
 * statistics list are read through its adapter and checked for a section header, indented value
 * rows and the absence of the text null.
 */
package com.lanvino.voip.ui.main.settings;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.widget.ListAdapter;
import android.widget.ListView;

import com.lanvino.common.AppDevice;
import com.lanvino.common.AppStartForJobTests;
import com.lanvino.common.controller.accounts.core.Account;
import com.lanvino.common.controller.license.aml.StoreLicensingStandIn;
import com.lanvino.common.controller.phone.PhoneController;
import com.lanvino.common.controller.settings.gui.EGuiElement;
import com.lanvino.common.modules.BriaGraph;
import com.lanvino.common.observers.ICallStateObserver.ECallStates;
import com.lanvino.common.sdkwrapper.CallData;
import com.lanvino.common.uiframework.activities.AbstractActivity;
import com.lanvino.common.uiframework.screens.ScreenManager;
import com.lanvino.voip.R;
import com.lanvino.voip.ui.call.helpers.ECallScreenList;
import com.lanvino.voip.ui.main.MainActivity;
import com.lanvino.voip.ui.main.misc.EScreenList;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import java.util.ArrayList;
import java.util.List;

// A sandbox of its own (the extra instrumented package matches no class): the app's singletons
// live as long as the process, so every start needs a fresh one.
@RunWith(RobolectricTestRunner.class)
@Config(instrumentedPackages = "sandbox.start.callstats")
public class CallStatsJobTest {

    @After
    public void tearDown() {
        // Puts the licensed flag back to false after every test, whether it passed or failed.
        StoreLicensingStandIn.setLicensed(false);
    }

    @Test
    public void statisticsOfTheLastCallShowTheirSectionHeadersAndValues() {
        StoreLicensingStandIn.setLicensed(true);
        AppDevice.finishWizard();
        AppDevice device = new AppDevice();
        device.start();
        Account alice = AppStartForJobTests.registeredSipAccount("alice", "example.com");
        PhoneController phone = BriaGraph.INSTANCE.getPhoneCtrl();
        // call reports by its boolean whether the call was placed, so a refusal fails here rather
        // than in the wait below.
        assertTrue(phone.call("2001", alice.getNickname(), "", CallData.ECallType.Generic));
        device.runUntil(() -> phone.getCallCount() == 1
                && phone.getCallListCopy().get(0).getCallState() == ECallStates.STATE_CONFIRMED, "the call to connect");
        // The id is read only once the confirmed call exists, and is then used for the statistics
        // lookup.
        int call = phone.getCallListCopy().get(0).getCallId();
        // Hanging up only after statistics text exists gives the finished call statistics to show
        // later.
        device.runUntil(() -> !phone.getCallStatisticsText(call).isEmpty(), "the call's statistics");
        ((AbstractActivity) device.current()).getNewScreenManager().getScreen(ECallScreenList.CALL)
                .getLayout().findViewById(R.id.call_screen_hangup).performClick();
        // The cast to MainActivity below needs that activity to be current, not only the call to
        // be gone, so both are waited for.
        device.runUntil(() -> phone.getCallCount() == 0 && device.current() instanceof MainActivity, "the call to end");

        // Advanced settings, "Call statistics", as the settings tab opens them.
        MainActivity main = (MainActivity) device.current();
        ScreenManager screens = main.getNewScreenManager();
        main.getCoordinator().flow().goTo(EScreenList.ADVANCED);
        device.runUntil(() -> screens.getScreen(EScreenList.ADVANCED) != null, "the advanced settings");
        // click expects the ADVANCED screen to be shown, which is why the wait above comes first.
        SettingsScreensOpenJobTest.click(screens, EGuiElement.CallStatistics);
        device.runUntil(() -> screens.getScreen(EScreenList.CALL_STATS) != null, "the call statistics");
        ListView list = screens.getScreen(EScreenList.CALL_STATS).getLayout().findViewById(R.id.call_stats_list);
        // Rows may come later than the screen itself, so the count is waited for before the
        // adapter is read.
        device.runUntil(() -> list.getAdapter().getCount() > 0, "the statistics rows");

        List<String> rows = new ArrayList<>();
        ListAdapter adapter = list.getAdapter();
        for (int i = 0; i < adapter.getCount(); i++) {
            // Each row is compared by its toString(), so headers and values must match exactly,
            // including the two leading spaces of value rows.
            rows.add(adapter.getItem(i).toString());
        }
        assertTrue(rows.toString(), rows.contains("AUDIO"));
        assertTrue(rows.toString(), rows.contains("  Data received"));
        assertTrue(rows.toString(), rows.contains("  Encryption: No"));
        // rows.toString() serves both as the failure message, so a failure prints every row, and
        // as the text searched, so a null inside any row is caught.
        assertFalse(rows.toString(), rows.toString().contains("null"));
    }
}
