package com.lanvino.common.controller.accounts.core;

import android.app.Application;
import android.content.Context;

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
import java.util.List;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
public class AccountsTest
{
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
        AccountTemplate template = new AccountTemplate(1, "SIP", EAccountType.Sip, EAccTemplateType.Generic, "", false);
        template.set(EAccountSetting.UserName, "alice");
        template.set(EAccountSetting.Domain, "example.com");
        template.set(EAccountSetting.Password, "secret");
        Account account = accounts.createAccount(template).account;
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

        accounts.initRegistration(new SipPhoneAndroid(mContext, "", false), () -> true, false);
        for (int i = 0; i < 100 && account.getState() != ERegistrationState.Registered; i++)
        {
            ShadowLooper.idleMainLooper();
            Thread.sleep(20);
        }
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
        accounts.attachChangeObserver(changes::add);

        AccountTemplate template = new AccountTemplate(1, "SIP", EAccountType.Sip, EAccTemplateType.Generic, "", false);
        template.set(EAccountSetting.Domain, "example.com");
        template.set(EAccountSetting.Password, "secret");
        template.set(EAccountSetting.Enabled, false);
        IAccounts.CreateAccountResult result = accounts.createAccount(template);
        Account account = result.account;
        assertEquals(null, result.error);

        accounts.enableAccount(account);
        ShadowLooper.idleMainLooper();

        assertFalse(account.isEnabled());
        assertTrue(account.hasError());
        assertEquals(IAccountError.EAccountErrorSource.ActionEnable, account.getError().getSource());
        assertEquals(1, accounts.getAccounts().size());
        assertEquals(2, changes.size());
        assertTrue(changes.get(0).getAddedAccounts().contains(account));
        assertTrue(changes.get(1).hasError());
    }
}
