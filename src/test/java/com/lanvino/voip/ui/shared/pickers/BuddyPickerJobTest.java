package com.lanvino.voip.ui.shared.pickers;

import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.view.Menu;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.lanvino.common.AppDevice;
import com.lanvino.common.controller.license.aml.StoreLicensingStandIn;
import com.lanvino.common.controller.settings.ESetting;
import com.lanvino.common.controller.settings.core.Settings;
import com.lanvino.common.uiframework.screens.AbstractScreen;
import com.lanvino.common.uiframework.screens.ScreenManager;
import com.lanvino.voip.R;
import com.lanvino.voip.ui.main.MainActivity;
import com.lanvino.voip.ui.main.misc.EScreenList;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;


/**
 * With chat rooms off, the chat tab's new-conversation button opens the buddy picker for several
 * buddies: its menu offers Done, and Done with no buddy picked asks for one.
 */
@RunWith(RobolectricTestRunner.class)
@Config(instrumentedPackages = "jobs.buddypicker")
public class BuddyPickerJobTest {

    @After
    public void tearDown() {
        StoreLicensingStandIn.setLicensed(false);
    }

    @Test
    public void multiChoicePickerOffersDone() {
        StoreLicensingStandIn.setLicensed(true);
        AppDevice.finishWizard();
        // Without chat rooms a new conversation may take several buddies (with them, one).
        Settings.get(RuntimeEnvironment.getApplication()).set(ESetting.PersistentChatRoomsEnabled, false);
        AppDevice device = new AppDevice();
        MainActivity activity = (MainActivity) device.start();

        ScreenManager screens = activity.getNewScreenManager();
        activity.getCoordinator().flow().goTo(EScreenList.CONVERSATION_LIST);
        // A one-slot array, because the lambda cannot assign a local variable; it keeps the screen
        // found during the wait for use afterwards.
        AbstractScreen<?>[] list = new AbstractScreen<?>[1];
        // The wait ends only when the screen both exists and has reached RESUMED, so the button is
        // clicked on a screen that is already running.
        device.runUntil(() -> (list[0] = screens.getScreen(EScreenList.CONVERSATION_LIST)) != null
                && list[0].getState() == AbstractScreen.EScreenState.RESUMED, "the chat tab");
        list[0].getLayout().findViewById(R.id.conversation_list_new_fab).performClick();
        device.runUntil(() -> screens.getScreen(EScreenList.BUDDY_PICKER) != null, "the buddy picker");

        AbstractScreen<?> picker = screens.getScreen(EScreenList.BUDDY_PICKER);
        Menu menu = picker.getToolbar().getMenu();
        assertNotNull("no Done in the picker's menu", menu.findItem(R.id.picker_screen_menu_item_done));
        // performIdentifierAction returns true only when the menu found the item and handled it,
        // so a Done entry that does nothing also fails here.
        assertTrue(menu.performIdentifierAction(R.id.picker_screen_menu_item_done, 0));
        String pick = activity.getString(R.string.tPleaseSelectAContact);
        // The prompt can appear only after further passes of the loop, so it is awaited rather
        // than asserted at once; the search starts at the root view, so any view in the picker's
        // window counts.
        device.runUntil(() -> shows(picker.getLayout().getRootView(), pick), "the request to pick a buddy");
    }

    /**
     * Depth-first search for a TextView whose text has exactly these characters; contentEquals
     * compares the CharSequence itself, so styled text matches too. A tree with no such view gives
     * false.
     */
    private static boolean shows(View view, String text) {
        if (view instanceof TextView && text.contentEquals(((TextView) view).getText())) {
            return true;
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                if (shows(((ViewGroup) view).getChildAt(i), text)) {
                    return true;
                }
            }
        }
        return false;
    }
}
