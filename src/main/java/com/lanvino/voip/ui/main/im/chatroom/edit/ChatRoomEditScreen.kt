/*
 * Screen for changing the name, description and topic of an existing chat room. onStart passes the
 * room id from the state to the presenter, subscribes one error stream per field, and adds text
 * watchers that send every edit to the presenter; onStop undoes all of it. Presenter events refill
 * the fields, enable or disable them, prompt about discarding, or go up with the bundle the event
 * carries.
 */
package com.lanvino.voip.ui.main.im.chatroom.edit

import android.app.Dialog
import android.os.Bundle
import android.support.v7.app.AlertDialog
import android.text.Editable
import android.view.MenuItem
import android.view.View
import android.widget.EditText

import com.lanvino.common.uiframework.annotations.InjectView
import com.lanvino.common.uiframework.annotations.Layout
import com.lanvino.common.uiframework.annotations.Menu
import com.lanvino.common.uiframework.presenters.PresenterEvent
import com.lanvino.common.uiframework.screens.AbstractScreen
import com.lanvino.common.util.Log
import com.lanvino.common.util.TextWatcherAdapter
import com.lanvino.voip.R
import com.lanvino.voip.ui.main.im.chatroom.edit.ChatRoomEditPresenter.Events

import io.reactivex.Observable
import io.reactivex.android.schedulers.AndroidSchedulers
import io.reactivex.disposables.CompositeDisposable

/**
 * Edits the name, description and topic of a room (only its owner may change them). The room comes
 * under "CHAT_ROOM" and goes back under the same key when the screen closes.
 */
@Layout(R.layout.chat_room_edit_screen)
@Menu(R.menu.edit_menu)
class ChatRoomEditScreen : AbstractScreen<ChatRoomEditPresenter>() {

    @InjectView(R.id.chat_room_edit_name)
    private lateinit var name: EditText

    @InjectView(R.id.chat_room_edit_description)
    private lateinit var description: EditText

    @InjectView(R.id.chat_room_edit_topic)
    private lateinit var topic: EditText

    /**
     * Holds the three error subscriptions of a start; cleared in onStop, so they never run while
     * the screen is stopped.
     */
    private val startStopDisposables = CompositeDisposable()

    /**
     * Kept as fields, so the same instances can be removed in onStop and around updateScreen.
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

    override fun getPresenterClass(): Class<ChatRoomEditPresenter> = ChatRoomEditPresenter::class.java

    override fun getTitle(): String = getString(R.string.tEditChatRoom)

    override fun onStart(state: Bundle?) {
        super.onStart(state)
        presenter.subscribe(this)
        // The id is read as a long; a state without "CHAT_ROOM" leaves whatever room id the
        // presenter already has.
        if (state != null && state.containsKey("CHAT_ROOM")) {
            presenter.setChatID(state.getLong("CHAT_ROOM"))
        }
        // Each field gets its own stream, and a new error replaces the field's previous one.
        showErrors(presenter.nameErrorObservable, name)
        showErrors(presenter.descriptionErrorObservable, description)
        showErrors(presenter.topicErrorObservable, topic)
        name.addTextChangedListener(nameWatcher)
        description.addTextChangedListener(descriptionWatcher)
        topic.addTextChangedListener(topicWatcher)
    }

    override fun onStop(finishing: Boolean) {
        super.onStop(finishing)
        startStopDisposables.clear()
        name.removeTextChangedListener(nameWatcher)
        description.removeTextChangedListener(descriptionWatcher)
        topic.removeTextChangedListener(topicWatcher)
        presenter.unsubscribe()
    }

    override fun onDestroy(finishing: Boolean) {
        super.onDestroy(finishing)
        // Only a finishing destroy drops the presenter; any other destroy leaves it, with its
        // room, for the next start.
        if (finishing) destroyPresenter()
    }

    /**
     * Save calls handleSave; discard calls forceDismissChatRoom, as the prompt's Yes does, without
     * asking here.
     */
    override fun onMenuItemClick(menuItem: MenuItem): Boolean {
        return when (menuItem.itemId) {
            R.id.mi_edit_save -> {
                presenter.handleSave()
                true
            }
            R.id.mi_edit_discard -> {
                presenter.forceDismissChatRoom()
                true
            }
            else -> super.onMenuItemClick(menuItem)
        }
    }

    /**
     * The base class gets the key first; otherwise the presenter handles it, and back always
     * counts as handled here.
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
     * Builds only the discard prompt: Yes drops the changes through the presenter, while No closes
     * the prompt and editing goes on.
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
        // A presenter event of any other type would make this cast throw.
        val type = event.type as Events
        Log.d(TAG, "OnPresenterEvent " + type.name)
        when (type) {
            // Duplicate names are flagged only on the name field.
            Events.ROOM_NAME_DUPLICATED -> name.error = getString(R.string.tChatRoomNameDuplicated)
            Events.UPDATE_SCREEN -> updateScreen()
            Events.NO_ACTIVE_ACCOUNT -> toastLong(R.string.tNoActiveAccount)
            Events.SHOW_DISCARD_CHANGES_DIALOG -> showDialog(DISCARD_DIALOG)
            // Both carry the room under "CHAT_ROOM" for the details screen; a room that is gone
            // leaves without it.
            Events.DISMISSED, Events.CHAT_ROOM_SAVED -> coordinator.flow(event.data as Bundle?).goUp()
        }
    }

    /** Shows each error the presenter gives for the field; an empty one clears it. */
    private fun showErrors(errors: Observable<String>, field: EditText) {
        // Errors are applied on the main thread because they set view state; a failing stream is
        // only logged, and its subscription ends there.
        startStopDisposables.add(errors
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe({ field.error = if (it.isEmpty()) null else it }, { Log.e(TAG, it) }))
    }

    /**
     * Refills the fields from the presenter, then applies its single isDataChangeEnabled value to
     * all three fields.
     */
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
        // Read once, so the three fields always end up in the same state: false disables all of
        // them, true enables them again.
        val enabled = presenter.isDataChangeEnabled
        name.isEnabled = enabled
        description.isEnabled = enabled
        topic.isEnabled = enabled
    }

    companion object {
        private const val TAG = "ChatRoomEditScreen"
        /**
         * Local id pairing showDialog with createDialog for the discard prompt.
         */
        private const val DISCARD_DIALOG = 1
    }
}
