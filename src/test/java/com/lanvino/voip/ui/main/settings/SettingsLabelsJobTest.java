/*
 * Checks the button labels of two settings dialogs and the message shown for an empty call
 * forwarding number, all in one licensed app start. Setup turns on PushAccountsManagedByClient and
 * push notifications for a registered account before any screen opens. The test then visits in
 * turn the SEND_LOG question from ADVANCED, the TEST_PUSH screen from the first account's
 * ACCOUNT_DETAILS, and the always-forward number on the BROADWORKS screen, closing each one before
 * the next. shownText asserts that a button is visible before returning its text, and entry looks
 * up an entry of the current page by its EGuiElement.
 */
package com.lanvino.voip.ui.main.settings;

import static org.junit.Assert.assertEquals;

import android.content.DialogInterface;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.TextView;

import com.lanvino.common.AppDevice;
import com.lanvino.common.AppStartForJobTests;
import com.lanvino.common.controller.accounts.core.Account;
import com.lanvino.common.controller.accounts.core.AccountData;
import com.lanvino.common.controller.license.aml.StoreLicensingStandIn;
import com.lanvino.common.controller.settings.EAccountSetting;
import com.lanvino.common.controller.settings.ESetting;
import com.lanvino.common.controller.settings.gui.EGuiElement;
import com.lanvino.common.modules.BriaGraph;
import com.lanvino.common.uiframework.screens.ScreenManager;
import com.lanvino.voip.R;
import com.lanvino.voip.ui.main.MainActivity;
import com.lanvino.voip.ui.main.misc.EScreenList;
import com.lanvino.voip.ui.main.settings.core.CpcPreferenceFragment.PrefInfo;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

// A sandbox of its own (the extra instrumented package matches no class): the app's singletons
// live as long as the process, so every start needs a fresh one.
@RunWith(RobolectricTestRunner.class)
@Config(instrumentedPackages = "sandbox.start.settingslabels")
public class SettingsLabelsJobTest {

    @After
    public void tearDown() {
        // Puts the licensed flag back to false after every test, whether it passed or failed.
        StoreLicensingStandIn.setLicensed(false);
    }

    @Test
    public void sendLogAndPushTestButtonsAreLabelled_anEmptyForwardNumberIsAskedForInOneSentence() {
        StoreLicensingStandIn.setLicensed(true);
        AppDevice.finishWizard();
        AppDevice device = new AppDevice();
        MainActivity main = (MainActivity) device.start();
        ScreenManager screens = main.getNewScreenManager();
        // Set before the account details open further down, where entry() throws if PublicPushTest
        // is not on the page.
        BriaGraph.INSTANCE.getSettings().set(ESetting.PushAccountsManagedByClient, true);
        Account alice = AppStartForJobTests.registeredSipAccount("alice", "example.com");
        // Account changes go through a transaction taken from the account's data and are applied
        // by passing it to updateAccount.
        AccountData.Transaction push = alice.getData().getTransaction();
        push.set(EAccountSetting.UsePushNotifications, true);
        BriaGraph.INSTANCE.getAccounts().updateAccount(alice, push);

        // Send log, from the advanced settings: it asks first.
        main.getCoordinator().flow().goTo(EScreenList.ADVANCED);
        device.runUntil(() -> screens.getScreen(EScreenList.ADVANCED) != null, "the advanced settings");
        // The static helper in SettingsScreensOpenJobTest clicks the entry on the current page of
        // the ADVANCED screen.
        SettingsScreensOpenJobTest.click(screens, EGuiElement.SendLog);
        device.runUntil(() -> screens.getScreen(EScreenList.SEND_LOG) != null, "the send log question");
        View sendLog = screens.getScreen(EScreenList.SEND_LOG).getLayout();
        // Labels are compared exactly, case included.
        assertEquals("yes", shownText(sendLog, R.id.send_log_buttons_yes));
        assertEquals("No", shownText(sendLog, R.id.send_log_buttons_no));
        // Answering no must close the question, which the wait below checks.
        sendLog.findViewById(R.id.send_log_buttons_no).performClick();
        device.runUntil(() -> screens.getScreen(EScreenList.SEND_LOG) == null, "the send log question to close");

        // The push test, from alice's details in the account list.
        main.getCoordinator().flow().goTo(EScreenList.ACCOUNT_LIST);
        device.runUntil(() -> screens.getScreen(EScreenList.ACCOUNT_LIST) != null, "the account list");
        RecyclerView accounts = screens.getScreen(EScreenList.ACCOUNT_LIST).getLayout().findViewById(R.id.account_list_accounts);
        // The row's view holder exists only once the list has laid that row out, so it is waited
        // for before use.
        device.runUntil(() -> accounts.findViewHolderForAdapterPosition(0) != null, "alice's row");
        ViewGroup row = accounts.findViewHolderForAdapterPosition(0).itemView.findViewById(R.id.recycler_item_container);
        // The first child of the row's container takes the click that opens the details.
        row.getChildAt(0).performClick();
        device.runUntil(() -> screens.getScreen(EScreenList.ACCOUNT_DETAILS) != null, "alice's details");
        AbstractPreferenceScreen<?> details = (AbstractPreferenceScreen<?>) screens.getScreen(EScreenList.ACCOUNT_DETAILS);
        // The click goes straight to the screen's handler with the page entry, not through the
        // preference's view.
        details.onPreferenceClick(entry(details, EGuiElement.PublicPushTest));
        device.runUntil(() -> screens.getScreen(EScreenList.TEST_PUSH) != null, "the push test");
        View pushTest = screens.getScreen(EScreenList.TEST_PUSH).getLayout();
        // The test can't be started here ("Error initiating test"), so it ends failed, with its two buttons.
        assertEquals("OK", shownText(pushTest, R.id.test_push_buttons_ok));
        assertEquals("Send log", shownText(pushTest, R.id.test_push_buttons_send_log));
        pushTest.findViewById(R.id.test_push_buttons_ok).performClick();
        device.runUntil(() -> screens.getScreen(EScreenList.TEST_PUSH) == null, "the push test to close");

        // Call forwarding "always" to an empty number, in the BroadWorks settings.
        main.getCoordinator().flow().goTo(EScreenList.BROADWORKS);
        device.runUntil(() -> screens.getScreen(EScreenList.BROADWORKS) != null, "the BroadWorks settings");
        AbstractPreferenceScreen<?> broadWorks = (AbstractPreferenceScreen<?>) screens.getScreen(EScreenList.BROADWORKS);
        broadWorks.onPreferenceClick(entry(broadWorks, EGuiElement.BroadworksCallForwardAlways));
        // The condition is always true, so this wait ends at its first check; it stands between
        // the page click and the lookup of the new page's entries.
        device.runUntil(() -> true, "the call forwarding page");
        entry(broadWorks, EGuiElement.BWCFAlwaysNumber).preference.performClick();
        // ShadowDialog gives the last dialog shown, here the number's edit dialog opened by the
        // click above.
        AlertDialog edit = (AlertDialog) ShadowDialog.getLatestDialog();
        ((EditText) ((ViewGroup) edit.findViewById(R.id.custom)).getChildAt(0)).setText("");
        edit.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        device.runUntil(() -> true, "the number's check");
        // The empty number is answered with this toast, read back through ShadowToast.
        assertEquals("Enter the phone number", ShadowToast.getTextOfLatestToast());
    }

    /** The text of a button that shows. */
    private static String shownText(View layout, int id) {
        // The cast assumes the id names a TextView or a subclass of it.
        TextView button = layout.findViewById(id);
        // A hidden button fails here, before its text is ever compared.
        assertEquals(View.VISIBLE, button.getVisibility());
        return button.getText().toString();
    }

    /** The entry of the page the preference screen shows. */
    private static PrefInfo entry(AbstractPreferenceScreen<?> screen, EGuiElement element) {
        // Only the page currently shown is searched, and the first entry for the element is
        // returned.
        for (PrefInfo info : screen.getPagePreferences()) {
            if (info.guiElement == element) {
                return info;
            }
        }
        // Thrown instead of returning null, so a missing entry fails with its element's name
        // rather than a NullPointerException later.
        throw new AssertionError(element + " is not on the page");
    }
}
