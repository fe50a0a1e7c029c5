/*
 * Starts a licensed app with a registered SIP account for alice and clicks the chat tab's view. It
 * waits for the conversation list, then clicks its new-conversation button and checks that the
 * buddy picker opens as a showing dialog. It then gives alice a voicemail number and a push UUID,
 * and sends a push broadcast from the configured sender reporting 3 new messages. Finally it waits
 * for the Phone tab's badge to read "3". Licensing is set through a static setter and reset in
 * tearDown.
 */
package com.lanvino.voip.ui.main.coordinator;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Application;
import android.content.Intent;
import android.view.ViewGroup;
import android.widget.TextView;

import com.lanvino.common.AppDevice;
import com.lanvino.common.AppStartForJobTests;
import com.lanvino.common.controller.accounts.core.Account;
import com.lanvino.common.controller.accounts.core.AccountData;
import com.lanvino.common.controller.license.aml.StoreLicensingStandIn;
import com.lanvino.common.controller.settings.EAccountSetting;
import com.lanvino.common.controller.settings.ESetting;
import com.lanvino.common.customelements.internal.views.tabs.SimpleTab;
import com.lanvino.common.customelements.internal.views.tabs.TabsLayout;
import com.lanvino.common.modules.BriaGraph;
import com.lanvino.common.ui.util.EScreenSet;
import com.lanvino.voip.R;
import com.lanvino.voip.ui.main.MainActivity;
import com.lanvino.voip.ui.main.misc.EScreenList;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowDialog;

import java.util.List;

/**
 * The main shell with a registered account: the chat tab, once tapped, takes its new-conversation
 * button (the buddy picker opens), and a voicemail push of 3 new messages shows 3 on the Phone tab.
 */
@RunWith(RobolectricTestRunner.class)
@Config(instrumentedPackages = "sandbox.start.mainshell")
public class MainShellJobTest {

    @After
    public void tearDown() {
        // Clears the licensed flag set at the start, even when the test fails.
        StoreLicensingStandIn.setLicensed(false);
    }

    @Test
    public void aTappedTabTakesClicksAndThePhoneTabShowsTheVoicemailCount() {
        // Accounts are enabled only in a licensed app.
        StoreLicensingStandIn.setLicensed(true);
        AppDevice.finishWizard();
        AppDevice device = new AppDevice();
        MainActivity activity = (MainActivity) device.start();
        // The account is registered after the app starts, and it must exist before the voicemail
        // settings below are written to it.
        Account alice = AppStartForJobTests.registeredSipAccount("alice", "example.com");
        PhoneCoordinatorScreen main = (PhoneCoordinatorScreen) activity.getCoordinator();
        TabsLayout tabsLayout = main.getTabsLayout();

        List<SimpleTab> tabs = tabsLayout.getTabs();
        for (int i = 0; i < tabs.size(); i++) {
            if (EScreenSet.CHAT.getName().equals(tabs.get(i).name)) {
                // This clicks the tab's own child view, so the TabsLayout's click handling runs.
                // HistoryTabJobTest instead calls onTabClicked directly.
                tabsLayout.getChildAt(i).performClick();
            }
        }
        device.runUntil(() -> main.getVisibleScreens().contains(EScreenList.CONVERSATION_LIST), "the chat tab");
        activity.getNewScreenManager().getScreen(EScreenList.CONVERSATION_LIST).getLayout()
                .findViewById(R.id.conversation_list_new_fab).performClick();
        device.runUntil(() -> activity.getNewScreenManager().getScreen(EScreenList.BUDDY_PICKER) != null, "the buddy picker");
        // The buddy picker is shown as a dialog, so the most recent dialog must be showing.
        assertTrue(ShadowDialog.getLatestDialog().isShowing());

        // The voicemail number set on the account, and a voicemail push from the settings' GCM sender.
        BriaGraph.INSTANCE.getSettings().set(ESetting.PushAccountsManagedByClient, true);
        // The push's "from" extra below must equal this project id, "1234567".
        BriaGraph.INSTANCE.getSettings().set(ESetting.PushGcmProjectId, "1234567");
        // Both account values go into one transaction, and updateAccount applies them together.
        AccountData.Transaction transaction = alice.getData().getTransaction();
        transaction.set(EAccountSetting.VMNumber, "8000");
        transaction.set(EAccountSetting.PushAccountUUID, "uuid-alice");
        BriaGraph.INSTANCE.getAccounts().updateAccount(alice, transaction);
        Application app = RuntimeEnvironment.getApplication();
        // "accountUUID" matches the "uuid-alice" set above, and "newMessageCount" is the "3"
        // expected on the badge.
        app.sendBroadcast(new Intent("com.google.android.c2dm.intent.RECEIVE")
                .putExtra("from", "1234567").putExtra("event", "tunnelNotify").putExtra("accountUUID", "uuid-alice")
                .putExtra("newMessageCount", "3").putExtra("oldMessageCount", "0"));
        // Reads the badge as the second child of the first tab's view; the Phone tab is taken to
        // be at index 0.
        TextView phoneBadge = (TextView) ((ViewGroup) tabsLayout.getChildAt(0)).getChildAt(1);
        // contentEquals compares the CharSequence from getText without turning it into a String
        // first.
        device.runUntil(() -> "3".contentEquals(phoneBadge.getText()), "the voicemail count on the Phone tab");
        assertEquals("3", phoneBadge.getText().toString());
    }
}
