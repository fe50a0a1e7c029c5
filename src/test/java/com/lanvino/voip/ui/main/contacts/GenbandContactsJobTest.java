/*
 * Turns on the Genband layout before the device starts and opens the contact list with no SIP
 * account set up. It checks that the presenter's tabs include a DIRECTORY tab and that this tab
 * starts hidden.
 */
package com.lanvino.voip.ui.main.contacts;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;

import com.lanvino.common.AppDevice;
import com.lanvino.common.controller.settings.ESetting;
import com.lanvino.common.controller.settings.core.Settings;
import com.lanvino.common.uiframework.activities.AbstractActivity;
import com.lanvino.common.uiframework.screens.ScreenManager;
import com.lanvino.common.uireusable.datatypes.ContactTabItem;
import com.lanvino.common.util.GlobalConstants.EContactsFilterType;
import com.lanvino.voip.ui.main.misc.EScreenList;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

/** With the Genband layout, the contact list opens before any SIP account is set up; its directory tab starts hidden. */
@RunWith(RobolectricTestRunner.class)
@Config(instrumentedPackages = "jobs.contacts.genband")
public class GenbandContactsJobTest {

    @Test
    public void contactListOpensWithoutSipAccount() {
        AppDevice.finishWizard();
        // Set before start, so the app starts with the Genband layout.
        Settings.get(RuntimeEnvironment.getApplication()).set(ESetting.FeatureGenband, true);
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(
                Manifest.permission.READ_CONTACTS, Manifest.permission.WRITE_CONTACTS);
        AppDevice device = new AppDevice();
        AbstractActivity main = (AbstractActivity) device.start();
        ScreenManager screens = main.getNewScreenManager();

        main.getCoordinator().flow().goTo(EScreenList.CONTACT_LIST);
        // The flow is asked for CONTACT_LIST, but the screen that opens is GENBAND_CONTACT_LIST,
        // so the wait looks for that one.
        device.runUntil(() -> screens.getScreen(EScreenList.GENBAND_CONTACT_LIST) != null, "goTo(CONTACT_LIST)");

        ContactListPresenter list = (ContactListPresenter) screens.getScreen(EScreenList.GENBAND_CONTACT_LIST).getPresenter();
        ContactTabItem directory = null;
        // If several tabs are tagged DIRECTORY, the last one wins; if none is, directory stays
        // null and assertNotNull fails.
        for (ContactTabItem tab : list.getAllTabs()) {
            if (tab.getTagName() == EContactsFilterType.DIRECTORY) {
                directory = tab;
            }
        }
        assertNotNull(directory);
        assertFalse(directory.getVisibility());
    }
}
