/*
 * Starts the whole app through AppStartForJobTests, then reads the licence controller and the
 * account list from the shared object graph, so it sees the same objects the app built. The
 * licence state is read before and after an account is created from a template. This shows that
 * the refused creation neither changes the licence nor leaves an account behind.
 */
package com.lanvino.common.controller.license;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Application;

import com.lanvino.common.AppStartForJobTests;
import com.lanvino.common.R;
import com.lanvino.common.controller.accounts.core.EAccountError;
import com.lanvino.common.controller.accounts.core.IAccountError;
import com.lanvino.common.controller.accounts.core.IAccounts;
import com.lanvino.common.controller.settings.EAccountSetting;
import com.lanvino.common.controller.settings.branding.AccountTemplate;
import com.lanvino.common.controller.settings.branding.EAccTemplateType;
import com.lanvino.common.controller.settings.branding.EAccountType;
import com.lanvino.common.modules.BriaGraph;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

/**
 * With the store answering "not licensed", the started app stays unlicensed and no account can be
 * enabled.
 */
@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class, instrumentedPackages = "jobs.unpaidlicence")
public class UnpaidLicenceJobTest {

    @Test
    public void unpaidAppStaysRefused() {
        Application app = AppStartForJobTests.start();
        LicenseController licence = BriaGraph.INSTANCE.getLicenseController();

        assertFalse(licence.isLicensed());

        // The template is given a user name, domain and password, so the error expected below is
        // the licence one, not one about missing credentials.
        AccountTemplate template = new AccountTemplate(1, "SIP", EAccountType.Sip, EAccTemplateType.Generic, "", false);
        template.set(EAccountSetting.UserName, "alice");
        template.set(EAccountSetting.Domain, "example.com");
        template.set(EAccountSetting.Password, "secret");
        IAccounts.CreateAccountResult result = BriaGraph.INSTANCE.getAccounts().createAccount(template);

        // The error code is compared with the ordinal of LicenseCheckFailed, so the code is that
        // ordinal, and the source marks the create action.
        assertEquals(EAccountError.LicenseCheckFailed.ordinal(), result.error.getCode());
        assertEquals(IAccountError.EAccountErrorSource.ActionCreate, result.error.getSource());
        // The message is resolved with the app context and the account data from the result, so a
        // refused result still carries an account object even though none is stored.
        assertEquals(app.getString(R.string.tLicenseCheckFailed), result.error.getMessage(app, result.account.getData()));
        // The list of stored accounts stays empty after the refusal.
        assertTrue(BriaGraph.INSTANCE.getAccounts().getAccounts().isEmpty());
        assertFalse(licence.isLicensed());
    }
}
