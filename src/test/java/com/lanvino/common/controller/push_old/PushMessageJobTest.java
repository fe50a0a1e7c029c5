/*
 * Checks the path of a voicemail push from arrival to effect, with the app started and licensed
 * and one SIP account registered. The account is tagged with a push UUID, and the settings name
 * the sender project and let the client manage push accounts. A push naming that UUID is then
 * handed to the message service under the same sender id. The test waits for the account's counts
 * to change and checks that the service was started. The licence flag is static, so it is set at
 * the start and cleared in tearDown.
 */
package com.lanvino.common.controller.push_old;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.os.Bundle;

import com.lanvino.common.AppStartForJobTests;
import com.lanvino.common.controller.accounts.core.Account;
import com.lanvino.common.controller.accounts.core.AccountData;
import com.lanvino.common.controller.license.aml.StoreLicensingStandIn;
import com.lanvino.common.controller.settings.EAccountSetting;
import com.lanvino.common.controller.settings.ESetting;
import com.lanvino.common.modules.BriaGraph;
import com.lanvino.voip.service.BriaVoipService;
import com.lanvino.voip.service.GcmIntentService_new;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

/**
 * A voicemail push from the GCM sender of the settings reaches the account it names (by its push
 * UUID) through the dispatcher, updates its message counts, and wakes the app's service.
 */
@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class, instrumentedPackages = "jobs.pushmessage")
public class PushMessageJobTest {

    @After
    public void tearDown() {
        // The licence flag is static and outlives this test, so it is reset here even when the
        // test fails part way through.
        StoreLicensingStandIn.setLicensed(false);
    }

    @Test
    public void voicemailPushUpdatesTheNamedAccountsCountsAndWakesTheService() {
        StoreLicensingStandIn.setLicensed(true);
        Application app = AppStartForJobTests.start();
        // Set before the push arrives, because the push is handled against the settings as they
        // stand when it lands.
        BriaGraph.INSTANCE.getSettings().set(ESetting.PushAccountsManagedByClient, true);
        // This project id must equal the sender id passed to onMessageReceived below; the push is
        // expected to be acted on because the two match.
        BriaGraph.INSTANCE.getSettings().set(ESetting.PushGcmProjectId, "1234567");
        Account alice = AppStartForJobTests.registeredSipAccount("alice", "example.com");
        AccountData.Transaction transaction = alice.getData().getTransaction();
        // The push finds its account through this UUID, so "uuid-alice" must match the push's
        // "accountUUID" value.
        transaction.set(EAccountSetting.PushAccountUUID, "uuid-alice");
        BriaGraph.INSTANCE.getAccounts().updateAccount(alice, transaction);
        // App start and the account update may already have started services. Clearing them means
        // getNextStartedService below returns the one started by the push.
        shadowOf(app).clearStartedServices();

        Bundle push = new Bundle();
        push.putString("event", "tunnelNotify");
        push.putString("accountUUID", "uuid-alice");
        // The counts travel as strings. "3" is expected to land in NewVMCount and "1" in
        // SavedVMCount.
        push.putString("newMessageCount", "3");
        push.putString("oldMessageCount", "1");
        // onMessageReceived is called directly on a service built by Robolectric, with the sender
        // id as its first argument.
        Robolectric.buildService(GcmIntentService_new.class).create().get().onMessageReceived("1234567", push);

        // The counts are written after onMessageReceived has returned, so the test polls until
        // NewVMCount reaches 3 instead of asserting at once. The other values are checked only
        // after this wait.
        AppStartForJobTests.waitFor("the voicemail count", () -> alice.getInt(EAccountSetting.NewVMCount) == 3);
        assertEquals(1, alice.getInt(EAccountSetting.SavedVMCount));
        // With 3 new messages, the waiting-message flag is expected to read "yes".
        assertEquals("yes", alice.getStr(EAccountSetting.MwiWaitingMsg));
        // Only one started service is inspected: the first one recorded after the clear above.
        Intent started = shadowOf(app).getNextStartedService();
        assertEquals(BriaVoipService.class.getName(), started.getComponent().getClassName());
    }
}
