/*
 * Shows a chat room's details and lets the user leave or delete the room, add or invite members,
 * and open the members, edit and notification settings screens. Every displayed value comes from
 * the presenter, and updateScreen copies it into the injected views on start and on each
 * UPDATE_SCREEN event. The presenter is subscribed in onStart and unsubscribed in onStop, and it
 * is destroyed only when the screen finishes. The room id is saved under "CHAT_ROOM" and read back
 * on restore. Member picks come back through onNewMessage and are handed to the presenter as
 * invitations.
 */
package com.lanvino.voip.ui.main.im.chatroom.details

import android.app.Dialog
import android.os.Bundle
import android.support.annotation.MainThread
import android.support.v7.app.AlertDialog
import android.view.Gravity
import android.view.View
import android.widget.Button
import android.widget.ImageView
import android.widget.TextView

import com.lanvino.common.controller.contacts.buddy.XmppBuddy
import com.lanvino.common.modules.BriaGraph
import com.lanvino.common.uiframework.annotations.Clickable
import com.lanvino.common.uiframework.annotations.InjectView
import com.lanvino.common.uiframework.annotations.Layout
import com.lanvino.common.uiframework.coloring.Coloring
import com.lanvino.common.uiframework.dialogs.ScreenHolderDialog
import com.lanvino.common.uiframework.presenters.PresenterEvent
import com.lanvino.common.uiframework.screens.AbstractScreen
import com.lanvino.common.uiframework.screens.IScreenEnum
import com.lanvino.common.util.Log
import com.lanvino.voip.R
import com.lanvino.voip.ui.main.im.chatroom.details.ChatRoomDetailsPresenter.Events
import com.lanvino.voip.ui.main.misc.EScreenList
import com.lanvino.voip.ui.shared.pickers.ChatRoomMembersPickerScreen

@Layout(R.layout.room_details_screen)
class ChatRoomDetailsScreen<Presenter : ChatRoomDetailsPresenter> : AbstractScreen<Presenter>() {
    @InjectView(R.id.room_details_room_name)
    private lateinit var name: TextView

    @InjectView(R.id.room_details_room_description_value)
    private lateinit var description: TextView

    @InjectView(R.id.room_details_room_topic_value)
    private lateinit var topic: TextView

    @InjectView(R.id.room_details_room_creation_info)
    private lateinit var creationInfo: TextView

    @InjectView(R.id.room_details_room_owner_info)
    private lateinit var owner: TextView

    @InjectView(R.id.room_details_notifications_value)
    private lateinit var notificationsValue: TextView

    @Clickable
    @InjectView(R.id.room_details_add_members_overlay)
    private lateinit var add: ImageView

    @Clickable
    @InjectView(R.id.room_details_add_members_icon)
    private lateinit var addIcon: ImageView

    @Clickable
    @InjectView(R.id.room_details_add_members_text)
    private lateinit var addText: TextView

    @Clickable
    @InjectView(R.id.room_details_members_overlay)
    private lateinit var members: ImageView

    @Clickable
    @InjectView(R.id.room_details_leave_room_overlay)
    private lateinit var leave: ImageView

    @Clickable
    @InjectView(R.id.room_details_leave_room_icon)
    private lateinit var leaveIcon: ImageView

    @Clickable
    @InjectView(R.id.room_details_leave_room_text)
    private lateinit var leaveText: TextView

    @Clickable
    @InjectView(R.id.room_details_edit)
    private lateinit var edit: Button

    @Clickable
    @InjectView(R.id.room_details_notifications_overlay)
    private lateinit var notifications: ImageView
    override fun onCreate(state: Bundle?) {
        super.onCreate(state)
        // A restored state holding -1 means no room id was saved; with no room loaded either, the
        // screen leaves, and post defers goUp until creation has finished.
        if (state != null && state.getLong("CHAT_ROOM", -1) == -1L) {
            if (presenter.chatRoom == null) {
                post { mCoordinator.flow().goUp() }
            }
        }
    }

    override fun onStart(state: Bundle?) {
        super.onStart(state)
        // Subscribing before updateScreen lets presenter events reach this screen once the views
        // are filled; on restore, the saved id is then handed to the presenter through setChatId.
        presenter.subscribe(this)
        updateScreen()
        if (state != null) {
            val id = state.getLong("CHAT_ROOM", -1)
            presenter.setChatId(id)
        }
    }

    override fun onSaveState(stateBundle: Bundle) {
        // The id stored here is what onCreate checks against -1 and onStart passes back to
        // setChatId.
        stateBundle.putLong("CHAT_ROOM", presenter.id)
        super.onSaveState(stateBundle)
    }

    override fun onStop(finishing: Boolean) {
        super.onStop(finishing)
        // Pairs with the subscribe call in onStart, so events arrive only while the screen is
        // started.
        presenter.unsubscribe()
    }

    override fun onDestroy(finishing: Boolean) {
        super.onDestroy(finishing)
        if (finishing) {
            // When the screen is not finishing, the presenter is kept.
            destroyPresenter()
        }
    }

    override fun onClick(v: View) {
        when (v.id) {
            // An owner must confirm through DELETE_DIALOG, whose Yes button also calls leaveRoom;
            // a non-owner leaves at once.
            R.id.room_details_leave_room_overlay -> if (presenter.isUserOwner) {
                showDialog(DELETE_DIALOG)
            } else {
                presenter.leaveRoom()
            }
            R.id.room_details_edit -> coordinator.flow(presenter.chatRoomData)
                    .goTo(EScreenList.CHAT_ROOM_EDIT_SCREEN)
            R.id.room_details_add_members_overlay -> {
                // Active members go in as fixed entries. The initial selection holds the unique
                // identifiers of known buddies whose IM address is on the tentative list; with
                // tentative [a@x] and buddies a@x and b@x, only the identifier of a@x is
                // preselected.
                val chatRoomMembersPickerArgs = Bundle()
                chatRoomMembersPickerArgs.putStringArrayList(ChatRoomMembersPickerScreen.FIXED_MEMBERS,
                        ArrayList(presenter.getActiveMembers()))
                val allBuddies = BriaGraph.xmppBuddies.allBuddies
                val tentativeBuddies = allBuddies.filter { xmppBuddy -> presenter.getTentativeMembers().contains(xmppBuddy.getImAddress()) }
                val selectedMembers = tentativeBuddies.map { obj: XmppBuddy -> obj.getUniqueIdentifier() }.toTypedArray()
                chatRoomMembersPickerArgs.putStringArray("initially_selected_ids", selectedMembers)
                showScreenForResult(EScreenList.CHAT_ROOMS_MEMBERS_PICKER_SCREEN, chatRoomMembersPickerArgs)
            }
            R.id.room_details_members_overlay -> {
                val bundle = Bundle(1)
                // The members screen gets the room id under "KEY_CHAT_ROOM_ID".
                bundle.putLong("KEY_CHAT_ROOM_ID", presenter.id)
                mCoordinator.flow().withBundle(bundle).goTo(EScreenList.CHAT_ROOM_MEMBERS_SCREEN)
            }
            R.id.room_details_notifications_overlay -> coordinator.flow(presenter.chatRoomData)
                    .goTo(EScreenList.CHAT_ROOM_NOTIFICATION_SETTINGS_SCREEN)
        }
        super.onClick(v)
    }

    override fun createDialog(dialogId: Int, args: Bundle?): Dialog? {
        // Ids other than DELETE_DIALOG go to the base class.
        if (dialogId != DELETE_DIALOG) {
            return super.createDialog(dialogId, args)
        }
        // Not cancelable, so the dialog closes only through Yes (leaveRoom) or No (dismiss).
        return AlertDialog.Builder(activity)
                .setMessage(R.string.tChatRoomAreYouSureYouWantToDeleteThisRoom).setCancelable(false)
                .setPositiveButton(getString(R.string.tYes)) { _, _ -> presenter.leaveRoom() }
                .setNegativeButton(getString(R.string.tNo)) { dialog, _ -> dialog.dismiss() }.create()
    }

    override fun createDialogForResult(screen: IScreenEnum, args: Bundle): ScreenHolderDialog? {
        // Only the members picker gets a custom dialog; any other screen falls through to the base
        // class.
        if (screen === EScreenList.CHAT_ROOMS_MEMBERS_PICKER_SCREEN) {
            if (!isInTabletMode) {
                // not in tablet mode - do not use custom shape
                return ScreenHolderDialog.builder(activity)
                        .screen(screen)
                        .style(4)
                        .bundle(args)
                        .build()
            }

            // in tablet mode - use custom build shape with an arrow anchored to the add members text
            val color = Coloring.decodeColor(presenter.toolbarColor)
            // On a tablet the picker is anchored below addText, and the arrow and background both
            // take the decoded toolbar color.
            return ScreenHolderDialog.builder(activity)
                    .screen(screen)
                    .anchorView(addText)
                    .gravity(Gravity.BOTTOM)
                    .arrowColor(color)
                    .backgroundColor(color)
                    .bundle(args)
                    .build()
        }
        return super.createDialogForResult(screen, args)
    }

    @MainThread
    override fun onNewMessage(message: Bundle, sender: IScreenEnum) {
        super.onNewMessage(message, sender)
        // The picker's result arrives as a string list under "BUDDY_IDS" and is passed unchanged
        // to inviteMembers.
        if (sender === EScreenList.CHAT_ROOMS_MEMBERS_PICKER_SCREEN) {
            val buddyids = message.getStringArrayList("BUDDY_IDS")
            presenter.inviteMembers(buddyids)
        }
    }

    override fun getPresenterClass(): Class<Presenter> {
        // Unchecked cast: the class literal names the base presenter type while the screen is
        // generic over a subtype.
        return ChatRoomDetailsPresenter::class.java as Class<Presenter>
    }

    override fun onPresenterEvent(event: PresenterEvent) {
        // Events carry different data types: GO_UP needs a Bundle, SHOW_INFO a String, and
        // UPDATE_SCREEN uses none. Any other event type is only logged.
        val events = event.type as Events
        Log.d(TAG, "OnPresenterEvent " + events.name)
        if (events == Events.GO_UP) {
            coordinator.flow(event.data as Bundle).goUp()
        } else if (events == Events.SHOW_INFO) {
            toastLong(event.data as String)
        } else if (events == Events.UPDATE_SCREEN) {
            updateScreen()
        }
    }

    override fun onUpNavigationClicked(v: View?) {
        // The presenter's cleanup runs before the base class navigates up.
        presenter.cleanup()
        super.onUpNavigationClicked(v)
    }

    private fun updateScreen() {
        name.text = presenter.name
        description.text = presenter.description
        topic.text = presenter.topic
        creationInfo.text = presenter.creationInfo
        owner.text = presenter.owner
        // An owner sees the delete label, matching onClick, where an owner gets the delete
        // confirmation.
        leaveText.text = getString(if (presenter.isUserOwner) R.string.tDeleteChatRoom else R.string.tLeaveChatRoom)
        notificationsValue.text = presenter.getNotificationValue()
        // The add controls are shown unless the room is private and the user is not its owner.
        // When shown, a public room gets the invite label and a private room, which only its owner
        // can see here, gets the add label.
        if (!presenter.isPublic && !presenter.isUserOwner) {
            // hide add button if room is private and user is not owner
            add.visibility = View.GONE
            addIcon.visibility = View.GONE
            // The overlay that takes the tap is hidden here too, as in the leave block below.
            addText.visibility = View.GONE
        } else {
            add.visibility = View.VISIBLE
            addIcon.visibility = View.VISIBLE
            addText.visibility = View.VISIBLE
            addText.text = getString(if (presenter.isPublic) R.string.tInviteMembers else R.string.tAddMembers)
        }
        // Once the user has left the room, the leave overlay, icon and text are all hidden, so no
        // leave tap remains.
        if (presenter.isLeft) {
            leave.visibility = View.GONE
            leaveText.visibility = View.GONE
            leaveIcon.visibility = View.GONE
        } else {
            leave.visibility = View.VISIBLE
            leaveText.visibility = View.VISIBLE
            leaveIcon.visibility = View.VISIBLE
        }
    }

    override fun getTitle(): String? {
        return activity.getString(R.string.tRoomSettings)
    }

    companion object {
        private const val TAG = "ChatRoomConfScreen"
        /**
         * Dialog id checked in createDialog and passed to showDialog from onClick.
         */
        private const val DELETE_DIALOG = 17
    }
}
