/*
 * Job test of the two-way XMPP subscription flow between two accounts on the same phone. A buddy
 * add on one account turns into a BuddyRequest on the other, which is found through requestsOf and
 * accepted with handleXmppResponse. Presence and subscription state then arrive asynchronously, so
 * each step polls with waitFor before asserting. Licensing and the IM feature purchase are static
 * switches set at the start and cleared in tearDown. The own-presence change made through
 * BriaGraph is what the second account reports to the first.
 */
package com.lanvino.common.controller.contacts.buddy;

import static com.lanvino.common.controller.contacts.buddy.XmppBuddyJobTest.connectedXmppAccount;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.NotificationManager;
import android.content.Context;

import com.lanvino.common.AppStartForJobTests;
import com.lanvino.common.controller.accounts.core.Account;
import com.lanvino.common.controller.billing.EBillingItem;
import com.lanvino.common.controller.billing.StoreBillingStandIn;
import com.lanvino.common.controller.im.XmppChatParticipantKey;
import com.lanvino.common.controller.license.aml.StoreLicensingStandIn;
import com.lanvino.common.controller.notifications.NotificationParams.ENotificationType;
import com.lanvino.common.controller.presence.OwnPresence;
import com.lanvino.common.controller.presence.refactoring.EPresenceStatus;
import com.lanvino.common.modules.BriaGraph;
import com.lanvino.common.xmpp.BareJid;
import com.lanvino.common.xmpp.XmppSubscriptionState;
import com.lanvino.voip.service.BriaVoipService;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import java.util.List;
import java.util.stream.Collectors;

/**
 * Two XMPP accounts of this phone, on two domains (so neither accepts the other's request by itself):
 * alice asks bob for his presence, bob accepts from the request, alice sees bob's presence and then the
 * change of this phone's own presence to Away, picked from the statuses offered; bob's accept asks alice back,
 * and once she accepts, both subscriptions are two-way and alice still sees bob's presence.
 */
@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class, instrumentedPackages = "jobs.xmppbuddyrequest")
public class XmppBuddyRequestJobTest {

    /**
     * Both switches are cleared here because they are set through static calls and would otherwise
     * carry into the next test.
     */
    @After
    public void tearDown() {
        StoreLicensingStandIn.setLicensed(false);
        StoreBillingStandIn.setPurchased(EBillingItem.IMPSFeature.name(), false);
    }

    @Test
    public void acceptedRequestShowsTheBuddysPresenceAndItsChanges() {
        StoreLicensingStandIn.setLicensed(true);
        // Buddy requests are kept only while the IM & presence feature is bought.
        StoreBillingStandIn.setPurchased(EBillingItem.IMPSFeature.name(), true);
        // start() returns the Context used below for the notification service and for reading
        // presence notes.
        Context context = AppStartForJobTests.start();
        NotificationManager notifications = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
        // Only builds and creates the service, so its onCreate runs but it is never started.
        Robolectric.buildService(BriaVoipService.class).create();
        Account alice = connectedXmppAccount("alice", "example.com");
        Account bob = connectedXmppAccount("bob", "example.net");
        XmppBuddies buddies = BriaGraph.INSTANCE.getXmppBuddies();
        BuddyRequests requests = BriaGraph.INSTANCE.getBuddyRequests();
        // Key for bob as seen from alice's account; the presence and subscription checks below all
        // read through it.
        XmppChatParticipantKey bobForAlice = new XmppChatParticipantKey(alice.getIdentifier(), BareJid.Companion.from("bob@example.net"));

        assertEquals(AddNewXmppBuddyResult.OK, buddies.addXmppBuddy(alice, "bob@example.net", "Bob"));
        // The request reaches bob asynchronously. requestsOf keeps only the requests belonging to
        // bob's account.
        AppStartForJobTests.waitFor("alice's request at bob", () -> requestsOf(requests, bob).size() == 1);
        BuddyRequest request = requestsOf(requests, bob).get(0);
        // The request names the requester by alice's bare JID.
        assertEquals("alice@example.com", request.getUri());
        // The notification is looked up by an id equal to the ordinal of the subscription-request
        // notification type.
        AppStartForJobTests.waitFor("the buddy request notification",
                () -> shadowOf(notifications).getNotification(ENotificationType.XmppSubscRequest.ordinal()) != null);

        // Accepting removes the request right away; the count is checked without waiting.
        requests.handleXmppResponse(request, IBuddyRequest.EXmppResponseType.Accept);
        assertEquals(0, requestsOf(requests, bob).size());
        // Each getBuddy result is re-fetched and null-checked in order: first the buddy, then its
        // presence, then the status.
        AppStartForJobTests.waitFor("bob's presence at alice", () -> buddies.getBuddy(bobForAlice) != null
                && buddies.getBuddy(bobForAlice).getPresence() != null
                && buddies.getBuddy(bobForAlice).getPresence().getStatus() == EPresenceStatus.Available);

        // Away must be among the offered statuses; otherwise setting it would not test a choice
        // the user could make.
        assertTrue(BriaGraph.INSTANCE.getPresenceStatuses().getList().contains(EPresenceStatus.Away));
        // This sets the phone's own presence, shared by both accounts. So bob, as seen from alice,
        // turns Away with the same note.
        BriaGraph.INSTANCE.getOwnPresenceManager().updateAndSavePresence(new OwnPresence(EPresenceStatus.Away, "back soon"));
        // The note is read through getPresenceNote(context), which needs the app Context.
        AppStartForJobTests.waitFor("bob's Away at alice", () -> buddies.getBuddy(bobForAlice).getPresence().getStatus() == EPresenceStatus.Away
                && "back soon".equals(buddies.getBuddy(bobForAlice).getPresence().getPresenceNote(context)));

        // bob's accept asked alice back; once she accepts, both subscriptions are two-way and alice
        // still sees bob's presence.
        AppStartForJobTests.waitFor("bob's request at alice", () -> requestsOf(requests, alice).size() == 1);
        // Accepts the request from bob that appeared at alice's account.
        requests.handleXmppResponse(requestsOf(requests, alice).get(0), IBuddyRequest.EXmppResponseType.Accept);
        XmppChatParticipantKey aliceForBob = new XmppChatParticipantKey(bob.getIdentifier(), BareJid.Companion.from("alice@example.com"));
        // Waits until both directions are InOut: bob in alice's roster and alice in bob's. alice's
        // key is checked for null first because her entry at bob may not exist yet.
        AppStartForJobTests.waitFor("the two-way subscriptions", () -> buddies.getBuddy(bobForAlice).getSubscription() == XmppSubscriptionState.InOut
                && buddies.getBuddy(aliceForBob) != null && buddies.getBuddy(aliceForBob).getSubscription() == XmppSubscriptionState.InOut);
        // Renegotiating the subscription leaves the Away status already seen in place.
        assertEquals(EPresenceStatus.Away, buddies.getBuddy(bobForAlice).getPresence().getStatus());
    }

    /**
     * The request list spans all accounts, so an account's requests are picked out by comparing
     * the request's account nickname with the account's nickname.
     */
    private static List<BuddyRequest> requestsOf(BuddyRequests requests, Account account) {
        return requests.getBuddyRequestsList(IBuddyRequest.EBuddyRequestType.Xmpp).stream()
                .filter(request -> request.getAccountNickname().equals(account.getNickname())).collect(Collectors.toList());
    }
}
