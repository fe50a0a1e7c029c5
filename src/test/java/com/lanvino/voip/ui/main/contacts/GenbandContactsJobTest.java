package com.lanvino.voip.ui.main.contacts;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.lanvino.common.AppDevice;
import com.lanvino.common.AppStartForJobTests;
import com.lanvino.common.controller.accounts.core.Account;
import com.lanvino.common.controller.accounts.core.AccountData;
import com.lanvino.common.controller.license.aml.StoreLicensingStandIn;
import com.lanvino.common.controller.phone.PhoneController;
import com.lanvino.common.controller.settings.EAccountSetting;
import com.lanvino.common.controller.settings.ESetting;
import com.lanvino.common.controller.settings.core.Settings;
import com.lanvino.common.modules.BriaGraph;
import com.lanvino.common.uiframework.activities.AbstractActivity;
import com.lanvino.common.uiframework.screens.ScreenManager;
import com.lanvino.common.uireusable.datatypes.ContactTabItem;
import com.lanvino.common.util.GlobalConstants.EContactsFilterType;
import com.lanvino.voip.R;
import com.lanvino.voip.ui.main.misc.EScreenList;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

/** With the Genband layout, the contact list opens before any SIP account is set up; its directory tab starts hidden. */
@RunWith(RobolectricTestRunner.class)
@Config(instrumentedPackages = "jobs.contacts.genband")
public class GenbandContactsJobTest {

    @After
    public void tearDown() {
        // Runs after every test, passed or failed, so each test starts unlicensed unless it sets
        // the flag itself.
        StoreLicensingStandIn.setLicensed(false);
    }

    @Test
    public void contactListOpensWithoutSipAccount() {
        // Wizard completion, the Genband feature flag and the contact permissions are all put in
        // place before device.start() below.
        AppDevice.finishWizard();
        Settings.get(RuntimeEnvironment.getApplication()).set(ESetting.FeatureGenband, true);
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(
                Manifest.permission.READ_CONTACTS, Manifest.permission.WRITE_CONTACTS);
        AppDevice device = new AppDevice();
        AbstractActivity main = (AbstractActivity) device.start();
        ScreenManager screens = main.getNewScreenManager();

        // The coordinator is sent to CONTACT_LIST, but with Genband on the screen that appears is
        // GENBAND_CONTACT_LIST, so that is the id the wait polls for.
        main.getCoordinator().flow().goTo(EScreenList.CONTACT_LIST);
        device.runUntil(() -> screens.getScreen(EScreenList.GENBAND_CONTACT_LIST) != null, "goTo(CONTACT_LIST)");

        // The screen's presenter is cast to ContactListPresenter to reach its tabs.
        ContactListPresenter list = (ContactListPresenter) screens.getScreen(EScreenList.GENBAND_CONTACT_LIST).getPresenter();
        ContactTabItem directory = null;
        // Keeps the last tab tagged DIRECTORY; if none matches, directory stays null and
        // assertNotNull fails rather than a later null dereference.
        for (ContactTabItem tab : list.getAllTabs()) {
            if (tab.getTagName() == EContactsFilterType.DIRECTORY) {
                directory = tab;
            }
        }
        assertNotNull(directory);
        // False from getVisibility means the tab is hidden.
        assertFalse(directory.getVisibility());
    }

    // A sandbox of its own (a package that the class's one is not a prefix of, or Robolectric merges them).
    @Test
    @Config(instrumentedPackages = "jobs.genband.callmode")
    public void aModePickedInTheCallModeDialogPlacesTheCall() {
        // With the calling mode "ask", the dialer's call opens the call-mode dialog, and picking "Use VoIP" places the call.
        StoreLicensingStandIn.setLicensed(true);
        // As in the first test, setup happens before the device starts; the account is added after
        // the start.
        AppDevice.finishWizard();
        Settings.get(RuntimeEnvironment.getApplication()).set(ESetting.FeatureGenband, true);
        AppDevice device = new AppDevice();
        AbstractActivity main = (AbstractActivity) device.start();
        Account alice = AppStartForJobTests.registeredSipAccount("alice", "example.com");
        // The three account settings are staged in one transaction and applied together by
        // updateAccount; the two calling-mode values are both 200.
        AccountData.Transaction transaction = alice.getData().getTransaction();
        transaction.set(EAccountSetting.GenbandMobileDataCallingMode, 200);
        transaction.set(EAccountSetting.GenbandAccWifiCallingMode, 200);
        transaction.set(EAccountSetting.GenbandAccEnableCMVoIP, true);
        BriaGraph.INSTANCE.getAccounts().updateAccount(alice, transaction);
        ScreenManager screens = main.getNewScreenManager();

        View dialer = screens.getScreen(EScreenList.GENBAND_DIALER).getLayout();
        // Taps 2, 0, 0, 1, giving the number 2001 that appears in the URI checked at the end.
        for (int id : new int[] {R.id.dialer_button_2, R.id.dialer_button_0, R.id.dialer_button_0, R.id.dialer_button_1}) {
            dialer.findViewById(id).performClick();
        }
        dialer.findViewById(R.id.dialer_button_dial).performClick();
        // The dial tap opens the call-mode screen instead of a call, so the test waits for that
        // screen.
        device.runUntil(() -> screens.getScreen(EScreenList.GENBAND_CALL_MODE_SCREEN) != null, "the call-mode dialog");
        RecyclerView modes = screens.getScreen(EScreenList.GENBAND_CALL_MODE_SCREEN).getLayout().findViewById(R.id.call_mode_action_list);
        // Exactly one mode row is expected, and row 0 must read "Use VoIP".
        device.runUntil(() -> modes.getChildCount() == 1, "the call modes");
        assertEquals("Use VoIP", ((TextView) modes.getChildAt(0).findViewById(R.id.iconized_list_text)).getText().toString());

        // A tap lands on the row's content, the first child of the recycler's item container.
        ViewGroup container = modes.findViewHolderForAdapterPosition(0).itemView.findViewById(R.id.recycler_item_container);
        // The phone controller is fetched before the tap so that its call count can be polled
        // after it.
        PhoneController phone = BriaGraph.INSTANCE.getPhoneCtrl();
        container.getChildAt(0).performClick();
        // Waits for exactly one call; the remote URI combines the typed digits with the account's
        // domain, example.com.
        device.runUntil(() -> phone.getCallCount() == 1, "the call to be placed");
        assertEquals("sip:2001@example.com", phone.getCallListCopy().get(0).getRemoteUri());
    }
}
