/*
 * Boots the app on a simulated device with the wizard marked finished, then moves between screens
 * with the main activity's coordinator. goTo opens the about screen, the test checks its bindings
 * through its layout, and goUp goes back to settings. Each move is asynchronous, so runUntil waits
 * for the ScreenManager to hold the expected screen.
 */
package com.lanvino.common.uiframework.screens;

import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.support.v7.widget.RecyclerView;

import com.lanvino.common.AppDevice;
import com.lanvino.common.uiframework.activities.AbstractActivity;
import com.lanvino.voip.R;
import com.lanvino.voip.ui.main.misc.EScreenList;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

// A sandbox of its own (the extra instrumented package matches no class): the app's singletons
// live as long as the process, so every start needs a fresh one.
@RunWith(RobolectricTestRunner.class)
@Config(instrumentedPackages = "sandbox.start.screens")
public class ScreenManagerTest {

    @Test
    public void goToShowsAScreenWithItsViewsBoundAndGoUpReturnsToItsParent() {
        // Done before start(), so the start already sees the wizard as finished.
        AppDevice.finishWizard();
        AppDevice device = new AppDevice();
        AbstractActivity main = (AbstractActivity) device.start();
        ScreenManager screens = main.getNewScreenManager();
        ICoordinator coordinator = main.getCoordinator();

        coordinator.flow().goTo(EScreenList.ABOUT_SCREEN);
        // goTo returns before the screen exists; runUntil keeps the device running until the
        // ScreenManager has it.
        device.runUntil(() -> screens.getScreen(EScreenList.ABOUT_SCREEN) != null, "goTo(ABOUT_SCREEN)");

        // @Layout gave the screen its layout; onCreate set up the recycler through its @InjectView
        // field; the @Clickable logo passes its clicks to the screen
        AbstractScreen about = screens.getScreen(EScreenList.ABOUT_SCREEN);
        RecyclerView recycler = about.getLayout().findViewById(R.id.about_screen_recycler);
        assertNotNull(recycler.getLayoutManager());
        assertTrue(about.getLayout().findViewById(R.id.about_screen_company_logo).hasOnClickListeners());
        assertTrue(coordinator.getVisibleScreens().contains(EScreenList.ABOUT_SCREEN));

        // goUp returns true when there is a parent to go to; here the about screen's parent is
        // settings.
        assertTrue(coordinator.flow().goUp());
        device.runUntil(() -> screens.getScreen(EScreenList.SETTINGS) != null, "goUp()");

        // Leaving the about screen removes it from the ScreenManager, not just from view.
        assertNull(screens.getScreen(EScreenList.ABOUT_SCREEN));
        assertTrue(coordinator.getVisibleScreens().contains(EScreenList.SETTINGS));
    }
}
