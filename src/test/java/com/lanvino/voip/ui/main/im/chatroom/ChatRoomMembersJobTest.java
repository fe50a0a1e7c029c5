package com.lanvino.voip.ui.main.im.chatroom;

import static com.lanvino.common.controller.contacts.buddy.XmppBuddyJobTest.connectedXmppAccount;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.os.Bundle;
import android.support.v7.widget.RecyclerView;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.widget.AutoCompleteTextView;
import android.widget.EditText;
import android.widget.ListAdapter;
import android.widget.TextView;

import com.lanvino.common.AppDevice;
import com.lanvino.common.controller.accounts.core.Account;
import com.lanvino.common.controller.contacts.buddy.XmppBuddies;
import com.lanvino.common.controller.im.XmppChatParticipantKey;
import com.lanvino.common.controller.im.roomdb.entities.ChatRoom;
import com.lanvino.common.controller.im.v2.Jid;
import com.lanvino.common.controller.license.aml.StoreLicensingStandIn;
import com.lanvino.common.modules.BriaGraph;
import com.lanvino.common.uiframework.screens.AbstractScreen;
import com.lanvino.common.uiframework.screens.ScreenManager;
import com.lanvino.common.util.im.Participant;
import com.lanvino.common.util.im.ParticipantsSet;
import com.lanvino.common.xmpp.BareJid;
import com.lanvino.voip.R;
import com.lanvino.voip.ui.main.MainActivity;
import com.lanvino.voip.ui.main.im.ConvScreen;
import com.lanvino.voip.ui.main.im.chatroom.mentions.ChatRoomMentionItem;
import com.lanvino.voip.ui.main.misc.EScreenList;
import com.rendator.sdk.XmppApiMultiUserChat;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import java.util.Collections;

import io.reactivex.schedulers.Schedulers;

/**
 * A new chat room's members field opens the buddy picker, which lists alice's buddy bob, and bob
 * picked there is shown as the room's member.
 */
@RunWith(RobolectricTestRunner.class)
@Config(instrumentedPackages = "sandbox.start.chatroommembers")
public class ChatRoomMembersJobTest {

    @After
    public void tearDown() {
        StoreLicensingStandIn.setLicensed(false);
    }

    @Test
    public void membersPickedForANewRoomAreShownOnItsScreen() {
        StoreLicensingStandIn.setLicensed(true);
        AppDevice.finishWizard();
        AppDevice device = new AppDevice();
        MainActivity activity = (MainActivity) device.start();
        Account alice = connectedXmppAccount("alice", "example.com");
        XmppBuddies buddies = BriaGraph.INSTANCE.getXmppBuddies();
        buddies.addXmppBuddy(alice, "bob", "Bob");
        XmppChatParticipantKey bob = new XmppChatParticipantKey(alice.getIdentifier(), BareJid.Companion.from("bob@example.com"));
        device.runUntil(() -> buddies.getBuddy(bob) != null, "bob in alice's roster");

        // The chat tab's create-room button opens this screen once the room service is available
        // and the tab is resumed; the coordinator opens it here.
        ScreenManager screens = activity.getNewScreenManager();
        activity.getCoordinator().flow().goTo(EScreenList.CHAT_ROOM_CONF_SCREEN);
        device.runUntil(() -> screens.getScreen(EScreenList.CHAT_ROOM_CONF_SCREEN) != null, "the new room's screen");

        AbstractScreen<?> room = screens.getScreen(EScreenList.CHAT_ROOM_CONF_SCREEN);
        room.getLayout().findViewById(R.id.chat_room_conf_members).performClick();
        device.runUntil(() -> screens.getScreen(EScreenList.CHAT_ROOMS_MEMBERS_PICKER_SCREEN) != null, "the buddy picker");
        AbstractScreen<?> picker = screens.getScreen(EScreenList.CHAT_ROOMS_MEMBERS_PICKER_SCREEN);
        RecyclerView rows = picker.getLayout().findViewById(R.id.picker_screen_recycler_view);
        device.runUntil(() -> rows.getAdapter().getItemCount() == 1 && rows.findViewHolderForAdapterPosition(0) != null, "bob's row");
        // A buddy with one name shows it in the row's second name field.
        TextView name = rows.findViewHolderForAdapterPosition(0).itemView.findViewById(R.id.buddy_list_item_last_name1);
        assertEquals("Bob", name.getText().toString());

        // A tap lands on the row's content, the first child of the recycler's item container; the
        // keyboard's Done in the search field submits the choice.
        ViewGroup container = rows.findViewHolderForAdapterPosition(0).itemView.findViewById(R.id.recycler_item_container);
        container.getChildAt(0).performClick();
        ViewGroup chips = (ViewGroup) ((ViewGroup) picker.getLayout().findViewById(R.id.picker_screen_chips_view)).getChildAt(0);
        ((EditText) chips.getChildAt(chips.getChildCount() - 1)).onEditorAction(EditorInfo.IME_ACTION_DONE);
        device.runUntil(() -> screens.getScreen(EScreenList.CHAT_ROOMS_MEMBERS_PICKER_SCREEN) == null, "the picker to close");

        TextView members = room.getLayout().findViewById(R.id.chat_room_conf_members);
        assertEquals("bob", members.getText().toString());

        // A private room carol owns, stored on alice's account from the IM thread as the app stores
        // a joined room: its details screen, opened as the conversation screen opens it, hides the
        // add-members overlay too, so alice has nothing to tap to open the picker and invite.
        ChatRoom carols = new ChatRoom();
        carols.setName("Carol's room");
        carols.setChatKey(Jid.Companion.fromString("carols@conference.example.com"));
        carols.setAccountId(alice.getIdentifier());
        carols.setOwners(new ParticipantsSet(Collections.singletonList(
                new Participant("carol@example.com", Participant.EParticipantType.XMPP, alice.getIdentifier()))));
        Bundle data = new Bundle(1);
        data.putLong("CHAT_ROOM", BriaGraph.INSTANCE.getCHAT_REPO().addChatRoom(carols)
                .subscribeOn(Schedulers.from(BriaGraph.INSTANCE.getImExecutorService())).blockingGet());
        activity.getCoordinator().flow(data).goTo(EScreenList.CHAT_ROOM_DETAILS_SCREEN);
        device.runUntil(() -> screens.getScreen(EScreenList.CHAT_ROOM_DETAILS_SCREEN) != null
                && "Carol's room".equals(((TextView) screens.getScreen(EScreenList.CHAT_ROOM_DETAILS_SCREEN).getLayout()
                        .findViewById(R.id.room_details_room_name)).getText().toString()), "carol's room's details");
        AbstractScreen<?> details = screens.getScreen(EScreenList.CHAT_ROOM_DETAILS_SCREEN);
        assertFalse("the add-members overlay is shown to a non-owner of a private room",
                details.getLayout().findViewById(R.id.room_details_add_members_overlay).isShown());
    }

    @Test
    @Config(instrumentedPackages = "sandbox.start.chatroomswitch") // a sandbox (and app start) of its own
    public void switchingTheConversationToAnotherRoomFetchesItsMembersForMentions() {
        // Switched from room A to room B, the conversation fetches B's members: carol, added on the server, is offered for '@Ca'.
        StoreLicensingStandIn.setLicensed(true);
        AppDevice.finishWizard();
        AppDevice device = new AppDevice();
        MainActivity activity = (MainActivity) device.start();
        Account alice = connectedXmppAccount("alice", "example.com");
        XmppBuddies buddies = BriaGraph.INSTANCE.getXmppBuddies();
        buddies.addXmppBuddy(alice, "carol", "Carol");
        XmppChatParticipantKey carol = new XmppChatParticipantKey(alice.getIdentifier(), BareJid.Companion.from("carol@example.com"));
        device.runUntil(() -> buddies.getBuddy(carol) != null
                && BriaGraph.INSTANCE.getChatApi().isServiceAvailable("alice@example.com"), "carol in alice's roster, the room service");
        for (String name : new String[] {"Room A", "Room B"}) {
            ChatRoom room = new ChatRoom();
            room.setName(name);
            room.setAccountId("alice@example.com");
            BriaGraph.INSTANCE.getChatApi().getChatRoomApi().createRoom(room);
        }
        // A new room comes up public against the stand-in; alice makes both members-only, as the
        // room's edit screen does, so their member lists come from the server.
        device.runUntil(() -> room("Room A") != null && room("Room A").getPublicRoom()
                && room("Room B") != null && room("Room B").getPublicRoom(), "both rooms joined");
        for (String name : new String[] {"Room A", "Room B"}) {
            ChatRoom room = room(name);
            room.setPublicRoom(false);
            BriaGraph.INSTANCE.getChatApi().getChatRoomApi().updateRoomDetails(room);
        }
        device.runUntil(() -> !room("Room A").getPublicRoom() && !room("Room B").getPublicRoom(), "both rooms members-only");
        // Another owner makes carol a member of room B on the server; alice's app is not told.
        XmppApiMultiUserChat.get(alice.getSdkXmppAccount()).createChat(room("Room B").getChatKey().getUserAtDomain())
                .changeJidAffiliation("carol@example.com", 3, "");

        ScreenManager screens = activity.getNewScreenManager();
        for (String name : new String[] {"Room A", "Room B"}) {
            Bundle data = new Bundle(1);
            data.putLong("CHAT_ROOM", room(name).getId());
            activity.getCoordinator().flow(data).goTo(EScreenList.CONVERSATION);
            device.runUntil(() -> screens.getScreen(EScreenList.CONVERSATION) != null
                    && name.equals(((ConvScreen<?>) screens.getScreen(EScreenList.CONVERSATION)).getPresenter().getTitle()), name);
            // The screen shows the room it was given when it is next refreshed: on an update of the
            // room or, here, when alice leaves the app and comes back.
            device.leaveAndComeBack();
            device.runUntil(() -> name.equals(((TextView) screens.getScreen(EScreenList.CONVERSATION).getLayout()
                    .findViewById(R.id.conversation_screen_tvContactName)).getText().toString()), name + " shown");
        }
        AutoCompleteTextView input = screens.getScreen(EScreenList.CONVERSATION).getLayout().findViewById(R.id.compose_message_text);
        input.setText("");
        input.getText().append("@Ca");
        device.runUntil(() -> suggests(input.getAdapter(), "Carol"), "carol suggested for '@Ca' in room B");
    }

    /** alice's stored room of that name, or null. */
    private static ChatRoom room(String name) {
        for (ChatRoom room : BriaGraph.INSTANCE.getCHAT_REPO().getAllChatRooms().blockingGet()) {
            if (name.equals(room.getName())) {
                return room;
            }
        }
        return null;
    }

    /** Whether the compose box's mention suggestions hold the member with that name. */
    private static boolean suggests(ListAdapter suggestions, String name) {
        for (int i = 0; i < suggestions.getCount(); i++) {
            ChatRoomMentionItem item = (ChatRoomMentionItem) suggestions.getItem(i);
            if (item.getBuddy() != null && name.equals(item.getBuddy().getDisplayName())) {
                return true;
            }
        }
        return false;
    }
}
