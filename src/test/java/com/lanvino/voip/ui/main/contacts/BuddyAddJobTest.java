/*
 * Drives the add-buddy path on a licensed app with a connected XMPP account. The path goes from
 * the contact list to its buddies tab, then the add menu item, then the filled and saved form, and
 * ends on the buddy's details screen. Every navigation step is followed by runUntil, which waits
 * until the next screen is registered in the ScreenManager, so the lookups after it never return
 * null. Licensing is switched on through a static setter, and tearDown switches it off again.
 */
package com.lanvino.voip.ui.main.contacts;

import static com.lanvino.common.controller.contacts.buddy.XmppBuddyJobTest.connectedXmppAccount;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.support.design.widget.TabLayout;
import android.view.Menu;
import android.widget.EditText;

import com.lanvino.common.AppDevice;
import com.lanvino.common.controller.license.aml.StoreLicensingStandIn;
import com.lanvino.common.uiframework.activities.AbstractActivity;
import com.lanvino.common.uiframework.screens.AbstractScreen;
import com.lanvino.common.uiframework.screens.ScreenManager;
import com.lanvino.common.util.GlobalConstants.EContactsFilterType;
import com.lanvino.voip.R;
import com.lanvino.voip.ui.main.misc.EScreenList;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

/** A buddy added through the menus of the contact list and the add-buddy form opens on its details screen. */
@RunWith(RobolectricTestRunner.class)
@Config(instrumentedPackages = "jobs.contacts.buddyadd")
public class BuddyAddJobTest {

    @After
    public void tearDown() {
        // This runs after the test even when an assertion fails, so the licensed state does not
        // carry into later tests.
        StoreLicensingStandIn.setLicensed(false);
    }

    @Test
    public void buddyAddedFromTheMenusOpensOnItsDetailsScreen() {
        StoreLicensingStandIn.setLicensed(true);
        AppDevice.finishWizard();
        // Contacts permissions are granted before the device starts, ahead of any screen that
        // reads contacts.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(
                Manifest.permission.READ_CONTACTS, Manifest.permission.WRITE_CONTACTS);
        AppDevice device = new AppDevice();
        AbstractActivity main = (AbstractActivity) device.start();
        ScreenManager screens = main.getNewScreenManager();
        // alice is on example.com, the same domain as the buddy added below.
        connectedXmppAccount("alice", "example.com");

        main.getCoordinator().flow().goTo(EScreenList.CONTACT_LIST);
        device.runUntil(() -> screens.getScreen(EScreenList.CONTACT_LIST) != null, "goTo(CONTACT_LIST)");
        AbstractScreen<?> list = screens.getScreen(EScreenList.CONTACT_LIST);
        TabLayout tabs = list.getLayout().findViewById(R.id.contact_list_screen_tabs);
        // Selects whichever tab is tagged BUDDIES. If no tab has that tag, nothing is selected and
        // the wait below never succeeds.
        for (int i = 0; i < tabs.getTabCount(); i++) {
            if (tabs.getTabAt(i).getTag() == EContactsFilterType.BUDDIES) {
                tabs.getTabAt(i).select();
            }
        }
        // The tab selection reaches the presenter later, so the test waits for the presenter's
        // active tab instead of reading the TabLayout.
        device.runUntil(() -> ((ContactListPresenter) list.getPresenter()).getActiveTab().getTagName() == EContactsFilterType.BUDDIES, "the buddies tab");
        // performIdentifierAction returns true only when the menu item was found and its action
        // ran.
        assertTrue(list.getToolbar().getMenu().performIdentifierAction(R.id.contact_list_menu_add, 0));
        device.runUntil(() -> screens.getScreen(EScreenList.XMPP_BUDDY_ADD) != null, "the add-buddy form");

        AbstractScreen<?> add = screens.getScreen(EScreenList.XMPP_BUDDY_ADD);
        ((EditText) add.getLayout().findViewById(R.id.add_xmpp_buddy_im_address)).setText("bob@example.com");
        ((EditText) add.getLayout().findViewById(R.id.add_xmpp_buddy_display_name)).setText("Bob");
        // Saving from the form's toolbar is what opens the details screen waited for next.
        assertTrue(add.getToolbar().getMenu().performIdentifierAction(R.id.mi_edit_save, 0));
        device.runUntil(() -> screens.getScreen(EScreenList.BUDDY_DISPLAY) != null, "the buddy's details");

        AbstractScreen<?> display = screens.getScreen(EScreenList.BUDDY_DISPLAY);
        assertTrue(display.getLayout().isShown());
        Menu menu = display.getToolbar().getMenu();
        assertNotNull(menu.findItem(R.id.miBuddyDetailsDelete));
        // The display name typed into the form shows up unchanged on the details screen.
        assertEquals("Bob", ((EditText) display.getLayout().findViewById(R.id.view_vcard_etDisplayName)).getText().toString());
    }
}
