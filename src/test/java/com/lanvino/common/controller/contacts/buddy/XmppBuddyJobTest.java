/*
 * Job test that starts the whole app through AppStartForJobTests, with licensing turned on, and
 * reaches the buddy logic through BriaGraph's XmppBuddies. addXmppBuddy returns its result
 * immediately, but the roster entry appears later. So waitFor polls getBuddy with an
 * account-plus-JID key before the duplicate add is tried. connectedXmppAccount is public and
 * static so the other job tests can reuse it to create an account and block until it is usable.
 * tearDown turns licensing back off so it does not carry into later tests.
 */
package com.lanvino.common.controller.contacts.buddy;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import android.app.Application;

import com.lanvino.common.AppStartForJobTests;
import com.lanvino.common.controller.accounts.core.Account;
import com.lanvino.common.controller.accounts.core.IAccounts;
import com.lanvino.common.controller.license.aml.StoreLicensingStandIn;
import com.lanvino.common.controller.settings.EAccountSetting;
import com.lanvino.common.controller.settings.branding.AccountTemplate;
import com.lanvino.common.controller.settings.branding.EAccTemplateType;
import com.lanvino.common.controller.settings.branding.EAccountType;
import com.lanvino.common.modules.BriaGraph;
import com.lanvino.common.xmpp.BareJid;
import com.lanvino.common.controller.im.XmppChatParticipantKey;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

/** Two XMPP accounts of this phone on the SDK stand-in's server: alice adds bob as a buddy, once. */
@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class, instrumentedPackages = "jobs.xmppbuddy")
public class XmppBuddyJobTest {

    @After
    public void tearDown() {
        // Licensing is switched through a static call, so it is reset here after every run.
        StoreLicensingStandIn.setLicensed(false);
    }

    @Test
    public void addedBuddyIsInTheRosterAndCannotBeAddedTwice() {
        // Switched on before start(), so the app starts up licensed.
        StoreLicensingStandIn.setLicensed(true);
        AppStartForJobTests.start();
        Account alice = connectedXmppAccount("alice", "example.com");
        XmppBuddies buddies = BriaGraph.INSTANCE.getXmppBuddies();
        // getBuddy finds buddies per account, so the key pairs alice's account identifier with
        // bob's bare JID on alice's own domain.
        XmppChatParticipantKey bobForAlice = new XmppChatParticipantKey(alice.getIdentifier(), BareJid.Companion.from("bob@example.com"));

        // Only the user part is given here. The wait below looks bob up under the full JID on
        // alice's domain, so the add must have completed the name with the account's domain.
        assertEquals(AddNewXmppBuddyResult.OK, buddies.addXmppBuddy(alice, "bob", "Bob"));
        AppStartForJobTests.waitFor("bob in alice's roster", () -> buddies.getBuddy(bobForAlice) != null);

        // The same contact, given in full form and under another display name, is still reported
        // as already existing. Neither the full form nor the new name makes it a second buddy.
        assertEquals(AddNewXmppBuddyResult.BuddyAlreadyExists, buddies.addXmppBuddy(alice, "bob@example.com", "Bobby"));
    }

    /**
     * Builds an XMPP account from a generic template with user name, domain and password. It fails
     * the test if createAccount reports an error, then blocks until the account can perform XMPP
     * operations.
     */
    public static Account connectedXmppAccount(String user, String domain) {
        AccountTemplate template = new AccountTemplate(1, "XMPP", EAccountType.Xmpp, EAccTemplateType.Generic, "", false);
        template.set(EAccountSetting.UserName, user);
        template.set(EAccountSetting.Domain, domain);
        template.set(EAccountSetting.Password, "secret");
        IAccounts.CreateAccountResult result = BriaGraph.INSTANCE.getAccounts().createAccount(template);
        assertNull(result.error);
        // The waitFor label is built from the user name so a timeout names the account that never
        // connected.
        AppStartForJobTests.waitFor(user + " to connect", () -> result.account.canPerformXmppOperations());
        return result.account;
    }
}
