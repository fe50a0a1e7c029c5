/*
 * Checks that once the wizard has been marked finished, a fresh app start lands on MainActivity,
 * shows the dialer, contacts, history and settings tabs in that order, and has the dialer screen
 * visible.
 */
package com.lanvino.voip.ui.shared;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Activity;

import com.lanvino.common.AppDevice;
import com.lanvino.common.customelements.internal.views.tabs.SimpleTab;
import com.lanvino.common.ui.util.EScreenSet;
import com.lanvino.voip.ui.main.MainActivity;
import com.lanvino.voip.ui.main.coordinator.PhoneCoordinatorScreen;
import com.lanvino.voip.ui.main.misc.EScreenList;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import java.util.ArrayList;
import java.util.List;

// A sandbox of its own (the extra instrumented package matches no class): the app's singletons
// live as long as the process, so every start needs a fresh one.
@RunWith(RobolectricTestRunner.class)
@Config(instrumentedPackages = "sandbox.start.afterwizard")
public class StartAfterWizardTest {

    @Test
    public void withTheWizardDoneItStartsOnTheMainTabs() {
        // Marked before start, because a start with the wizard not done opens WizardActivity
        // instead, as StartFromCleanInstallTest shows.
        AppDevice.finishWizard();

        Activity activity = new AppDevice().start();

        assertTrue("ended on " + activity, activity instanceof MainActivity);
        // The cast fails with ClassCastException, not an assertion message, if the activity holds
        // another kind of coordinator.
        PhoneCoordinatorScreen main = (PhoneCoordinatorScreen) ((MainActivity) activity).getCoordinator();
        List<String> tabs = new ArrayList<>();
        for (SimpleTab tab : main.getTabsLayout().getTabs()) {
            tabs.add(tab.name);
        }
        // the chat tab shows only when an account can chat
        tabs.remove(EScreenSet.CHAT.getName());
        // The lists are compared exactly, so the order counts and any extra tab fails; removing
        // CHAT first keeps the check valid whether or not that tab is shown.
        assertEquals(List.of(EScreenSet.DIALER.getName(), EScreenSet.CONTACTS.getName(), EScreenSet.HISTORY.getName(),
                EScreenSet.SETTINGS.getName()), tabs);
        assertTrue(main.getVisibleScreens().contains(EScreenList.DIALER));
    }
}
