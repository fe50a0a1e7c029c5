/*
 * Tests AccountData against a plain Application, so the app's own application class is not
 * created. The first test shows that a transaction buffers its writes, and that applyUpdates
 * reports and copies over only the settings whose value differs. The second checks the identifier
 * format and that data built straight from a template counts as temporary.
 */
package com.lanvino.common.controller.accounts.core;

import android.app.Application;

import com.lanvino.common.controller.settings.EAccountSetting;
import com.lanvino.common.controller.settings.branding.AccountTemplate;
import com.lanvino.common.controller.settings.branding.EAccTemplateType;
import com.lanvino.common.controller.settings.branding.EAccountType;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import java.util.EnumSet;
import java.util.Set;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
public class AccountDataTest
{
    /**
     * Every test gets fresh data from a generic SIP template with id 1.
     */
    private static AccountData newSipAccountData()
    {
        return new AccountData(new AccountTemplate(1, "SIP", EAccountType.Sip, EAccTemplateType.Generic, "", false));
    }

    @Test
    public void transactionReportsOnlySettingsThatReallyChanged()
    {
        AccountData data = newSipAccountData();
        AccountData.Transaction transaction = data.getTransaction();
        transaction.set(EAccountSetting.UserName, "alice");
        // Setting the value the data already holds is still a write, but it must not show up as a
        // change.
        transaction.set(EAccountSetting.Domain, data.getStr(EAccountSetting.Domain));

        // The transaction reads its own values; the data is unchanged until they are applied.
        assertEquals("alice", transaction.getStr(EAccountSetting.UserName));
        // The template leaves the user name empty, and the transaction has not touched the data
        // yet.
        assertEquals("", data.getStr(EAccountSetting.UserName));
        assertTrue(transaction.hasUpdates());

        Set<EAccountSetting> changed = transaction.applyUpdates();

        // Domain is left out because its value did not change.
        assertEquals(EnumSet.of(EAccountSetting.UserName), changed);
        assertEquals("alice", data.getStr(EAccountSetting.UserName));
        // Applying empties the transaction, so applying it again would report nothing.
        assertFalse(transaction.hasUpdates());
    }

    @Test
    public void identifierIsTypeUserAndDomain()
    {
        AccountData data = newSipAccountData();
        data.set(EAccountSetting.UserName, "alice");
        data.set(EAccountSetting.Domain, "example.com");

        assertEquals(EAccountType.Sip, data.getType());
        // Example: type Sip, user alice and domain example.com join with '|' into
        // "Sip|alice|example.com".
        assertEquals("Sip|alice|example.com", data.getIdentifier());
        // Built from a template and never stored, the data is temporary; AccountsStorageTest
        // expects the opposite for an account read back from storage.
        assertTrue(data.isTemporary());
    }
}
