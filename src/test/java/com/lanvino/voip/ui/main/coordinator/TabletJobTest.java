package com.lanvino.voip.ui.main.coordinator;

import static org.junit.Assert.assertTrue;

import android.support.v7.widget.ActionMenuView;

import com.lanvino.common.AppDevice;
import com.lanvino.voip.R;
import com.lanvino.voip.ui.main.MainActivity;
import com.lanvino.voip.ui.main.misc.EScreenList;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

// A sandbox of its own (the extra instrumented package matches no class): the app's singletons
// live as long as the process, so every start needs a fresh one.
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "sw720dp-w1280dp-h800dp-land", instrumentedPackages = "sandbox.start.tablet")
public class TabletJobTest {

    @Test
    public void onATabletTheMainActivityOpensAndItsMenuOpensTheVoiceMail() {
        AppDevice.finishWizard();
        AppDevice device = new AppDevice();
        MainActivity activity = (MainActivity) device.start();
        TabletCoordinatorScreen main = (TabletCoordinatorScreen) activity.getCoordinator();
        device.runUntil(() -> main.getVisibleScreens().contains(EScreenList.CONTACT_LIST), "the contact list in the master pane");

        ActionMenuView secondary = activity.findViewById(R.id.coordinator_toolbar_secondary_action_menu);
        secondary.getMenu().findItem(R.id.secondary_tablet_menu_voice_mail).getActionView().performClick();
        device.runUntil(() -> main.getVisibleScreens().contains(EScreenList.VOICE_MAIL), "the voice mail screen");
        assertTrue(activity.getNewScreenManager().getScreen(EScreenList.VOICE_MAIL).getLayout().isShown());
    }
}
