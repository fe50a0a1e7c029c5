/*
 * Checks the account list and account details for one registered SIP account in a licensed app.
 * The list's adapter must hold one row, and the presenter's first item must carry the account's
 * id. A click opens ACCOUNT_DETAILS, where preference finds entries by key in the preference
 * list's adapter. After a value is changed there, the screen is left with back, the positive
 * button of the next dialog is pressed, and the account is read again from Accounts to see the new
 * value.
 */
package com.lanvino.voip.ui.main.settings.accountdetails;

import static org.junit.Assert.assertEquals;

import android.app.Dialog;
import android.content.DialogInterface;
import android.support.v7.app.AlertDialog;
import android.support.v7.preference.EditTextPreference;
import android.support.v7.preference.Preference;
import android.support.v7.preference.PreferenceGroupAdapter;
import android.support.v7.widget.RecyclerView;

import com.lanvino.common.AppDevice;
import com.lanvino.common.AppStartForJobTests;
import com.lanvino.common.controller.accounts.core.Account;
import com.lanvino.common.controller.accounts.core.Accounts;
import com.lanvino.common.controller.license.aml.StoreLicensingStandIn;
import com.lanvino.common.controller.settings.EAccountSetting;
import com.lanvino.common.uiframework.activities.AbstractActivity;
import com.lanvino.common.uiframework.screens.ScreenManager;
import com.lanvino.common.uireusable.datatypes.AccountListItemData;
import com.lanvino.voip.R;
import com.lanvino.voip.ui.main.misc.EScreenList;
import com.lanvino.voip.ui.main.settings.accountlist.AccountListScreen;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowDialog;

/**
 * The settings' account list opens and shows the registered account; a tap on its row opens the
 * account's details, and a field changed there and saved on leaving is written to the account.
 */
@RunWith(RobolectricTestRunner.class)
@Config(instrumentedPackages = "jobs.accountscreens")
public class AccountScreensTest {

    @After
    public void tearDown() {
        // Puts the licensed flag back to false after every test, whether it passed or failed.
        StoreLicensingStandIn.setLicensed(false);
    }

    @Test
    public void accountListShowsTheAccountWhoseDetailsAreEditedAndSaved() {
        // Accounts are enabled only in a licensed app.
        StoreLicensingStandIn.setLicensed(true);
        AppDevice.finishWizard();
        AppDevice device = new AppDevice();
        AbstractActivity main = (AbstractActivity) device.start();
        Account alice = AppStartForJobTests.registeredSipAccount("alice", "example.com");
        ScreenManager screens = main.getNewScreenManager();

        main.getCoordinator().flow().goTo(EScreenList.ACCOUNT_LIST);
        device.runUntil(() -> screens.getScreen(EScreenList.ACCOUNT_LIST) != null, "goTo(ACCOUNT_LIST)");
        AccountListScreen list = (AccountListScreen) screens.getScreen(EScreenList.ACCOUNT_LIST);
        RecyclerView accounts = list.getLayout().findViewById(R.id.account_list_accounts);
        // Exactly one row is shown: the account registered above and nothing else.
        assertEquals(1, accounts.getAdapter().getItemCount());
        AccountListItemData row = list.getPresenter().getDataProvider().getItemAt(0);
        // The presenter's first item must be that account, matched by id.
        assertEquals(alice.getId(), row.id);

        // Position 0 opens the first account's details; the view argument is passed as null.
        list.onItemClick(null, 0);
        device.runUntil(() -> screens.getScreen(EScreenList.ACCOUNT_DETAILS) != null, "the account details");
        AccountDetailsScreen details = (AccountDetailsScreen) screens.getScreen(EScreenList.ACCOUNT_DETAILS);
        // The preferences' own text must match what the account was registered with.
        EditTextPreference user = (EditTextPreference) preference(details, "UserName");
        assertEquals("alice", user.getText());
        assertEquals("example.com", ((EditTextPreference) preference(details, "Domain")).getText());

        // What the text dialog's OK does with the text entered.
        preference(details, "DisplayName").callChangeListener("Alice A.");
        // The dialog shown last before leaving is kept, so the wait below can tell a newly shown
        // dialog from it.
        Dialog holder = ShadowDialog.getLatestDialog();
        // Leaving after a change brings up a question, whose positive button is pressed below
        // before the value is checked.
        details.onBackPressed(true);
        device.runUntil(() -> ShadowDialog.getLatestDialog() != holder, "the save question");
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // The details must be gone before the account is read, so that the save on leaving has
        // happened.
        device.runUntil(() -> screens.getScreen(EScreenList.ACCOUNT_DETAILS) == null, "leaving the details");
        // The account is looked up again by id from Accounts rather than read from the alice
        // object.
        Account saved = Accounts.get(RuntimeEnvironment.getApplication()).getAccount(alice.getId());
        assertEquals("Alice A.", saved.getStr(EAccountSetting.DisplayName));
    }

    private static Preference preference(AccountDetailsScreen screen, String key) {
        // Only preferences that the list's adapter holds can be found by key.
        RecyclerView prefs = screen.getLayout().findViewById(R.id.preference_screen_list);
        PreferenceGroupAdapter adapter = (PreferenceGroupAdapter) prefs.getAdapter();
        for (int i = 0; i < adapter.getItemCount(); i++) {
            if (key.equals(adapter.getItem(i).getKey())) {
                return adapter.getItem(i);
            }
        }
        // A missing key fails with its name instead of returning null.
        throw new AssertionError("no preference " + key + " on the account details");
    }
}
