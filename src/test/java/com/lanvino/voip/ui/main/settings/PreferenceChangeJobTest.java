/*
 * Checks that a settings switch writes its setting as soon as it is clicked, and that a newly
 * opened preferences screen shows the new value. The test opens PREFERENCES, picks the
 * UsePhoneticSorting switch through openPreferences, clicks it and reads the stored boolean back
 * from Settings. It then leaves the screen, waits for it to close, opens it again and compares the
 * new switch's checked state.
 */
package com.lanvino.voip.ui.main.settings;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;

import android.support.v7.preference.TwoStatePreference;

import com.lanvino.common.AppDevice;
import com.lanvino.common.controller.settings.ESetting;
import com.lanvino.common.controller.settings.core.Settings;
import com.lanvino.common.uiframework.activities.AbstractActivity;
import com.lanvino.common.uiframework.screens.ScreenManager;
import com.lanvino.voip.ui.main.misc.EScreenList;
import com.lanvino.voip.ui.main.settings.core.CpcPreferenceFragment.PrefInfo;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

// A sandbox of its own (the extra instrumented package matches no class): the app's singletons
// live as long as the process, so every start needs a fresh one.
@RunWith(RobolectricTestRunner.class)
@Config(instrumentedPackages = "sandbox.start.preferences")
public class PreferenceChangeJobTest {

    @Test
    public void aSwitchClickedWritesItsSettingAndTheNextScreenShowsIt() {
        AppDevice.finishWizard();
        AppDevice device = new AppDevice();
        AbstractActivity main = (AbstractActivity) device.start();
        ScreenManager screens = main.getNewScreenManager();

        PrefInfo shown = openPreferences(device, main, screens, "UsePhoneticSorting");
        // The cast holds because openPreferences only returns entries whose setting is an
        // ESetting.
        ESetting setting = (ESetting) shown.guiElement.getSetting();
        Settings settings = Settings.get(RuntimeEnvironment.getApplication());
        boolean before = ((TwoStatePreference) shown.preference).isChecked();

        shown.preference.performClick();
        // No wait comes between the click and the read, so the value must already be in Settings
        // when performClick returns.
        assertEquals(setting.name(), !before, settings.getBool(setting));

        main.getCoordinator().flow().goUp();
        // Waiting for the screen to be gone makes the second openPreferences find a new screen,
        // not the old one still registered.
        device.runUntil(() -> screens.getScreen(EScreenList.PREFERENCES) == null, "goUp()");
        // The name comes from the entry found the first time, so it equals the name asked for
        // then.
        PrefInfo again = openPreferences(device, main, screens, shown.guiElement.getName());
        assertEquals(setting.name(), !before, ((TwoStatePreference) again.preference).isChecked());
    }

    /** Opens the preferences screen and gives the named switch of its first page. */
    private static PrefInfo openPreferences(AppDevice device, AbstractActivity main, ScreenManager screens, String name) {
        main.getCoordinator().flow().goTo(EScreenList.PREFERENCES);
        device.runUntil(() -> screens.getScreen(EScreenList.PREFERENCES) != null, "goTo(PREFERENCES)");
        AbstractPreferenceScreen<?> screen = (AbstractPreferenceScreen<?>) screens.getScreen(EScreenList.PREFERENCES);
        // Only the entries of the page currently shown are searched.
        for (PrefInfo info : screen.getPagePreferences()) {
            // All conditions must hold: a two-state switch, tied to an ESetting, visible and
            // enabled, with the asked name; the first such entry is returned.
            if (info.preference instanceof TwoStatePreference && info.guiElement != null
                    && info.guiElement.getSetting() instanceof ESetting && info.preference.isVisible()
                    && info.preference.isEnabled() && name.equals(info.guiElement.getName())) {
                return info;
            }
        }
        // assertNotNull on null always fails with this message, so the return below is never
        // reached.
        assertNotNull("a switch on the preferences screen", null);
        return null;
    }
}
