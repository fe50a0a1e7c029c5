/*
 * Checks the Accounts list from Accounts.get on the Robolectric application: it creates accounts
 * from SIP templates, enables them, registers them through a SipPhoneAndroid and selects them with
 * filters. Each test builds templates and calls createAccount. It then calls initRegistration or
 * enableAccount and runs the main looper until the expected state appears, since state changes
 * arrive as posted work. setUp initializes BriaGraph before any Accounts.get call. tearDown
 * destroys the Accounts and Settings got from the same context, so accounts made by one test do
 * not carry into the next, which the list-size check of 1 relies on.
 */
package com.lanvino.common.controller.accounts.core;

import android.app.Application;
import android.content.Context;

import com.lanvino.common.controller.accounts.core.filters.AccountsFilter;
import com.lanvino.common.controller.accounts.core.filters.AndFilter;
import com.lanvino.common.controller.accounts.core.filters.OrFilter;
import com.lanvino.common.controller.accounts.core.registration.AbstractRegistrationManager;
import com.lanvino.common.controller.accounts.core.registration.ERegistrationState;
import com.lanvino.common.controller.accounts.core.registration.channels.ERegistrationChannel;
import com.lanvino.common.controller.accounts.core.registration.channels.IRegistrationChannelState;
import com.lanvino.common.controller.accounts.core.registration.channels.sip.ESipRegistrationState;
import com.lanvino.common.controller.settings.EAccountSetting;
import com.lanvino.common.controller.settings.branding.AccountTemplate;
import com.lanvino.common.controller.settings.branding.EAccTemplateType;
import com.lanvino.common.controller.settings.branding.EAccountType;
import com.lanvino.common.controller.settings.core.Settings;
import com.rendator.sdk.android.SipPhoneAndroid;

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
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
public class AccountsTest
{
    /**
     * Tests and tearDown both reach Accounts and Settings through this one application context.
     */
    private final Context mContext = RuntimeEnvironment.getApplication();

    @Before
    public void setUp()
    {
        // the app hands its parts the application through BriaGraph at start
        BriaGraph.INSTANCE.initialize(RuntimeEnvironment.getApplication());
    }

    @After
    public void tearDown()
    {
        ((Accounts) Accounts.get(mContext)).destroy();
        Settings.get(mContext).destroy();
    }

    @Test
    public void enabledSipAccountRegistersThroughTheSdk() throws Exception
    {
        Accounts accounts = (Accounts) Accounts.get(mContext);
        // Enabled is not set here, unlike in the other tests, so reaching Registered below relies
        // on the template's default for that setting.
        AccountTemplate template = new AccountTemplate(1, "SIP", EAccountType.Sip, EAccTemplateType.Generic, "", false);
        template.set(EAccountSetting.UserName, "alice");
        template.set(EAccountSetting.Domain, "example.com");
        template.set(EAccountSetting.Password, "secret");
        Account account = accounts.createAccount(template).account;
        // Collects every state the observer reports; it is only checked for containing Registered,
        // so intermediate states and repeats do not matter.
        List<ERegistrationState> observed = new ArrayList<>();
        accounts.attachStateObserver(new IAccountsStateObserver()
        {
            @Override
            public void onStateChanged(Account changed, ERegistrationState state)
            {
                observed.add(state);
            }

            @Override
            public void onChannelStateChanged(Account changed, AbstractRegistrationManager.RegistrationChannelId channelId,
                                              IRegistrationChannelState state)
            {
            }
        });

        // Registration starts here, not at createAccount; it gets a new SipPhoneAndroid, a
        // supplier that always returns true, and false.
        accounts.initRegistration(new SipPhoneAndroid(mContext, "", false), () -> true, false);
        // Polls up to 100 times, 20 ms apart (about 2 seconds in all), running posted main-looper
        // work each round; the sleep gives work outside the main looper time to finish.
        for (int i = 0; i < 100 && account.getState() != ERegistrationState.Registered; i++)
        {
            ShadowLooper.idleMainLooper();
            Thread.sleep(20);
        }
        // One more idle after the loop delivers observer callbacks posted in the round that set
        // Registered, before observed is checked.
        ShadowLooper.idleMainLooper();
        assertEquals(ERegistrationState.Registered, account.getState());
        assertEquals(ESipRegistrationState.Registered,
                account.getChannelState(ERegistrationChannel.Sip));
        // The account list hears of the registration through the state observers.
        assertTrue(observed.contains(ERegistrationState.Registered));
    }

    @Test
    public void enablingAnAccountWithEmptyUserNameIsRefusedWithItsError()
    {
        IAccounts accounts = Accounts.get(mContext);
        List<AccountsChangeInfo> changes = new ArrayList<>();
        // Records each AccountsChangeInfo in arrival order, so index 0 is the add and index 1 is
        // the refused enable.
        accounts.attachChangeObserver(changes::add);

        // UserName is left unset while Domain and Password are given, and Enabled is false, so
        // createAccount succeeds with a null error and the missing user name only shows when
        // enabling.
        AccountTemplate template = new AccountTemplate(1, "SIP", EAccountType.Sip, EAccTemplateType.Generic, "", false);
        template.set(EAccountSetting.Domain, "example.com");
        template.set(EAccountSetting.Password, "secret");
        template.set(EAccountSetting.Enabled, false);
        IAccounts.CreateAccountResult result = accounts.createAccount(template);
        Account account = result.account;
        assertEquals(null, result.error);

        // The refusal leaves the account disabled with an ActionEnable error and reaches change
        // observers as a second change that carries the error.
        accounts.enableAccount(account);
        ShadowLooper.idleMainLooper();

        assertFalse(account.isEnabled());
        assertTrue(account.hasError());
        assertEquals(IAccountError.EAccountErrorSource.ActionEnable, account.getError().getSource());
        // A refused account is not removed: the list still holds exactly the one account.
        assertEquals(1, accounts.getAccounts().size());
        assertEquals(2, changes.size());
        assertTrue(changes.get(0).getAddedAccounts().contains(account));
        assertTrue(changes.get(1).hasError());
    }

    /** The registered and IM filters, combined as the IM status, contact, call log and SDK event callers ask. */
    @Test
    public void filtersPickTheRegisteredAccountsTheCallersAskFor() throws Exception
    {
        Accounts accounts = (Accounts) Accounts.get(mContext);
        // The first account is enabled with IM presence, the second is enabled without IM on
        // example.org, and the third is disabled, so it is never active and must be absent from
        // every result.
        Account alice = accounts.createAccount(sipTemplate("alice", "example.com", true, true)).account;
        Account carol = accounts.createAccount(sipTemplate("carol", "example.org", true, false)).account;
        accounts.createAccount(sipTemplate("bob", "example.com", false, true));
        // Before registration no account is active.
        assertTrue(accounts.getAccounts(OrFilter.get(AccountsFilter.ACTIVE_SIP, AccountsFilter.ACTIVE_XMPP)).isEmpty());

        accounts.initRegistration(new SipPhoneAndroid(mContext, "", false), () -> true, false);
        // Waits only on the two enabled accounts; the disabled one never becomes active, so
        // waiting on it would always use all 100 rounds.
        for (int i = 0; i < 100 && (!alice.isActive() || !carol.isActive()); i++)
        {
            ShadowLooper.idleMainLooper();
            Thread.sleep(20);
        }

        // List equality is order-sensitive, so this also checks that results come back in creation
        // order.
        assertEquals(Arrays.asList(alice, carol), accounts.getAccounts(OrFilter.get(AccountsFilter.ACTIVE_SIP, AccountsFilter.ACTIVE_XMPP)));
        assertEquals(Collections.singletonList(alice), accounts.getAccounts(AndFilter.get(AccountsFilter.ACTIVE_SIP, AccountsFilter.ACTIVE_IM)));
        // The account's domain was set as example.com, yet DOMAIN with an explicit 5060 port still
        // matches it.
        assertEquals(Collections.singletonList(alice), accounts.getAccounts(AndFilter.get(AccountsFilter.ACTIVE_IM, AccountsFilter.DOMAIN("example.com:5060"))));
        // The only active account on example.org has no IM presence, so adding ACTIVE_IM leaves
        // nothing.
        assertTrue(accounts.getAccounts(AndFilter.get(AccountsFilter.ACTIVE_IM, AccountsFilter.DOMAIN("example.org"))).isEmpty());
        // An SDK event names its SIP account; each finds its own.
        assertSame(carol, accounts.getAccount(AccountsFilter.FROM_SDK_SIP_ACCOUNT(carol.getSdkSipAccount())));
        assertSame(alice, accounts.getAccount(AccountsFilter.FROM_SDK_SIP_ACCOUNT(alice.getSdkSipAccount())));
    }

    /**
     * Builds the same generic SIP template as the other tests, taking the enabled and IM-presence
     * flags from the caller; the password is always set.
     */
    private static AccountTemplate sipTemplate(String user, String domain, boolean enabled, boolean imPresence)
    {
        AccountTemplate template = new AccountTemplate(1, "SIP", EAccountType.Sip, EAccTemplateType.Generic, "", false);
        template.set(EAccountSetting.UserName, user);
        template.set(EAccountSetting.Domain, domain);
        template.set(EAccountSetting.Password, "secret");
        template.set(EAccountSetting.Enabled, enabled);
        template.set(EAccountSetting.IsIMPresence, imPresence);
        return template;
    }
}
