package com.lanvino.voip.ui.main.dialer;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.support.v7.widget.RecyclerView;
import android.telephony.PhoneNumberUtils;
import android.view.View;
import android.widget.EditText;

import com.lanvino.common.AppDevice;
import com.lanvino.common.AppStartForJobTests;
import com.lanvino.common.controller.accounts.core.Account;
import com.lanvino.common.controller.contacts.buddy.XmppBuddies;
import com.lanvino.common.controller.contacts.buddy.XmppBuddyJobTest;
import com.lanvino.common.controller.im.XmppChatParticipantKey;
import com.lanvino.common.controller.license.aml.StoreLicensingStandIn;
import com.lanvino.common.controller.phone.PhoneController;
import com.lanvino.common.modules.BriaGraph;
import com.lanvino.common.uiframework.activities.AbstractActivity;
import com.lanvino.common.uiframework.screens.AbstractScreen;
import com.lanvino.common.uireusable.adapters.T9ContactAdapter;
import com.lanvino.common.uireusable.dataprovider.IFilterableDataProvider;
import com.lanvino.common.util.t9.T9ListItem;
import com.lanvino.common.xmpp.BareJid;
import com.lanvino.voip.R;
import com.lanvino.voip.ui.main.misc.EScreenList;
import com.rendator.sdk.pb.Xmppvcard;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

// A sandbox of its own (the extra instrumented package matches no class): the app's singletons
// live as long as the process, so every start needs a fresh one.
@RunWith(RobolectricTestRunner.class)
@Config(instrumentedPackages = "sandbox.start.dialer")
public class DialerJobTest {

    @After
    public void tearDown() {
        // Runs after each test, even a failing one, so the licensed flag set at the start of a
        // test does not outlive it.
        StoreLicensingStandIn.setLicensed(false);
    }

    @Test
    public void digitsTypedOnTheKeypadShowInTheFieldAndTheCallButtonPlacesTheCall() {
        // Accounts are enabled only in a licensed app.
        StoreLicensingStandIn.setLicensed(true);
        // The wizard is finished before start(); the SIP account is registered after it.
        AppDevice.finishWizard();
        AppDevice device = new AppDevice();
        AbstractActivity main = (AbstractActivity) device.start();
        // The account's domain, example.com, becomes the host of the call URI asserted below.
        AppStartForJobTests.registeredSipAccount("alice", "example.com");
        AbstractScreen dialer = main.getNewScreenManager().getScreen(EScreenList.DIALER);
        View layout = dialer.getLayout();

        // Keys 2, 0, 0, 1 are tapped in that order.
        for (int id : new int[] {R.id.dialer_button_2, R.id.dialer_button_0, R.id.dialer_button_0, R.id.dialer_button_1}) {
            layout.findViewById(id).performClick();
        }
        // the field formats the number as it is typed
        String typed = ((EditText) layout.findViewById(R.id.dialer_edit)).getText().toString();
        // stripSeparators drops the formatting characters the field inserts, so only the digits
        // 2001 are compared.
        assertEquals("2001", PhoneNumberUtils.stripSeparators(typed));

        PhoneController phone = BriaGraph.INSTANCE.getPhoneCtrl();
        layout.findViewById(R.id.dialer_button_dial).performClick();
        // Waits until the phone controller reports exactly one call.
        device.runUntil(() -> phone.getCallCount() == 1, "the call to be placed");
        assertEquals("sip:2001@example.com", phone.getCallListCopy().get(0).getRemoteUri());
    }

    // A sandbox of its own too (a package that the class's one is not a prefix of, or Robolectric merges them).
    @Test
    @Config(instrumentedPackages = "jobs.dialer.t9")
    public void anXmppBuddysVCardNumberIsSuggestedByItsLeadingDigitsWithNoDeviceContacts() {
        // With no device contacts, typing the leading digits of an XMPP buddy's vCard number lists the buddy.
        StoreLicensingStandIn.setLicensed(true);
        AppDevice.finishWizard();
        // Only the permission is granted and no device contacts are added, so any T9 result has to
        // come from the XMPP buddy.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.READ_CONTACTS);
        AppDevice device = new AppDevice();
        AbstractActivity main = (AbstractActivity) device.start();
        // The connected-account helper comes from the XMPP buddy tests.
        Account alice = XmppBuddyJobTest.connectedXmppAccount("alice", "example.com");
        XmppBuddies buddies = BriaGraph.INSTANCE.getXmppBuddies();
        // The key pairs alice's account id with bob's bare JID and is used to look bob up among
        // the buddies.
        XmppChatParticipantKey bob = new XmppChatParticipantKey(alice.getIdentifier(), BareJid.Companion.from("bob@example.com"));
        buddies.addXmppBuddy(alice, "bob", "Bob");
        // Waits for bob's first vCard so that the one delivered below arrives after it.
        device.runUntil(() -> buddies.getBuddy(bob) != null && buddies.getBuddy(bob).getVCard() != null, "bob's vCard");

        // bob's server answers with a vCard that has his number (the stand-in server's vCards have none)
        Xmppvcard.XmppVCardDetail vCard = new Xmppvcard.XmppVCardDetail();
        // A single cell-phone entry, 5550100, is put on the vCard, shown with the name Bob.
        vCard.formattedname = "Bob";
        Xmppvcard.XmppVCardDetail.Telephone cell = new Xmppvcard.XmppVCardDetail.Telephone();
        cell.number = "5550100";
        cell.cell = true;
        vCard.telephoneListList.add(cell);
        // The event is handed to the aggregator directly, tagged with alice's account id and bob's
        // JID, as a fetched vCard would be.
        BriaGraph.INSTANCE.getXmppVCardEventAggregator().onVCardFetched(alice.getIdentifier(),
                new Xmppvcard.XmppVCardEvents.VCardFetchedEvent("bob@example.com", vCard));
        // Waits until bob's stored vCard carries a phone number.
        device.runUntil(() -> !buddies.getBuddy(bob).getVCard().getPhoneList().isEmpty(), "bob's number");

        View layout = main.getNewScreenManager().getScreen(EScreenList.DIALER).getLayout();
        // The digits 5, 5, 5 are the leading digits of 5550100.
        for (int id : new int[] {R.id.dialer_button_5, R.id.dialer_button_5, R.id.dialer_button_5}) {
            layout.findViewById(id).performClick();
        }
        RecyclerView results = layout.findViewById(R.id.multi_state_recycler_view);
        // The adapter's filterable data provider exposes the current search query and loading
        // state.
        IFilterableDataProvider<T9ListItem> t9 = ((T9ContactAdapter) results.getAdapter()).getAdvancedDataProvider();
        // Requiring both the full query "555" and no loading in progress means the counts below
        // come from the finished search, not from "5" or "55".
        device.runUntil(() -> "555".equals(t9.getSearchQuery()) && !t9.isDataLoading(), "the search for 555");
        // Exactly one match, Bob, is expected.
        assertEquals(1, results.getAdapter().getItemCount());
        assertEquals("Bob", t9.getItemAt(0).getDisplayName());
        assertEquals("5550100", t9.getItemAt(0).getNumber());
    }
}
