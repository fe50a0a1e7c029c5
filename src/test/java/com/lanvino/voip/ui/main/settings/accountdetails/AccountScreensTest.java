package com.lanvino.voip.ui.main.settings.accountdetails;

import static org.junit.Assert.assertEquals;

import android.support.v7.widget.RecyclerView;

import com.lanvino.common.AppDevice;
import com.lanvino.common.AppStartForJobTests;
import com.lanvino.common.controller.accounts.core.Account;
import com.lanvino.common.controller.license.aml.StoreLicensingStandIn;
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
import org.robolectric.annotation.Config;

/** The settings' account list opens and shows the registered account. */
@RunWith(RobolectricTestRunner.class)
@Config(instrumentedPackages = "jobs.accountscreens")
public class AccountScreensTest {

    @After
    public void tearDown() {
        StoreLicensingStandIn.setLicensed(false);
    }

    @Test
    public void accountListShowsTheRegisteredAccount() {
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
        assertEquals(1, accounts.getAdapter().getItemCount());
        AccountListItemData row = list.getPresenter().getDataProvider().getItemAt(0);
        assertEquals(alice.getId(), row.id);
    }
}
