/*
 * Uses a licensed app with alice's connected XMPP account and bob added to her roster. The test
 * opens the new room screen through the coordinator, picks bob in the members picker and submits
 * with the keyboard's Done, then checks bob on the room's members field. It then stores a private
 * room owned by carol on alice's account and opens its details screen with the stored id in a
 * bundle, checking that the add-members overlay is hidden. The room screen's view stays in use
 * after the picker closes, so the picker steps must finish before the members field is read.
 */
package com.lanvino.voip.ui.main.im.chatroom;

import static com.lanvino.common.controller.contacts.buddy.XmppBuddyJobTest.connectedXmppAccount;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.os.Bundle;
import android.support.v7.widget.RecyclerView;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.widget.EditText;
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
import com.lanvino.voip.ui.main.misc.EScreenList;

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
        // The returned account supplies the identifier used for bob's key, the stored room's
        // account and carol's participant.
        Account alice = connectedXmppAccount("alice", "example.com");
        XmppBuddies buddies = BriaGraph.INSTANCE.getXmppBuddies();
        buddies.addXmppBuddy(alice, "bob", "Bob");
        // The key pairs alice's account identifier with bob's bare JID, which is the form the
        // roster is looked up by.
        XmppChatParticipantKey bob = new XmppChatParticipantKey(alice.getIdentifier(), BareJid.Companion.from("bob@example.com"));
        // The buddy is added asynchronously, so the picker is opened only once the roster holds
        // bob.
        device.runUntil(() -> buddies.getBuddy(bob) != null, "bob in alice's roster");

        // The chat tab's create-room button opens this screen once the room service is available
        // and the tab is resumed; the coordinator opens it here.
        ScreenManager screens = activity.getNewScreenManager();
        activity.getCoordinator().flow().goTo(EScreenList.CHAT_ROOM_CONF_SCREEN);
        device.runUntil(() -> screens.getScreen(EScreenList.CHAT_ROOM_CONF_SCREEN) != null, "the new room's screen");

        AbstractScreen<?> room = screens.getScreen(EScreenList.CHAT_ROOM_CONF_SCREEN);
        // The members field itself is the control that opens the picker.
        room.getLayout().findViewById(R.id.chat_room_conf_members).performClick();
        device.runUntil(() -> screens.getScreen(EScreenList.CHAT_ROOMS_MEMBERS_PICKER_SCREEN) != null, "the buddy picker");
        AbstractScreen<?> picker = screens.getScreen(EScreenList.CHAT_ROOMS_MEMBERS_PICKER_SCREEN);
        RecyclerView rows = picker.getLayout().findViewById(R.id.picker_screen_recycler_view);
        // Bob is the only buddy, so exactly one row is expected.
        device.runUntil(() -> rows.getAdapter().getItemCount() == 1 && rows.findViewHolderForAdapterPosition(0) != null, "bob's row");
        // A buddy with one name shows it in the row's second name field.
        TextView name = rows.findViewHolderForAdapterPosition(0).itemView.findViewById(R.id.buddy_list_item_last_name1);
        // The row shows the display name "Bob", while the members field later shows "bob", the
        // JID's local part.
        assertEquals("Bob", name.getText().toString());

        // A tap lands on the row's content, the first child of the recycler's item container; the
        // keyboard's Done in the search field submits the choice.
        ViewGroup container = rows.findViewHolderForAdapterPosition(0).itemView.findViewById(R.id.recycler_item_container);
        container.getChildAt(0).performClick();
        // The chips view's first child is a group whose last child is the search field that
        // receives Done.
        ViewGroup chips = (ViewGroup) ((ViewGroup) picker.getLayout().findViewById(R.id.picker_screen_chips_view)).getChildAt(0);
        ((EditText) chips.getChildAt(chips.getChildCount() - 1)).onEditorAction(EditorInfo.IME_ACTION_DONE);
        // Done submits the choice and closes the picker; the members field is read only after
        // that.
        device.runUntil(() -> screens.getScreen(EScreenList.CHAT_ROOMS_MEMBERS_PICKER_SCREEN) == null, "the picker to close");

        TextView members = room.getLayout().findViewById(R.id.chat_room_conf_members);
        // The member appears by the JID's local part, not by the display name given to the roster.
        assertEquals("bob", members.getText().toString());

        // A private room carol owns, stored on alice's account from the IM thread as the app stores
        // a joined room: its details screen, opened as the conversation screen opens it, hides the
        // add-members overlay too, so alice has nothing to tap to open the picker and invite.
        ChatRoom carols = new ChatRoom();
        // Carol is the only owner, so alice is not an owner of this private room.
        carols.setName("Carol's room");
        carols.setChatKey(Jid.Companion.fromString("carols@conference.example.com"));
        carols.setAccountId(alice.getIdentifier());
        carols.setOwners(new ParticipantsSet(Collections.singletonList(
                new Participant("carol@example.com", Participant.EParticipantType.XMPP, alice.getIdentifier()))));
        // The room is inserted on the IM executor, and blockingGet holds the test thread until the
        // insert returns the id stored under "CHAT_ROOM".
        Bundle data = new Bundle(1);
        data.putLong("CHAT_ROOM", BriaGraph.INSTANCE.getCHAT_REPO().addChatRoom(carols)
                .subscribeOn(Schedulers.from(BriaGraph.INSTANCE.getImExecutorService())).blockingGet());
        // flow(data) hands the bundle with the room id to the details screen, as the conversation
        // screen passes it.
        activity.getCoordinator().flow(data).goTo(EScreenList.CHAT_ROOM_DETAILS_SCREEN);
        // Waiting for the room name as well as the screen ensures that carol's room has loaded
        // before the overlay is checked.
        device.runUntil(() -> screens.getScreen(EScreenList.CHAT_ROOM_DETAILS_SCREEN) != null
                && "Carol's room".equals(((TextView) screens.getScreen(EScreenList.CHAT_ROOM_DETAILS_SCREEN).getLayout()
                        .findViewById(R.id.room_details_room_name)).getText().toString()), "carol's room's details");
        AbstractScreen<?> details = screens.getScreen(EScreenList.CHAT_ROOM_DETAILS_SCREEN);
        // isShown is false if the overlay or any of its ancestors is hidden.
        assertFalse("the add-members overlay is shown to a non-owner of a private room",
                details.getLayout().findViewById(R.id.room_details_add_members_overlay).isShown());
    }
}
