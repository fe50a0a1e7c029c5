/*
 * Checks the older Account class on its own, with no registration manager. It covers how set
 * stages values until applyChanges commits them, how disable and enable move the account status,
 * and how isMatching and getMissingMandatoryField judge accounts built from the same SIP template.
 * Each test gets a fresh Account from sipAccount, so the tests share no state.
 */
package com.lanvino.common.controller.accounts_old;

import android.app.Application;

import com.lanvino.common.controller.settings.EAccountSetting;
import com.lanvino.common.controller.settings.branding.AccountTemplate;
import com.lanvino.common.controller.settings.branding.EAccTemplateType;
import com.lanvino.common.controller.settings.branding.EAccountType;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
public class AccountTest {

    /**
     * Sets user name, domain and password, so no mandatory field is missing until a test clears
     * one.
     */
    private static Account sipAccount() {
        AccountTemplate template = new AccountTemplate(1, "SIP", EAccountType.Sip, EAccTemplateType.Generic, "", false);
        template.set(EAccountSetting.UserName, "alice");
        template.set(EAccountSetting.Domain, "example.com");
        template.set(EAccountSetting.Password, "secret");
        return new Account(template);
    }

    @Test
    public void changesWaitUntilApplied() {
        Account account = sipAccount();
        // The value is only staged: hasChanges turns true, but getInt still reads 0 and no
        // re-register is flagged; only the later Domain change sets that flag.
        account.set(EAccountSetting.NewVMCount, 3);
        assertTrue(account.hasChanges());
        assertFalse(account.isReregisterRequired());
        assertEquals(0, account.getInt(EAccountSetting.NewVMCount));

        account.set(EAccountSetting.Domain, "other.example.com");
        assertTrue(account.isReregisterRequired());
        // Commits both staged values and clears both flags, so NewVMCount reads 3 and Domain reads
        // its new value.
        account.applyChanges();
        assertFalse(account.hasChanges());
        assertFalse(account.isReregisterRequired());
        assertEquals(3, account.getInt(EAccountSetting.NewVMCount));
        assertEquals("other.example.com", account.getStr(EAccountSetting.Domain));
    }

    @Test
    public void disablingDisablesTheStatusAndMatchingIsByTypeUserAndDomain() {
        Account account = sipAccount();
        assertEquals(EAccountStatus.Unregistered, account.getAccountStatus());
        account.disable();
        assertFalse(account.isEnabled());
        assertFalse(account.getAccountStatus().isEnabled());
        account.enable();
        assertEquals(EAccountStatus.Unregistered, account.getAccountStatus());

        Account same = sipAccount();
        // An empty password does not stop the match, since matching goes by type, user name and
        // domain, but it makes Password the missing mandatory field; a different user name then
        // breaks the match.
        same.set(EAccountSetting.Password, "");
        same.applyChanges();
        assertTrue(account.isMatching(same));
        assertEquals(EAccountSetting.Password, same.getMissingMandatoryField());
        same.set(EAccountSetting.UserName, "bob");
        same.applyChanges();
        assertFalse(account.isMatching(same));
    }
}
