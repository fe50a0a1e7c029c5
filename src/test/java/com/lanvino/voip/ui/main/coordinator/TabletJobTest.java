/*
 * Starts the app in a landscape tablet configuration and drives the main activity's tablet
 * coordinator through two flows. First it waits for the contact list in the master pane and opens
 * voice mail from the secondary toolbar menu. Then it switches to the chat tab and checks that the
 * conversation list's "new" item still opens the buddy picker after the app is left and resumed
 * right after a tap. Every step waits on the coordinator's visible screens or on the screen
 * manager before the next action, so the steps must run in this order.
 */
package com.lanvino.voip.ui.main.coordinator;

import static org.junit.Assert.assertTrue;

import android.support.v7.widget.ActionMenuView;
import android.view.Menu;

import com.lanvino.common.AppDevice;
import com.lanvino.common.customelements.internal.views.tabs.TabsLayout;
import com.lanvino.common.uiframework.screens.ScreenManager;
import com.lanvino.voip.R;
import com.lanvino.voip.ui.main.MainActivity;
import com.lanvino.voip.ui.main.misc.EScreenList;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowDialog;

// A sandbox of its own (the extra instrumented package matches no class): the app's singletons
// live as long as the process, so every start needs a fresh one.
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "sw720dp-w1280dp-h800dp-land", instrumentedPackages = "sandbox.start.tablet")
public class TabletJobTest {

    @Test
    public void onATabletTheMainActivityOpensAndItsMenuOpensTheVoiceMail() {
        // The wizard is finished before the device is built and started; the casts that follow
        // expect start to return a MainActivity whose coordinator is the tablet one.
        AppDevice.finishWizard();
        AppDevice device = new AppDevice();
        MainActivity activity = (MainActivity) device.start();
        TabletCoordinatorScreen main = (TabletCoordinatorScreen) activity.getCoordinator();
        // The contact list must be among the visible screens before any menu is touched, which
        // confirms that the tablet layout is up.
        device.runUntil(() -> main.getVisibleScreens().contains(EScreenList.CONTACT_LIST), "the contact list in the master pane");

        ActionMenuView secondary = activity.findViewById(R.id.coordinator_toolbar_secondary_action_menu);
        // The click goes through the item's action view, so the view's own click listener is what
        // opens voice mail.
        secondary.getMenu().findItem(R.id.secondary_tablet_menu_voice_mail).getActionView().performClick();
        device.runUntil(() -> main.getVisibleScreens().contains(EScreenList.VOICE_MAIL), "the voice mail screen");
        // Being listed as visible is not enough here: isShown also requires every ancestor of the
        // voice mail layout to be visible.
        assertTrue(activity.getNewScreenManager().getScreen(EScreenList.VOICE_MAIL).getLayout().isShown());

        // The chat list's toolbar "new" item still opens the buddy picker after the user left the app
        // (home) right after tapping it and came back: the pause drops the timer that re-enables the item.
        ScreenManager screens = activity.getNewScreenManager();
        TabsLayout tabs = main.getTabsLayout();
        // The tab's view is looked up by the chat tab's index in the tabs layout and clicked as a
        // user would tap it.
        tabs.getChildAt(tabs.indexOf(AbstractMainCoordinatorScreen.EScreenTab.CHAT)).performClick();
        device.runUntil(() -> main.getVisibleScreens().contains(EScreenList.CONVERSATION_LIST), "the chat tab");
        Menu listMenu = screens.getScreen(EScreenList.CONVERSATION_LIST).getToolbar().getMenu();
        // First tap on "new"; leaving and returning follows at once, before the item's re-enable
        // timer can fire.
        listMenu.performIdentifierAction(R.id.conversation_list_new, 0);
        device.leaveAndComeBack();
        device.runUntil(() -> screens.getScreen(EScreenList.BUDDY_PICKER) != null, "the buddy picker");
        // Back on the latest dialog closes the picker, so the second tap is checked on its own.
        ShadowDialog.getLatestDialog().onBackPressed();
        device.runUntil(() -> screens.getScreen(EScreenList.BUDDY_PICKER) == null, "the buddy picker to close");
        // This tap opens the picker again only if the item was re-enabled after the resume.
        listMenu.performIdentifierAction(R.id.conversation_list_new, 0);
        device.runUntil(() -> screens.getScreen(EScreenList.BUDDY_PICKER) != null, "the buddy picker, again");
    }
}
