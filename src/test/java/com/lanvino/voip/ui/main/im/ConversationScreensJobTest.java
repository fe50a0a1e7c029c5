/*
 * Registers SIP accounts for alice and bob and sends one message from alice to bob through the
 * chat API. The chat tab then lists two conversations, one on each side. The test opens alice's
 * conversation from its row, sends a typed reply, and follows the reply from storage to the
 * screen's list. Each step waits on the coordinator's visible screens or on the stored and shown
 * message status, and the reply helper finds the reply's row in the message adapter.
 */
package com.lanvino.voip.ui.main.im;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.support.v7.widget.RecyclerView;
import android.view.ViewGroup;
import android.widget.TextView;

import com.lanvino.common.AppDevice;
import com.lanvino.common.AppStartForJobTests;
import com.lanvino.common.controller.im.IImData;
import com.lanvino.common.controller.im.adapter.InstantMessageListAdapter;
import com.lanvino.common.controller.im.storiodb.entities.InstantMessageData;
import com.lanvino.common.controller.license.aml.StoreLicensingStandIn;
import com.lanvino.common.customelements.internal.views.tabs.SimpleTab;
import com.lanvino.common.modules.BriaGraph;
import com.lanvino.common.ui.util.EScreenSet;
import com.lanvino.common.uiframework.screens.ScreenManager;
import com.lanvino.common.uireusable.datatypes.MessageListItemData;
import com.lanvino.common.util.im.Participant;
import com.lanvino.common.util.im.ParticipantsSet;
import com.lanvino.voip.R;
import com.lanvino.voip.ui.main.MainActivity;
import com.lanvino.voip.ui.main.coordinator.PhoneCoordinatorScreen;
import com.lanvino.voip.ui.main.misc.EScreenList;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import java.util.List;

/**
 * The chat tab lists alice's and bob's conversations of a message sent through the SDK stand-in;
 * alice's opens from its row, and a reply typed and sent there is stored, delivered and shown so.
 */
@RunWith(RobolectricTestRunner.class)
@Config(instrumentedPackages = "jobs.conversationscreens")
public class ConversationScreensJobTest {

    // SipChatApi stores a sent message as 1 and marks it 2 once the far end took it.
    private static final int DELIVERED = 2;

    @After
    public void tearDown() {
        StoreLicensingStandIn.setLicensed(false);
    }

    @Test
    public void chatTabListsTheConversationsAndAReplyTypedInOneIsSentAndShownDelivered() throws Exception {
        // The licensed flag goes on before start, and tearDown turns it off again.
        StoreLicensingStandIn.setLicensed(true);
        AppDevice.finishWizard();
        AppDevice device = new AppDevice();
        MainActivity activity = (MainActivity) device.start();
        AppStartForJobTests.registeredSipAccount("alice", "example.com");
        AppStartForJobTests.registeredSipAccount("bob", "example.com");
        ParticipantsSet participants = new ParticipantsSet();
        // The participant is bob as a SIP address, on alice's account, which is given as the
        // participant's third argument.
        participants.add(new Participant("bob@example.com", Participant.EParticipantType.SIP, "alice@example.com"));
        // The conversation id is kept to pick alice's row out of the two and to read that
        // conversation's last message.
        long aliceToBob = BriaGraph.INSTANCE.getChatApi().initImConversation(participants).getImConversationData().getId();
        BriaGraph.INSTANCE.getChatApi().sendMessage(aliceToBob, "Hello Bob");
        // Bob's copy arriving within 200 ms of alice's would be dropped as a duplicate.
        Thread.sleep(250);

        PhoneCoordinatorScreen main = (PhoneCoordinatorScreen) activity.getCoordinator();
        ScreenManager screens = activity.getNewScreenManager();
        List<SimpleTab> tabs = main.getTabsLayout().getTabs();
        // If no tab matches, chat stays -1 and the assertion fails; with several matches the last
        // one wins.
        int chat = -1;
        for (int i = 0; i < tabs.size(); i++) {
            if (EScreenSet.CHAT.getName().equals(tabs.get(i).name)) {
                chat = i;
            }
        }
        assertTrue("no chat tab", chat >= 0);
        // The click is delivered through the coordinator's tab handler rather than through a tab
        // view.
        main.onTabClicked(main.getTabsLayout(), chat);
        device.runUntil(() -> main.getVisibleScreens().contains(EScreenList.CONVERSATION_LIST), "the chat tab");

        ConversationListScreen<?> list = (ConversationListScreen<?>) screens.getScreen(EScreenList.CONVERSATION_LIST);
        RecyclerView rows = list.getLayout().findViewById(R.id.conversation_list_screen_recycler_view);
        // Both rows must be present before the row order is inspected.
        device.runUntil(() -> rows.getAdapter().getItemCount() == 2, "the two conversations");
        assertEquals(2, rows.getAdapter().getItemCount());

        // Alice's conversation opens from its row; a reply typed there is sent from the screen.
        int row = list.getPresenter().getDataProvider().getItemAt(0).getId() == aliceToBob ? 0 : 1;
        // A tap lands on the row's content, the first child of the recycler's item container.
        ViewGroup container = rows.findViewHolderForAdapterPosition(row).itemView.findViewById(R.id.recycler_item_container);
        container.getChildAt(0).performClick();
        // The row was chosen by id: if row 0 holds aliceToBob it is used, otherwise row 1.
        device.runUntil(() -> main.getVisibleScreens().contains(EScreenList.CONVERSATION), "the conversation");
        ConvScreen<?> conversation = (ConvScreen<?>) screens.getScreen(EScreenList.CONVERSATION);
        TextView input = conversation.getLayout().findViewById(R.id.compose_message_text);
        input.setText("Are you there?");
        conversation.getLayout().findViewById(R.id.compose_message_send_message).performClick();

        IImData imData = BriaGraph.INSTANCE.getImData();
        // A status of 1, stored but not yet taken by the far end, keeps this waiting; only 2 ends
        // the wait.
        device.runUntil(() -> {
            InstantMessageData last = imData.getLastMessageForConversation(aliceToBob);
            return "Are you there?".equals(last.getMessage()) && last.getStatus() == DELIVERED;
        }, "the reply to be delivered");
        // After a send the compose field is expected to be empty.
        assertEquals("", input.getText().toString());
        RecyclerView messages = conversation.getLayout().findViewById(R.id.conversation_screen_recycler_view);
        InstantMessageListAdapter shown = (InstantMessageListAdapter) messages.getAdapter();
        // The adapter may show the reply before its status updates, so both its presence and its
        // delivered status are awaited.
        device.runUntil(() -> reply(shown) != null && reply(shown).getStatus() == DELIVERED, "the reply shown delivered");
        assertTrue(reply(shown).isOutgoing());
    }

    /** The row of the conversation screen's list that holds the reply, or null. */
    private static MessageListItemData reply(InstantMessageListAdapter shown) {
        // Scans from the top and returns the first match; an empty adapter gives null, which the
        // waits treat as not yet shown.
        for (int i = 0; i < shown.getItemCount(); i++) {
            if ("Are you there?".equals(shown.getItemAt(i).getRawText())) {
                return shown.getItemAt(i);
            }
        }
        return null;
    }
}
