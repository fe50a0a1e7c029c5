/*
 * Job test that sends an instant message between two registered SIP accounts on the same phone,
 * using BriaGraph's chat API and IM data store. A conversation is created from a ParticipantsSet,
 * then a message is sent in it. The test polls until the stored copy reaches the delivered status.
 * The unread counters are then checked: the single unread message belongs to the addressee's own
 * conversation, not to the sender's.
 */
package com.lanvino.common.controller.im;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;

import android.app.Application;

import com.lanvino.common.AppStartForJobTests;
import com.lanvino.common.controller.im.storiodb.entities.ImConversationData;
import com.lanvino.common.controller.im.storiodb.entities.InstantMessageData;
import com.lanvino.common.controller.license.aml.StoreLicensingStandIn;
import com.lanvino.common.modules.BriaGraph;
import com.lanvino.common.uireusable.datatypes.ChatParserResult;
import com.lanvino.common.util.im.Participant;
import com.lanvino.common.util.im.ParticipantsSet;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

/**
 * A message typed in a conversation goes out through the SDK stand-in, is stored and marked
 * delivered; the addressee is an account of the same phone, so it arrives there unread.
 */
@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class, instrumentedPackages = "jobs.sendinstantmessage")
public class SendInstantMessageJobTest {

    // SipChatApi stores a sent message as 1 and marks it 2 once the far end took it.
    private static final int DELIVERED = 2;

    @After
    public void tearDown() {
        StoreLicensingStandIn.setLicensed(false);
    }

    @Test
    public void sentMessageIsStoredDeliveredAndCountedUnreadByTheAddressee() throws Exception {
        StoreLicensingStandIn.setLicensed(true);
        AppStartForJobTests.start();
        AppStartForJobTests.registeredSipAccount("alice", "example.com");
        AppStartForJobTests.registeredSipAccount("bob", "example.com");
        IImData imData = BriaGraph.INSTANCE.getImData();
        IChatApi chatApi = BriaGraph.INSTANCE.getChatApi();
        // Baseline: the store starts with no unread messages, so the later count of 1 is the
        // delivered message.
        assertEquals(0, imData.getNumberOfUnreadMessages());

        ParticipantsSet participants = new ParticipantsSet();
        participants.add(new Participant("bob@example.com", Participant.EParticipantType.SIP, "alice@example.com"));
        // The conversation data in the parse result may be null; it is checked before its id is
        // used.
        ChatParserResult conversation = chatApi.initImConversation(participants);
        ImConversationData aliceToBob = conversation.getImConversationData();
        assertNotNull(aliceToBob);
        long conversationId = aliceToBob.getId();

        // A result code of 0 is taken as a successful send.
        assertEquals(0, chatApi.sendMessage(conversationId, "Hello Bob").getCode());
        // Bob's side takes the message a moment later: the same text stored within 200 ms of the
        // last message counts as a duplicate copy of it.
        Thread.sleep(250);

        // Polls the last message of the sender's conversation until its status reaches DELIVERED.
        AppStartForJobTests.waitFor("the message to be delivered", () -> {
            InstantMessageData sent = imData.getLastMessageForConversation(conversationId);
            return sent != null && sent.getStatus() == DELIVERED;
        });
        assertEquals("Hello Bob", imData.getLastMessageForConversation(conversationId).getMessage());
        // The global unread count is 1, but the sender's conversation has 0 unread. So the unread
        // message sits in a second conversation, the only one with unread messages.
        AppStartForJobTests.waitFor("bob's unread message", () -> imData.getNumberOfUnreadMessages() == 1);
        assertEquals(0, imData.getNumberOfUnreadMessagesForConversation(conversationId));
        assertEquals(1, imData.getNumberOfChatsWithUnreadMessages());
    }
}
