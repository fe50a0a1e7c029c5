/*
 * Tests AccountsStorage on top of the Settings store, with a plain Application. Each storage gets
 * a licence check as a lambda, and tests swap it with setLicenseChecker to see how the licence
 * gates enabling. Settings.get returns a store that tearDown destroys, so each test starts without
 * accounts. The first test also destroys it halfway and builds a new storage, which must read back
 * what the first one wrote. The others cover the checks on enabling and how the account filters
 * combine.
 */
package com.lanvino.common.controller.accounts.core;

import android.app.Application;
import android.content.Context;

import com.lanvino.common.controller.accounts.core.filters.AccountsFilter;
import com.lanvino.common.controller.accounts.core.filters.AndFilter;
import com.lanvino.common.controller.accounts.core.filters.NotFilter;
import com.lanvino.common.controller.accounts.core.filters.OrFilter;
import com.lanvino.common.controller.settings.EAccountSetting;
import com.lanvino.common.controller.settings.branding.AccountTemplate;
import com.lanvino.common.controller.settings.branding.EAccTemplateType;
import com.lanvino.common.controller.settings.branding.EAccountType;
import com.lanvino.common.controller.settings.core.Settings;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

import java.util.List;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
public class AccountsStorageTest
{
    private final Context mContext = RuntimeEnvironment.getApplication();

    @After
    public void tearDown()
    {
        // Without this the accounts of one test would still be in the store for the next.
        Settings.get(mContext).destroy();
    }

    /**
     * Every account gets a password; user name, domain, type and enabled flag vary per test.
     */
    private static AccountTemplate template(EAccountType type, String user, String domain, boolean enabled)
    {
        AccountTemplate template = new AccountTemplate(1, "test", type, EAccTemplateType.Generic, "", false);
        template.set(EAccountSetting.UserName, user);
        template.set(EAccountSetting.Password, "secret");
        template.set(EAccountSetting.Domain, domain);
        template.set(EAccountSetting.Enabled, enabled);
        return template;
    }

    @Test
    public void accountsAreReadBackAfterRestartOfTheStore()
    {
        // The licence check always passes here.
        AccountsStorage storage = new AccountsStorage(Settings.get(mContext), mContext, () -> true);
        AccountsChangeInfo created = storage.createAccount(template(EAccountType.Sip, "alice", "example.com", true));
        assertFalse(created.hasError());
        // The created account is the first entry of the change info's added accounts.
        Account account = created.getAddedAccounts().get(0);

        AccountData.Transaction transaction = account.getData().getTransaction();
        transaction.set(EAccountSetting.DisplayName, "Alice");
        // ActionUpdate is the source that any error from this update would carry.
        storage.updateAccount(account, transaction, IAccountError.EAccountErrorSource.ActionUpdate);

        // Drops the store; the next Settings.get and the new storage must read the account back
        // from what was saved.
        Settings.get(mContext).destroy();
        AccountsStorage restarted = new AccountsStorage(Settings.get(mContext), mContext, () -> true);

        List<Account> accounts = restarted.getAccounts();
        assertEquals(1, accounts.size());
        Account readBack = accounts.get(0);
        // The id survives the restart, along with the identifier and the settings checked below.
        assertEquals(account.getId(), readBack.getId());
        assertEquals("Sip|alice|example.com", readBack.getIdentifier());
        assertEquals("Alice", readBack.getStr(EAccountSetting.DisplayName));
        assertEquals("secret", readBack.getStr(EAccountSetting.Password));
        assertTrue(readBack.isEnabled());
        // Read back from storage, the account is no longer temporary, unlike a fresh AccountData.
        assertFalse(readBack.isTemporary());
        // The only enabled SIP account becomes the primary one.
        assertSame(readBack, restarted.getPrimaryAccount());
    }

    @Test
    public void enablingAnAccountWithoutUserNameOrLicenceIsRefused()
    {
        AccountsStorage storage = new AccountsStorage(Settings.get(mContext), mContext, () -> true);

        // Asking for an enabled account with an empty user name is refused at creation:
        // EmptyMandatoryField with source ActionCreate, and nothing is stored.
        AccountsChangeInfo refused = storage.createAccount(template(EAccountType.Sip, "", "example.com", true));
        assertTrue(refused.hasError());
        assertEquals(EAccountError.EmptyMandatoryField.ordinal(), refused.error.getCode());
        assertEquals(IAccountError.EAccountErrorSource.ActionCreate, refused.error.getSource());
        assertTrue(storage.getAccounts().isEmpty());

        // The same incomplete template, disabled, is accepted; the check runs only when an account
        // is enabled.
        Account account = storage.createAccount(template(EAccountType.Sip, "", "example.com", false)).getAddedAccounts().get(0);
        AccountData.Transaction enable = account.getData().getTransaction();
        enable.set(EAccountSetting.Enabled, true);
        // The error carries the source passed in, ActionEnable here, and the account stays
        // disabled.
        AccountsChangeInfo changes = storage.updateAccount(account, enable, IAccountError.EAccountErrorSource.ActionEnable);
        assertEquals(EAccountError.EmptyMandatoryField.ordinal(), changes.error.getCode());
        assertEquals(IAccountError.EAccountErrorSource.ActionEnable, changes.error.getSource());
        assertFalse(account.isEnabled());
        // The message comes from the tEmptyMandatoryField string resource.
        assertEquals(mContext.getString(com.lanvino.common.R.string.tEmptyMandatoryField), changes.error.getMessage(mContext, account.getData()));

        // Without a licence even a complete account stays disabled, also when read back.
        storage.setLicenseChecker(() -> false);
        Account complete = storage.createAccount(template(EAccountType.Sip, "bob", "example.com", false)).getAddedAccounts().get(0);
        AccountData.Transaction enableComplete = complete.getData().getTransaction();
        enableComplete.set(EAccountSetting.Enabled, true);
        AccountsChangeInfo unlicensed = storage.updateAccount(complete, enableComplete, IAccountError.EAccountErrorSource.ActionEnable);
        // With the user name present, the licence check is what fails, so the code is
        // LicenseCheckFailed.
        assertEquals(EAccountError.LicenseCheckFailed.ordinal(), unlicensed.error.getCode());
        assertFalse(complete.isEnabled());
    }

    @Test
    public void unlicensedReadDisablesEnabledAccounts()
    {
        AccountsStorage storage = new AccountsStorage(Settings.get(mContext), mContext, () -> true);
        Account account = storage.createAccount(template(EAccountType.Sip, "alice", "example.com", true)).getAddedAccounts().get(0);
        assertTrue(account.isEnabled());

        storage.setLicenseChecker(() -> false);
        // Rereading with a failing licence check disables an account that was enabled, and reports
        // Enabled among that account's changed settings.
        AccountsChangeInfo changes = storage.readAccounts();

        assertTrue(changes.getChangedSettings(account).contains(EAccountSetting.Enabled));
        assertFalse(account.isEnabled());
        // No enabled SIP account is left, so there is no primary account.
        assertNull(storage.getPrimaryAccount());
    }

    @Test
    public void filtersCombine()
    {
        AccountsStorage storage = new AccountsStorage(Settings.get(mContext), mContext, () -> true);
        // Three accounts: enabled SIP alice, disabled SIP carol and enabled XMPP bob.
        Account sip = storage.createAccount(template(EAccountType.Sip, "alice", "example.com", true)).getAddedAccounts().get(0);
        Account sipOff = storage.createAccount(template(EAccountType.Sip, "carol", "example.com", false)).getAddedAccounts().get(0);
        Account xmpp = storage.createAccount(template(EAccountType.Xmpp, "bob", "chat.example.com", true)).getAddedAccounts().get(0);

        assertTrue(AccountsFilter.ENABLED_SIP.pass(sip));
        assertFalse(AccountsFilter.ENABLED_SIP.pass(sipOff));
        assertFalse(AccountsFilter.ENABLED_SIP.pass(xmpp));

        assertTrue(OrFilter.get(AccountsFilter.SIP, AccountsFilter.XMPP).pass(xmpp));
        assertFalse(OrFilter.get(AccountsFilter.SMSAPI, AccountsFilter.XMPP).pass(sip));
        // An OrFilter with no filters passes nothing, while an AndFilter with none passes
        // everything.
        assertFalse(OrFilter.get().pass(sip));

        assertTrue(NotFilter.get(AccountsFilter.ENABLED).pass(sipOff));
        assertFalse(NotFilter.get(AccountsFilter.ENABLED).pass(sip));

        assertTrue(AndFilter.get().pass(sipOff));
        // SIP and not enabled leaves only carol.
        assertEquals(1, storage.getAccounts(AndFilter.get(AccountsFilter.SIP, NotFilter.get(AccountsFilter.ENABLED))).size());
        // alice matches the enabled SIP filter and bob the enabled XMPP filter.
        assertEquals(2, storage.getAccounts(OrFilter.get(AccountsFilter.ENABLED_SIP, AccountsFilter.ENABLED_XMPP)).size());
        // The user@domain string is matched together with the account type, so only bob's XMPP
        // account passes.
        assertEquals(1, storage.getAccounts(AccountsFilter.USER_AT_DOMAIN("bob@chat.example.com", EAccountType.Xmpp)).size());
    }
}
