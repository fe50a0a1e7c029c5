/*
 * Job test of typing notifications over XMPP between two accounts on the same phone. It subscribes
 * to BriaGraph's composing source and records each event as "conversationId:flag". Sending a first
 * message creates the other side's conversation, which is found by remote key and chat type.
 * Toggling composing on the sender's conversation must then show up as events carrying the
 * receiver's conversation id, true before false.
 */
package com.lanvino.common.controller.im;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;

import android.app.Application;

import com.lanvino.common.AppStartForJobTests;
import com.lanvino.common.controller.contacts.buddy.XmppBuddyJobTest;
import com.lanvino.common.controller.im.roomdb.entities.ChatType;
import com.lanvino.common.controller.im.storiodb.entities.ImConversationData;
import com.lanvino.common.controller.license.aml.StoreLicensingStandIn;
import com.lanvino.common.modules.BriaGraph;
import com.lanvino.common.util.im.Participant;
import com.lanvino.common.util.im.ParticipantsSet;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * Alice starts an XMPP chat with bob, an account of the same phone, and types in it: from the first
 * message on, bob's conversation shows her typing and its end.
 */
@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class, instrumentedPackages = "jobs.xmpptyping")
public class XmppTypingJobTest {

    @After
    public void tearDown() {
        StoreLicensingStandIn.setLicensed(false);
    }

    @Test
    public void typingInANewChatShowsAtTheOtherSide() {
        StoreLicensingStandIn.setLicensed(true);
        AppStartForJobTests.start();
        XmppBuddyJobTest.connectedXmppAccount("alice", "example.com");
        XmppBuddyJobTest.connectedXmppAccount("bob", "example.com");
        IImData imData = BriaGraph.INSTANCE.getImData();
        IChatApi chatApi = BriaGraph.INSTANCE.getChatApi();
        // A thread-safe list, because events may be delivered on another thread while waitFor
        // reads it.
        List<String> composing = new CopyOnWriteArrayList<>();
        // Subscribed before any message is sent, so every composing event from the start is
        // recorded.
        BriaGraph.INSTANCE.isComposingSource().getObservable()
                .subscribe(event -> composing.add(event.getConversationId() + ":" + event.isComposing()));

        ParticipantsSet participants = new ParticipantsSet();
        participants.add(new Participant("bob@example.com", Participant.EParticipantType.XMPP, "alice@example.com"));
        ImConversationData aliceToBob = chatApi.initImConversation(participants).getImConversationData();
        assertNotNull(aliceToBob);
        // The first message is what creates bob's side of the chat; until then there is no
        // conversation id to wait on.
        assertEquals(0, chatApi.sendMessage(aliceToBob.getId(), "Hi Bob").getCode());
        AppStartForJobTests.waitFor("bob's conversation with alice", () ->
                imData.getConversationByRemoteKeyAndType("XMPP|bob@example.com|alice@example.com", ChatType.XMPP.getTypeId()) != null);
        // bob's conversation id differs from alice's, and it is the id the composing events must
        // carry.
        long bobToAlice = imData.getConversationByRemoteKeyAndType("XMPP|bob@example.com|alice@example.com", ChatType.XMPP.getTypeId()).getId();

        // Composing is set on alice's conversation, but the expected event names bob's
        // conversation.
        chatApi.setComposingMessage(aliceToBob.getId(), ChatType.XMPP, true);
        AppStartForJobTests.waitFor("alice typing at bob's", () -> composing.contains(bobToAlice + ":true"));
        chatApi.setComposingMessage(aliceToBob.getId(), ChatType.XMPP, false);
        AppStartForJobTests.waitFor("alice stopping at bob's", () -> composing.contains(bobToAlice + ":false"));
        // The first recorded event is bob's true. Sending the message produced no composing event
        // before it.
        assertEquals(bobToAlice + ":true", composing.get(0));
    }
}
