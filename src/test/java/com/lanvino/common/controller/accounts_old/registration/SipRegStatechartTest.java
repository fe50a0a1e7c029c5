/*
 * Drives one older SIP Account through its registration statechart with RegManager and
 * SipRegStatechart over a SipPhoneAndroid. setUp builds the account with id 0 and nickname acc_0.
 * It also builds a RegManager whose lookup answers every filter with only that account and whose
 * status callback appends each reported status to mReported. Tests start a login, feed or await
 * SDK status changes, and poll the account status while running the main looper. In finally they
 * shut down the chart or remove the SDK account, so no work outlives the test.
 */
package com.lanvino.common.controller.accounts_old.registration;

import android.app.Application;
import android.content.Context;

import com.lanvino.common.controller.accounts_old.Account;
import com.lanvino.common.controller.accounts_old.EAccountStatus;
import com.lanvino.common.controller.settings.EAccountSetting;
import com.lanvino.common.controller.settings.branding.AccountTemplate;
import com.lanvino.common.controller.settings.branding.EAccTemplateType;
import com.lanvino.common.controller.settings.branding.EAccountType;
import com.lanvino.common.controller.settings.core.Settings;
import com.lanvino.common.network.INetworkObserver;
import com.rendator.sdk.SipAccount;
import com.rendator.sdk.SipAccountApi;
import com.rendator.sdk.android.SipPhoneAndroid;
import com.rendator.sdk.handler.SipAccountHandler;
import com.rendator.sdk.pb.Account.AccountEvents.AccountStatusChangedEvent;

import com.lanvino.common.modules.BriaGraph;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowLooper;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import static com.rendator.sdk.pb.Account.AccountStatus_Registered;
import static com.rendator.sdk.pb.Account.AccountStatus_Registering;
import static com.rendator.sdk.pb.Account.AccountStatus_WaitingToRegister;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

/** One SIP account's registration statechart, driven by RegManager over the SDK stand-in. */
@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
public class SipRegStatechartTest {

    private final Context mContext = RuntimeEnvironment.getApplication();
    /**
     * Synchronized because status callbacks may arrive off the test thread; it is copied into a
     * new ArrayList before being compared.
     */
    private final List<EAccountStatus> mReported = Collections.synchronizedList(new ArrayList<>());
    private Account mAccount;
    private RegManager mRegManager;

    @Before
    public void setUp() {
        BriaGraph.INSTANCE.initialize(RuntimeEnvironment.getApplication());
        AccountTemplate template = new AccountTemplate(1, "SIP", EAccountType.Sip, EAccTemplateType.Generic, "", false);
        template.set(EAccountSetting.UserName, "alice");
        template.set(EAccountSetting.Domain, "example.com");
        template.set(EAccountSetting.Password, "secret");
        mAccount = new Account(template);
        mAccount.setId(0);
        mAccount.setNickname("acc_0");
        Settings settings = Settings.get(mContext);
        // The lookup returns the single account when it passes the filter and an empty list
        // otherwise, so RegManager only ever acts on this account.
        mRegManager = new RegManager(mContext, new SipPhoneAndroid(mContext, "", false),
                filter -> filter.pass(mAccount) ? Collections.singletonList(mAccount) : Collections.emptyList(),
                settings, (account, status, info) -> mReported.add(status));
    }

    @After
    public void tearDown() {
        Settings.get(mContext).destroy();
    }

    /**
     * Up to 150 rounds of 20 ms (about 3 seconds), running main-looper work each round; the final
     * assert makes a timeout fail with the last status seen.
     */
    private void waitFor(EAccountStatus status) throws InterruptedException {
        for (int i = 0; i < 150 && mAccount.getAccountStatus() != status; i++) {
            ShadowLooper.idleMainLooper();
            Thread.sleep(20);
        }
        assertEquals(status, mAccount.getAccountStatus());
    }

    @Test
    public void accountRegistersAndUnregisters() throws Exception {
        assertEquals(EAccountStatus.Unregistered, mAccount.getAccountStatus());
        try {
            mRegManager.loginAllEnabledAccounts();
            waitFor(EAccountStatus.Registered);

            mRegManager.logoutAccount(mAccount);
            waitFor(EAccountStatus.Unregistered);
            // Start, login, the SDK's Registering, Registered, and after the SDK's Unregistering
            // its Unregistered.
            assertEquals(List.of(EAccountStatus.Unregistered, EAccountStatus.TryingToRegister,
                    EAccountStatus.TryingToRegister, EAccountStatus.Registered, EAccountStatus.Unregistered),
                    new ArrayList<>(mReported));
        } finally {
            // Runs even when an assertion fails, so the SDK account made at login is always
            // removed.
            mRegManager.removeAccountSdk(mAccount);
        }
    }

    @Test
    public void failedRegistrationWaitsAndRetries() throws Exception {
        SipPhoneAndroid phone = new SipPhoneAndroid(mContext, "", false);
        // Built directly rather than through RegManager's login, but it reports into the same
        // mReported list; the two trailing strings are passed as they stand.
        SipRegStatechart chart = new SipRegStatechart(mContext, phone, mRegManager, mAccount,
                (account, status, info) -> mReported.add(status), "restricted", "no network");
        // An SDK account with default settings is attached so the chart's own handler can be
        // called with it; the status events below are fed in by hand.
        SipAccount sdkAccount = SipAccountApi.get(phone).newAccount(new com.rendator.sdk.pb.Account.AccountSettings());
        chart.setSdkAccount(sdkAccount);
        SipAccountHandler sdk = chart.getSipAccountHandler();
        try {
            // login returns true when the network type is accepted, and the chart then moves to
            // TryingToRegister.
            assertTrue(chart.login(INetworkObserver.ENetworkType.WIFI));
            waitFor(EAccountStatus.TryingToRegister);

            // No answer in time: the SDK waits before it tries again.
            sdk.onSipAccountStatusChangedEvent(sdkAccount, new AccountStatusChangedEvent(AccountStatus_WaitingToRegister, 5, 2, 408));
            waitFor(EAccountStatus.RegistrationFailed);
            sdk.onSipAccountStatusChangedEvent(sdkAccount, new AccountStatusChangedEvent(AccountStatus_Registering, 0, 2, 0));
            waitFor(EAccountStatus.TryingToRegister);
            sdk.onSipAccountStatusChangedEvent(sdkAccount, new AccountStatusChangedEvent(AccountStatus_Registered, 0, 2, 200));
            waitFor(EAccountStatus.Registered);
            // The third argument of the last status event, 2, becomes the account's actual
            // transport type.
            assertEquals(2, mAccount.getActualTransportType());
        } finally {
            chart.shutdown();
        }
    }

    @Test
    public void loginWithoutNetworkIsRefused() throws Exception {
        SipRegStatechart chart = new SipRegStatechart(mContext, new SipPhoneAndroid(mContext, "", false), mRegManager,
                mAccount, (account, status, info) -> mReported.add(status), "restricted", "no network");
        try {
            // With no network, login returns false before any transition, so the status stays
            // Unregistered.
            assertFalse(chart.login(INetworkObserver.ENetworkType.NONE));
            assertEquals(EAccountStatus.Unregistered, mAccount.getAccountStatus());
        } finally {
            chart.shutdown();
        }
    }
}
