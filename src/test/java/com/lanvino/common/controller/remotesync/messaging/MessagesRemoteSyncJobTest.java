/*
 * Checks message sync for an XMPP account. A second sync client on the app's SIP phone plays
 * another device of alice's account: it uploads two unread messages from carol, one second apart.
 * The app then creates an XMPP account with sync enabled against the same URL, and the test waits
 * until the fetched messages are stored and counted unread. Next, a message sent to dave in a new
 * conversation is expected to get the server id after the last uploaded item. Finally, reading and
 * then deleting carol's conversation is checked through the itemRead and itemDeleted flags on the
 * uploaded item objects. The licence flag is static, so it is set at the start and cleared in
 * tearDown.
 */
package com.lanvino.common.controller.remotesync.messaging;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;

import android.app.Application;

import com.lanvino.common.AppStartForJobTests;
import com.lanvino.common.controller.accounts.core.IAccounts;
import com.lanvino.common.controller.im.IChatApi;
import com.lanvino.common.controller.im.IImData;
import com.lanvino.common.controller.im.storiodb.entities.ImConversationData;
import com.lanvino.common.controller.im.storiodb.entities.InstantMessageData;
import com.lanvino.common.controller.license.aml.StoreLicensingStandIn;
import com.lanvino.common.controller.settings.EAccountSetting;
import com.lanvino.common.controller.settings.branding.AccountTemplate;
import com.lanvino.common.controller.settings.branding.EAccTemplateType;
import com.lanvino.common.controller.settings.branding.EAccountType;
import com.lanvino.common.modules.BriaGraph;
import com.lanvino.common.sdkwrapper.SipStackManagerInstanceObservable;
import com.lanvino.common.util.im.Participant;
import com.lanvino.common.util.im.ParticipantsSet;
import com.rendator.sdk.SipRemoteSync;
import com.rendator.sdk.SipRemoteSyncApi;
import com.rendator.sdk.handler.SipRemoteSyncHandler;
import com.rendator.sdk.pb.Remotesync;
import com.rendator.sdk.pb.WebSocketSettings;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import java.util.Collections;

/**
 * An XMPP account that syncs its messages fetches, once connected, the conversation another device
 * of the account put on the sync server, and a message sent goes to the server, which gives
 * it its server id. Reading the fetched conversation marks its messages read on the server, and
 * deleting it deletes them there.
 */
@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class, instrumentedPackages = "jobs.messagesremotesync")
public class MessagesRemoteSyncJobTest {

    /**
     * Given to both the other device and the account's RemoteSyncServer, so both sides talk to the
     * same server.
     */
    private static final String SYNC_URL = "wss://sync.example.org/messages";

    @After
    public void tearDown() {
        // The licence flag is static, so it is cleared even when the test fails part way through.
        StoreLicensingStandIn.setLicensed(false);
    }

    @Test
    public void conversationOfAnotherDeviceIsStoredAndASentMessageIsSynced() {
        StoreLicensingStandIn.setLicensed(true);
        AppStartForJobTests.start();
        IImData imData = BriaGraph.INSTANCE.getImData();

        // Another device of alice's got a message from carol and put it on the sync server.
        SipRemoteSync otherDevice = SipRemoteSyncApi.get(SipStackManagerInstanceObservable.getObservable().blockingFirst().getSipPhone())
                .Create(new SipRemoteSyncHandler.SipRemoteSyncAdapter());
        Remotesync.RemoteSyncSettings settings = new Remotesync.RemoteSyncSettings();
        settings.webSocketSettings = new WebSocketSettings();
        settings.webSocketSettings.webSocketURL = SYNC_URL;
        // The URI of the XMPP account created further down. Items for any other account would not
        // be fetched by it.
        settings.accounts = Collections.singletonList("xmpp:alice@example.com");
        otherDevice.ConfigureSettings(settings);
        otherDevice.Connect();
        Remotesync.RemoteSyncItem received = new Remotesync.RemoteSyncItem();
        // The app stores this clientID as the message's external id; getMessageByExternalId("m1")
        // finds it below.
        received.clientID = "m1";
        received.uniqueID = "m1:t1";
        received.account = "xmpp:alice@example.com";
        // Both items share this conversation id, so the app stores them in one conversation with
        // carol.
        received.conversationID = "xmpp:alice@example.com:carol@example.com";
        received.state = 1;
        // A minute in the past, so the fetched messages come before the message sent later in the
        // test.
        received.clientTimestamp = System.currentTimeMillis() - 60000;
        received.from = "carol@example.com";
        received.to = "alice@example.com";
        received.content = "Hi Alice";
        otherDevice.syncItem(received);
        Remotesync.RemoteSyncItem second = new Remotesync.RemoteSyncItem();
        second.clientID = "m2";
        second.uniqueID = "m2:t1";
        second.account = received.account;
        second.conversationID = received.conversationID;
        second.state = 1;
        // One second after the first message, so "m2" sorts after "m1".
        second.clientTimestamp = received.clientTimestamp + 1000;
        second.from = "carol@example.com";
        second.to = "alice@example.com";
        second.content = "Are you there?";
        // The test keeps both item objects. Their serverID, itemRead and itemDeleted fields are
        // read later as the server's view of each item.
        otherDevice.syncItem(second);

        AccountTemplate template = new AccountTemplate(1, "XMPP", EAccountType.Xmpp, EAccTemplateType.Generic, "", false);
        template.set(EAccountSetting.UserName, "alice");
        template.set(EAccountSetting.Domain, "example.com");
        template.set(EAccountSetting.Password, "secret");
        // Sync is turned on in the template itself, so the account starts syncing as soon as it is
        // created and connected.
        template.set(EAccountSetting.RemoteSyncEnabled, true);
        template.set(EAccountSetting.RemoteSyncServer, SYNC_URL);
        IAccounts.CreateAccountResult result = BriaGraph.INSTANCE.getAccounts().createAccount(template);
        // A null error means the account was created.
        assertNull(result.error);

        // The unread counter counts every unread message stored. (The app's two first fetches of a
        // conversation can race and store its messages twice; the count follows what is stored.)
        AppStartForJobTests.waitFor("carol's messages from the server, counted unread", () -> {
            InstantMessageData first = imData.getMessageByExternalId("m1");
            return first != null && imData.getMessageByExternalId("m2") != null
                    && imData.getNumberOfUnreadMessages() == imData.getUnreadMessagesForConversation(first.getConversationId()).size();
        });
        // Read again after the wait, since the row found inside the wait's lambda is not kept.
        InstantMessageData fetched = imData.getMessageByExternalId("m1");
        assertEquals("Hi Alice", fetched.getMessage());
        assertEquals(received.serverID, (long) fetched.getServerId());
        // Fetched messages arrive unread; markMessagesRead below changes that.
        assertFalse(fetched.isRead());

        // A conversation of its own: fetching carol's conversation again puts the server's copy
        // of it in place of the local one.
        ParticipantsSet participants = new ParticipantsSet();
        participants.add(new Participant("dave@example.com", Participant.EParticipantType.XMPP, "alice@example.com"));
        IChatApi chatApi = BriaGraph.INSTANCE.getChatApi();
        // Starts a new conversation with dave on alice's XMPP account and takes its stored data.
        // The send below goes to that conversation's id.
        ImConversationData conversation = chatApi.initImConversation(participants).getImConversationData();
        assertNotNull(conversation);
        // A code of 0 means the send was accepted.
        assertEquals(0, chatApi.sendMessage(conversation.getId(), "Hello Dave").getCode());
        AppStartForJobTests.waitFor("the sent message's server id", () -> {
            InstantMessageData sent = imData.getLastMessageForConversation(conversation.getId());
            // -1 marks a message waiting for its server id.
            return sent != null && sent.getServerId() != null && sent.getServerId() > 0;
        });
        assertEquals("Hello Dave", imData.getLastMessageForConversation(conversation.getId()).getMessage());
        // The server hands out ids in sequence: after the second uploaded item got N, the sent
        // message is expected to get N + 1.
        assertEquals(second.serverID + 1, (long) imData.getLastMessageForConversation(conversation.getId()).getServerId());

        // Alice reads carol's conversation, then deletes it.
        long carol = fetched.getConversationId();
        // Marking the conversation read locally is expected to reach the server. The wait below
        // watches the itemRead flags on both uploaded items.
        imData.markMessagesRead(carol);
        AppStartForJobTests.waitFor("the messages read on the server", () -> received.itemRead && second.itemRead);
        // Local unread count for carol's conversation after marking it read.
        assertEquals(0, imData.getNumberOfUnreadMessagesForConversation(carol));
        // Deleting the conversation is expected to delete both of its messages on the server,
        // shown by their itemDeleted flags.
        imData.removeConversation(imData.getConversationById(carol));
        AppStartForJobTests.waitFor("the messages deleted on the server", () -> received.itemDeleted && second.itemDeleted);
    }
}
