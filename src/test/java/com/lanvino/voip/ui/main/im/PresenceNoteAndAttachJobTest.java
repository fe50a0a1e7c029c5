/*
 * Uses a licensed app with a connected XMPP account for alice and one conversation with bob,
 * created by sending a message. The test opens the chat tab and reaches the presence screen
 * through the icon's content description. It types a note and checks that the own presence carries
 * the note after leaving. It then opens the single conversation row, where the attach button
 * reveals the gallery and file buttons and the image button opens the gallery screen.
 */
package com.lanvino.voip.ui.main.im;

import static com.lanvino.common.controller.contacts.buddy.XmppBuddyJobTest.connectedXmppAccount;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;

import com.lanvino.common.AppDevice;
import com.lanvino.common.controller.license.aml.StoreLicensingStandIn;
import com.lanvino.common.customelements.internal.views.tabs.SimpleTab;
import com.lanvino.common.modules.BriaGraph;
import com.lanvino.common.ui.util.EScreenSet;
import com.lanvino.common.uiframework.screens.ScreenManager;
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

import java.util.ArrayList;
import java.util.List;

/**
 * On the chat tab of alice's XMPP account, the presence icon opens the presence screen, where a
 * note typed is published on leaving; in alice's chat with bob, the attach button shows the gallery
 * and file buttons, and the gallery opens.
 */
@RunWith(RobolectricTestRunner.class)
@Config(instrumentedPackages = "sandbox.start.presencenoteandattach")
public class PresenceNoteAndAttachJobTest {

    @After
    public void tearDown() {
        StoreLicensingStandIn.setLicensed(false);
    }

    @Test
    public void aPresenceNoteTypedIsPublished_aChatsAttachButtonOpensTheGallery() {
        StoreLicensingStandIn.setLicensed(true);
        AppDevice.finishWizard();
        AppDevice device = new AppDevice();
        MainActivity activity = (MainActivity) device.start();
        connectedXmppAccount("alice", "example.com");
        ParticipantsSet participants = new ParticipantsSet();
        // Bob is on a different domain from alice's account and is typed as XMPP, matching the
        // account that was connected.
        participants.add(new Participant("bob@example.net", Participant.EParticipantType.XMPP, "alice@example.com"));
        long aliceToBob = BriaGraph.INSTANCE.getChatApi().initImConversation(participants).getImConversationData().getId();
        // The sent message creates the conversation that appears later as the chat list's only
        // row.
        BriaGraph.INSTANCE.getChatApi().sendMessage(aliceToBob, "Hello Bob");

        PhoneCoordinatorScreen main = (PhoneCoordinatorScreen) activity.getCoordinator();
        ScreenManager screens = activity.getNewScreenManager();
        List<SimpleTab> tabs = main.getTabsLayout().getTabs();
        // Every tab whose name matches the chat set is clicked; no index is kept.
        for (int i = 0; i < tabs.size(); i++) {
            if (EScreenSet.CHAT.getName().equals(tabs.get(i).name)) {
                main.onTabClicked(main.getTabsLayout(), i);
            }
        }
        device.runUntil(() -> main.getVisibleScreens().contains(EScreenList.CONVERSATION_LIST), "the chat tab");
        ArrayList<View> presenceIcon = new ArrayList<>();
        // The presence icon has no id used here; it is found by the content description equal to
        // the change-presence string, and the first match is clicked.
        screens.getScreen(EScreenList.CONVERSATION_LIST).getLayout().findViewsWithText(presenceIcon, activity.getString(R.string.tChangeYourPresenceStatus), View.FIND_VIEWS_WITH_CONTENT_DESCRIPTION);
        presenceIcon.get(0).performClick();
        device.runUntil(() -> main.getVisibleScreens().contains(EScreenList.PRESENCE_CHANGE), "the presence screen");
        EditText note = screens.getScreen(EScreenList.PRESENCE_CHANGE).getLayout().findViewById(R.id.im_personal_status_etStatusMessage);
        assertTrue(note.isShown());
        note.setText("In a meeting");
        // The note is published when the screen is left, so the presence is read only after the
        // screen is gone from the visible list.
        activity.onBackPressed();
        device.runUntil(() -> !main.getVisibleScreens().contains(EScreenList.PRESENCE_CHANGE), "leaving the presence screen");
        assertEquals("In a meeting", BriaGraph.INSTANCE.getOwnPresenceManager().getPresence().getRealPresenceNote());

        // Back on the chat list.
        RecyclerView rows = screens.getScreen(EScreenList.CONVERSATION_LIST).getLayout().findViewById(R.id.conversation_list_screen_recycler_view);
        // The single row and its bound view holder are awaited together, since the list may still
        // be rebuilding after the return.
        device.runUntil(() -> rows.getAdapter().getItemCount() == 1 && rows.findViewHolderForAdapterPosition(0) != null, "the chat's row");
        // A tap lands on the row's content, the first child of the recycler's item container.
        ViewGroup container = rows.findViewHolderForAdapterPosition(0).itemView.findViewById(R.id.recycler_item_container);
        container.getChildAt(0).performClick();
        device.runUntil(() -> main.getVisibleScreens().contains(EScreenList.CONVERSATION), "the chat");
        View chat = screens.getScreen(EScreenList.CONVERSATION).getLayout();
        // The file button toggles the attach options; the image button must be shown after that
        // click for the gallery to be reachable.
        assertTrue(chat.findViewById(R.id.compose_message_send_file).isShown());
        chat.findViewById(R.id.compose_message_send_file).performClick();
        assertTrue(chat.findViewById(R.id.compose_message_send_image).isShown());
        chat.findViewById(R.id.compose_message_send_image).performClick();
        device.runUntil(() -> screens.getScreen(EScreenList.GALLERY) != null, "the gallery");
    }
}
