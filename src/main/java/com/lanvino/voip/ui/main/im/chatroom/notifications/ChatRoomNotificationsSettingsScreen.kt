/*
 * Shows and edits one chat room's notification level. It has a mute switch and a level row whose
 * popup picks MENTIONS or ALL, and the edit menu's save item commits the choice. Input goes to the
 * presenter, which fires UPDATE_SCREEN to redraw and, after saving, GO_UP to navigate back with
 * the room id. The room id and the pending level travel through the state bundle. onStart restores
 * the level before setChatId loads the room, and onStop clears it.
 */
package com.lanvino.voip.ui.main.im.chatroom.notifications

import android.os.Bundle
import android.support.annotation.MainThread
import android.view.Gravity
import android.view.MenuItem
import android.view.View
import android.widget.FrameLayout
import android.widget.Switch
import android.widget.TextView

import com.lanvino.common.controller.im.roomdb.entities.ChatRoomNotificationLevel
import com.lanvino.common.uiframework.annotations.Clickable
import com.lanvino.common.uiframework.annotations.InjectView
import com.lanvino.common.uiframework.annotations.Layout
import com.lanvino.common.uiframework.annotations.Menu
import com.lanvino.common.uiframework.presenters.PresenterEvent
import com.lanvino.common.uiframework.screens.AbstractScreen
import com.lanvino.common.util.Log
import com.lanvino.voip.R

@Layout(R.layout.chat_room_notification_settings)
@Menu(R.menu.edit_menu)
class ChatRoomNotificationsSettingsScreen<Presenter : ChatRoomNotificationsSettingsPresenter>() : AbstractScreen<Presenter>() {
    @InjectView(R.id.chat_room_notification_setting_level_label)
    private lateinit var levelLabel: TextView
    @InjectView(R.id.chat_room_notification_setting_level_value)
    private lateinit var levelValue: TextView
    @InjectView(R.id.chat_room_notification_settings_mute)
    private lateinit var muteSwitch: Switch
    @Clickable
    @InjectView(R.id.chat_room_notification_setting_level_container)
    private lateinit var levelContainer: FrameLayout

    override fun getPresenterClass(): Class<Presenter> {
        return ChatRoomNotificationsSettingsPresenter::class.java as Class<Presenter>
    }

    override fun onStart(savedInstanceState: Bundle?) {
        super.onStart(savedInstanceState)
        // Subscribing first means the UPDATE_SCREEN events fired by the assignments below reach
        // this screen.
        getPresenter().subscribe(this)
        // The level is restored before setChatId so that loading the room does not replace an
        // unsaved choice. valueOf throws for any name that is not an enum constant, and
        // onSaveState writes only constant names.
        savedInstanceState?.getString(NOTIFICATION_ACTIVE_LEVEL_ID)?.let {
            getPresenter().activeLevel = ChatRoomNotificationLevel.valueOf(it)
        }
        // The room id comes only from this bundle under "CHAT_ROOM", the same key GO_UP sends
        // back; -1 is used when the key is absent.
        if (savedInstanceState != null) {
            getPresenter().setChatId(savedInstanceState.getLong("CHAT_ROOM", -1))
        }
    }

    override fun onSaveState(outState: Bundle) {
        outState.putLong("CHAT_ROOM", getPresenter().id)
        // A null level is stored as ALL, so a later restore always gives a concrete level.
        outState.putString(NOTIFICATION_ACTIVE_LEVEL_ID,getPresenter().activeLevel?.name ?: ChatRoomNotificationLevel.ALL.name)
        super.onSaveState(outState)
    }

    override fun onStop(finishing: Boolean) {
        super.onStop(finishing)
        // Clearing the level lets the next setChatId take the room's stored level. It happens
        // before unsubscribe, so the resulting UPDATE_SCREEN still reaches this screen.
        getPresenter().activeLevel = null
        getPresenter().unsubscribe()
    }

    override fun onDestroy(finishing: Boolean) {
        super.onDestroy(finishing)
        // The presenter is destroyed only when the screen is finishing and is kept otherwise.
        if (finishing) destroyPresenter()
    }

    override fun onClick(v: View) {
        when (v.id) {
            // The popup is anchored to the level label, and its MENTIONS and ALL items are handled
            // in onMenuItemClick.
            R.id.chat_room_notification_setting_level_container ->
                showPopupMenu(R.menu.chat_room_notifications_level, levelLabel, Gravity.CENTER or Gravity.BOTTOM)
        }
        super.onClick(v)
    }

    override fun updateMenuItems(menu: android.view.Menu, updateKey: String?) {
        super.updateMenuItems(menu, updateKey)
        // Removes discard from the shared edit menu and keeps save.
        menu.removeItem(R.id.mi_edit_discard)
    }

    @MainThread
    override fun onMenuItemClick(menuItem: MenuItem): Boolean {
        return when (menuItem.itemId) {
            R.id.chat_room_notifications_mentions -> {
                getPresenter().activeLevel = ChatRoomNotificationLevel.MENTIONS
                true
            }
            R.id.chat_room_notifications_all -> {
                getPresenter().activeLevel = ChatRoomNotificationLevel.ALL
                true
            }
            R.id.mi_edit_save -> {
                getPresenter().actionSave()
                true
            }
            else -> super.onMenuItemClick(menuItem)
        }
    }

    override fun onPresenterEvent(event: PresenterEvent) {
        // The cast assumes that only this presenter's Events arrive here.
        val events = event.type as ChatRoomNotificationsSettingsPresenter.Events
        Log.d(TAG, "OnPresenterEvent " + events.name)
        when (events) {
            ChatRoomNotificationsSettingsPresenter.Events.UPDATE_SCREEN ->
                updateScreen()
            ChatRoomNotificationsSettingsPresenter.Events.GO_UP -> {
                val data = Bundle(1)
                data.putLong("CHAT_ROOM", getPresenter().id)
                coordinator.flow(data).goBack()
            }
        }
    }

    private fun updateScreen() {
        // The listener is detached while isChecked is set from code. Otherwise the switch would
        // call setMute, which fires UPDATE_SCREEN again.
        muteSwitch.setOnCheckedChangeListener(null)
        when (getPresenter().activeLevel) {
            ChatRoomNotificationLevel.MENTIONS -> {
                muteSwitch.isChecked = false
                levelValue.text = getString(R.string.tMentions)
                levelValue.visibility = View.VISIBLE
                levelLabel.visibility = View.VISIBLE
            }
            ChatRoomNotificationLevel.MUTE -> {
                muteSwitch.isChecked = true
                // When muted, both the level label and its value are hidden.
                levelValue.visibility = View.GONE
                levelLabel.visibility = View.GONE
            }
            // Null, for example after onStop or before the room loads, is drawn as ALL, the same
            // value that save and onSaveState substitute.
            ChatRoomNotificationLevel.ALL, null -> {
                muteSwitch.isChecked = false
                levelValue.text = getString(R.string.tAllNewMessages)
                levelValue.visibility = View.VISIBLE
                levelLabel.visibility = View.VISIBLE
            }
        }
        muteSwitch.setOnCheckedChangeListener { _, isChecked ->
            getPresenter().setMute(isChecked)
        }
    }

    companion object {
        const val NOTIFICATION_ACTIVE_LEVEL_ID = "NOTIFICATION_ACTIVE_LEVEL_ID"
        private const val TAG = "ChatRoomNotificationsSettingsScreen"

    }


    override fun getTitle(): String {
        return getString(R.string.tNotifications)
    }
}
