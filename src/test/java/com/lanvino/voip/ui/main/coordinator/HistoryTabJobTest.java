/*
 * Starts the app with an empty call log, finds the tab whose name matches the HISTORY screen set,
 * and passes its index to the coordinator's onTabClicked. It then waits until CALL_LOG_LIST is
 * among the visible screens and checks that the screen is shown, that its toolbar has the
 * delete-all item, and that its empty view reads "No calls".
 */
package com.lanvino.voip.ui.main.coordinator;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.widget.TextView;

import com.lanvino.common.AppDevice;
import com.lanvino.common.customelements.internal.views.tabs.SimpleTab;
import com.lanvino.common.ui.util.EScreenSet;
import com.lanvino.common.uiframework.screens.ScreenManager;
import com.lanvino.voip.R;
import com.lanvino.voip.ui.main.MainActivity;
import com.lanvino.voip.ui.main.misc.EScreenList;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import java.util.List;

// A sandbox of its own (the extra instrumented package matches no class): the app's singletons
// live as long as the process, so every start needs a fresh one.
@RunWith(RobolectricTestRunner.class)
@Config(instrumentedPackages = "sandbox.start.historytab")
public class HistoryTabJobTest {

    @Test
    public void clickingTheHistoryTabShowsTheCallLog() {
        AppDevice.finishWizard();
        AppDevice device = new AppDevice();
        MainActivity activity = (MainActivity) device.start();
        PhoneCoordinatorScreen main = (PhoneCoordinatorScreen) activity.getCoordinator();
        ScreenManager screens = activity.getNewScreenManager();
        // The call log is not visible before the click, so its visibility afterwards is caused by
        // the tab click.
        assertFalse(main.getVisibleScreens().contains(EScreenList.CALL_LOG_LIST));

        List<SimpleTab> tabs = main.getTabsLayout().getTabs();
        // history stays -1 if no tab has the HISTORY name; if several do, the last index wins.
        int history = -1;
        for (int i = 0; i < tabs.size(); i++) {
            if (EScreenSet.HISTORY.getName().equals(tabs.get(i).name)) {
                history = i;
            }
        }
        // This calls the coordinator's handler directly rather than clicking the tab's view.
        main.onTabClicked(main.getTabsLayout(), history);
        device.runUntil(() -> main.getVisibleScreens().contains(EScreenList.CALL_LOG_LIST), "the history tab");

        assertTrue(screens.getScreen(EScreenList.CALL_LOG_LIST).getLayout().isShown());
        // Its toolbar offers the call log's own menu.
        assertNotNull(screens.getScreen(EScreenList.CALL_LOG_LIST).getToolbar().getMenu().findItem(R.id.mi_calllog_delete_all));
        // With no calls yet, the list's empty view says so.
        TextView empty = screens.getScreen(EScreenList.CALL_LOG_LIST).getLayout().findViewById(R.id.calllog_list_screen_empty_view);
        // The empty view is shown because no call log entries were stored.
        assertTrue(empty.isShown());
        assertEquals("No calls", empty.getText().toString());
    }
}
