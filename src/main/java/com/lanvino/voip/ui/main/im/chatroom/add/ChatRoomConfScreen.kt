/*
 * Screen for creating a chat room, where the views feed the presenter and presenter events drive
 * the views. While the screen is started, text watchers and the switch listener push each edit
 * into the presenter, and a subscription to its saving state refreshes the menu; onStop removes
 * all of these. Presenter events refill the fields, show errors or the discard prompt, or close
 * the screen. Members are chosen on a picker screen whose result arrives in onNewMessage.
 */
package com.lanvino.voip.ui.main.im.chatroom.add

import android.app.Dialog
import android.os.Bundle
import android.support.v7.app.AlertDialog
import android.text.Editable
import android.view.MenuItem
import android.view.View
import android.widget.EditText
import android.widget.Switch
import android.widget.TextView

import com.lanvino.common.controller.im.BuddyKeyUtils
import com.lanvino.common.controller.im.chatroom.ChatRoomFieldValidator
import com.lanvino.common.controller.im.roomdb.entities.ChatRoom
import com.lanvino.common.uiframework.annotations.Clickable
import com.lanvino.common.uiframework.annotations.InjectView
import com.lanvino.common.uiframework.annotations.Layout
import com.lanvino.common.uiframework.annotations.Menu
import com.lanvino.common.uiframework.dialogs.ScreenHolderDialog
import com.lanvino.common.uiframework.presenters.PresenterEvent
import com.lanvino.common.uiframework.screens.AbstractScreen
import com.lanvino.common.uiframework.screens.IScreenEnum
import com.lanvino.common.util.Log
import com.lanvino.common.util.TextWatcherAdapter
import com.lanvino.voip.R
import com.lanvino.voip.ui.main.im.chatroom.add.ChatRoomConfPresenter.Events
import com.lanvino.voip.ui.main.misc.EScreenList
import com.lanvino.voip.ui.shared.pickers.ChatRoomMembersPickerScreen

import io.reactivex.android.schedulers.AndroidSchedulers
import io.reactivex.disposables.CompositeDisposable

/**
 * Creates a chat room: name, description, topic, public or private, and the members to invite.
 * Saving goes through the presenter; a saved room is opened in its conversation.
 */
@Layout(R.layout.chat_room_conf_screen)
@Menu(R.menu.edit_menu)
class ChatRoomConfScreen : AbstractScreen<ChatRoomConfPresenter>() {

    /**
     * Shows the room's initials on the avatar color; filled by updateScreen and by the
     * UPDATE_INITIALS and UPDATE_AVATAR_COLOR events.
     */
    @InjectView(R.id.chat_room_conf_initials)
    private lateinit var initials: TextView

    @InjectView(R.id.chat_room_conf_name)
    private lateinit var name: EditText

    @InjectView(R.id.chat_room_conf_description)
    private lateinit var description: EditText

    @InjectView(R.id.chat_room_conf_topic)
    private lateinit var topic: EditText

    @InjectView(R.id.chat_room_conf_public)
    private lateinit var publicRoom: Switch

    /**
     * Marked clickable so its taps reach onClick, which opens the members picker; its text is the
     * presenter's members summary.
     */
    @Clickable
    @InjectView(R.id.chat_room_conf_members)
    private lateinit var members: TextView

    /**
     * Holds the subscriptions made in onStart; onStop calls clear, which disposes them but keeps
     * the container usable for the next start.
     */
    private val startStopDisposables = CompositeDisposable()

    /**
     * Each watcher is a field, so the very instance that was added can later be removed; it sends
     * the whole field text after every change.
     */
    private val nameWatcher = object : TextWatcherAdapter() {
        override fun afterTextChanged(s: Editable) = presenter.updateName(s.toString())
    }
    private val descriptionWatcher = object : TextWatcherAdapter() {
        override fun afterTextChanged(s: Editable) = presenter.updateDescription(s.toString())
    }
    private val topicWatcher = object : TextWatcherAdapter() {
        override fun afterTextChanged(s: Editable) = presenter.updateTopic(s.toString())
    }

    override fun getPresenterClass(): Class<ChatRoomConfPresenter> = ChatRoomConfPresenter::class.java

    override fun getTitle(): String = presenter.title

    override fun onStart(state: Bundle?) {
        super.onStart(state)
        presenter.subscribe(this)
        // A new room is set up once per presenter; a restarted screen shows the room being edited.
        if (presenter.getStateBundle() == null) {
            // The saved state, or an empty bundle when there is none, is stored before
            // setActionNew, so while the presenter keeps it, later starts take the else branch.
            presenter.setStateBundle(state ?: Bundle())
            presenter.setActionNew()
        } else {
            updateScreen()
        }
        name.addTextChangedListener(nameWatcher)
        description.addTextChangedListener(descriptionWatcher)
        topic.addTextChangedListener(topicWatcher)
        publicRoom.setOnCheckedChangeListener { _, isChecked -> presenter.setIsPublic(isChecked) }
        // Every emission of the saving state re-runs updateMenuItems on the main thread, where the
        // save item's enabled state is worked out.
        startStopDisposables.add(presenter.isSavingObservable()
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe({ invalidateMenu() }, { Log.e(TAG, it) }))
    }

    override fun onStop(finishing: Boolean) {
        super.onStop(finishing)
        startStopDisposables.clear()
        name.removeTextChangedListener(nameWatcher)
        description.removeTextChangedListener(descriptionWatcher)
        topic.removeTextChangedListener(topicWatcher)
        publicRoom.setOnCheckedChangeListener(null)
        presenter.unsubscribe()
    }

    override fun onDestroy(finishing: Boolean) {
        super.onDestroy(finishing)
        // Only a finishing destroy drops the presenter; any other destroy leaves it, with the
        // state bundle that onStart checks.
        if (finishing) destroyPresenter()
    }

    override fun onClick(v: View) {
        // The picker gets the current members as fixed entries, copied into an ArrayList because
        // putStringArrayList needs one.
        if (v.id == R.id.chat_room_conf_members) {
            val args = Bundle()
            args.putStringArrayList(ChatRoomMembersPickerScreen.FIXED_MEMBERS, ArrayList(presenter.getActiveMembers()))
            // Buddies already invited (kept by their buddy keys, the picker's ids) start out selected.
            val invitedIds = BuddyKeyUtils.getBuddyKeysFromString(presenter.getInvitedMembers())
                    .filter { it.isNotEmpty() }
                    .toTypedArray()
            args.putStringArray("initially_selected_ids", invitedIds)
            showScreenForResult(EScreenList.CHAT_ROOMS_MEMBERS_PICKER_SCREEN, args)
        }
        super.onClick(v)
    }

    override fun createDialogForResult(screen: IScreenEnum, args: Bundle): ScreenHolderDialog? {
        if (screen === EScreenList.CHAT_ROOMS_MEMBERS_PICKER_SCREEN) {
            // Only the members picker opens inside a ScreenHolderDialog built with these args;
            // other screens get the base class's dialog.
            return ScreenHolderDialog.builder(activity).screen(screen).style(4).bundle(args).build()
        }
        return super.createDialogForResult(screen, args)
    }

    override fun onNewMessage(message: Bundle, sender: IScreenEnum) {
        super.onNewMessage(message, sender)
        if (sender === EScreenList.CHAT_ROOMS_MEMBERS_PICKER_SCREEN) {
            // A result without "BUDDY_IDS" is passed on as an empty list, and the members text is
            // refreshed right after the presenter takes the new list.
            presenter.invitedMembersUpdated(message.getStringArrayList("BUDDY_IDS") ?: arrayListOf())
            members.text = presenter.getMembersText()
        }
    }

    /**
     * Runs whenever the menu is invalidated; a saving value of null, before anything is emitted,
     * is treated like false, so only true disables save.
     */
    override fun updateMenuItems(menu: android.view.Menu, updateKey: String?) {
        super.updateMenuItems(menu, updateKey)
        // Saving is offered again once the running save has finished.
        menu.findItem(R.id.mi_edit_save)?.isEnabled = presenter.isSavingObservable().value != true
    }

    override fun onMenuItemClick(menuItem: MenuItem): Boolean {
        return when (menuItem.itemId) {
            R.id.mi_edit_save -> {
                presenter.handleAccept()
                true
            }
            // Discard goes straight to forceDismissChatRoom, the same call the discard prompt's
            // Yes makes, with no prompt from this screen.
            R.id.mi_edit_discard -> {
                presenter.forceDismissChatRoom()
                true
            }
            else -> super.onMenuItemClick(menuItem)
        }
    }

    /**
     * The base class gets the key first. Otherwise the presenter handles it, and back always
     * counts as handled here, so leaving is up to the presenter.
     */
    override fun onBackPressed(fromSystem: Boolean): Boolean {
        if (super.onBackPressed(fromSystem)) return true
        presenter.handleDismissRoomBackKey()
        return true
    }

    override fun onUpNavigationClicked(v: View?) {
        presenter.handleDismissRoomUpKey()
    }

    /**
     * Builds only the prompt shown for SHOW_DISCARD_CHANGES_DIALOG: Yes drops the room through the
     * presenter, while No just closes the prompt and editing goes on.
     */
    override fun createDialog(dialogId: Int, args: Bundle?): Dialog? {
        if (dialogId != DISCARD_DIALOG) {
            return super.createDialog(dialogId, args)
        }
        return AlertDialog.Builder(activity)
                .setMessage(R.string.tDiscardChanges)
                .setPositiveButton(getString(R.string.tYes)) { _, _ -> presenter.forceDismissChatRoom() }
                .setNegativeButton(getString(R.string.tNo)) { dialog, _ -> dialog.dismiss() }
                .create()
    }

    override fun onPresenterEvent(event: PresenterEvent) {
        // Every event from this presenter must be of its Events type, or this cast throws.
        val type = event.type as Events
        Log.d(TAG, "OnPresenterEvent " + type.name)
        when (type) {
            Events.INVALIDATE_MENU -> invalidateMenu()
            // The data is the validator's result; each error lands on its field in showErrors.
            Events.PROPERTY_VALIDATION_FAILED -> showErrors(event.data as ChatRoomFieldValidator.ValidationResult)
            Events.ROOM_NAME_DUPLICATED -> name.error = getString(R.string.tChatRoomNameDuplicated)
            Events.UPDATE_SCREEN -> updateScreen()
            Events.NO_ACTIVE_ACCOUNT -> toastLong(R.string.tNoActiveAccount)
            Events.UPDATE_AVATAR_COLOR -> initials.setBackgroundColor(presenter.getAvatarColor())
            Events.DISMISSED -> close()
            Events.SHOW_DISCARD_CHANGES_DIALOG -> showDialog(DISCARD_DIALOG)
            Events.UPDATE_INITIALS -> initials.text = event.data as String
            // The screen closes first, then the conversation screen opens with the bundle the
            // event carries.
            Events.CHAT_ROOM_SAVED -> {
                close()
                coordinator.flow(event.data as Bundle).goTo(EScreenList.CONVERSATION)
            }
            Events.TOAST -> toastLong(event.data as String)
        }
    }

    /**
     * Errors are matched by the ChatRoom property reference they name. Properties other than the
     * three fields are ignored, and a field with no error keeps any error set earlier.
     */
    private fun showErrors(result: ChatRoomFieldValidator.ValidationResult) {
        result.errors.forEach {
            when (it.property) {
                ChatRoom::name -> name.error = it.errorMessage
                ChatRoom::description -> description.error = it.errorMessage
                ChatRoom::topic -> topic.error = it.errorMessage
            }
        }
    }

    private fun updateScreen() {
        // Watchers stay off while the fields are filled in code, so only the user's edits reach the presenter.
        name.removeTextChangedListener(nameWatcher)
        description.removeTextChangedListener(descriptionWatcher)
        topic.removeTextChangedListener(topicWatcher)
        name.setText(presenter.getNameText())
        description.setText(presenter.getDescriptionText())
        topic.setText(presenter.getTopicText())
        name.addTextChangedListener(nameWatcher)
        description.addTextChangedListener(descriptionWatcher)
        topic.addTextChangedListener(topicWatcher)
        // The switch is set while its listener is attached, so a changed value is also sent back
        // to the presenter through setIsPublic.
        publicRoom.isChecked = presenter.isPublicRoom()
        members.text = presenter.getMembersText()
        initials.text = presenter.getInitials()
        initials.setBackgroundColor(presenter.getAvatarColor())
    }

    private fun close() {
        if (isInsideDialog) {
            dismissScreenHolderDialog()
        } else {
            coordinator.flow().goUp()
        }
    }

    companion object {
        private const val TAG = "ChatRoomConfScreen"
        private const val DISCARD_DIALOG = 1
    }
}
