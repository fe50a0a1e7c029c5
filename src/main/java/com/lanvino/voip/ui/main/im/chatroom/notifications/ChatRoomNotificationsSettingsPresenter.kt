/*
 * Holds the notification level being edited for one chat room, loads the room from the chat
 * repository and writes the chosen level back. The screen sets activeLevel or calls setMute, and
 * each change fires UPDATE_SCREEN; actionSave stores the level and fires GO_UP.
 */
package com.lanvino.voip.ui.main.im.chatroom.notifications

import android.os.Bundle

import com.lanvino.common.controller.im.roomdb.ChatRepo
import com.lanvino.common.controller.im.roomdb.entities.ChatRoom
import com.lanvino.common.controller.im.roomdb.entities.ChatRoomNotificationLevel
import com.lanvino.common.modules.BriaGraph
import com.lanvino.common.uiframework.presenters.AbstractPresenter
import com.lanvino.common.uiframework.presenters.IPresenterEventTypeEnum

class ChatRoomNotificationsSettingsPresenter : AbstractPresenter() {
    private val chatRoomRepo: ChatRepo
        get() {
            return BriaGraph.CHAT_REPO
        }

    private lateinit var chatRoom:ChatRoom
    var activeLevel: ChatRoomNotificationLevel? = null
        set(value) {
            // Remembers the last level that was not MUTE, possibly null, so that unmuting can
            // restore it.
            if (field != ChatRoomNotificationLevel.MUTE) previousLevel = field
            field = value
            firePresenterEvent(Events.UPDATE_SCREEN)
        }
    var previousLevel: ChatRoomNotificationLevel? = ChatRoomNotificationLevel.ALL

    fun setChatId(id:Long) {
        offloadLightWork({
            val room = chatRoomRepo.getChatRoom(id)
            if (room != null) {
                chatRoom = room
                // A level that is already set, such as one restored from saved state, wins over
                // the stored one. This assignment fires UPDATE_SCREEN on its own.
                if (activeLevel == null) activeLevel = chatRoom.notificationsLevel
                firePresenterEvent(Events.UPDATE_SCREEN)
            }
        })
    }

    /**
     * -1 means setChatId has not loaded a room yet.
     */
    val id get() = if (this::chatRoom.isInitialized) chatRoom.id!! else -1L

    fun actionSave() {
        offloadLightWork({
            val room = chatRoomRepo.getChatRoom(id)
            // A null level is saved as ALL, which is how the screen draws null.
            room?.notificationsLevel = activeLevel ?: ChatRoomNotificationLevel.ALL
            if (room != null) {
                chatRoomRepo.updateChatRoom(room)
                firePresenterEvent(Events.GO_UP, getChatRoomData())
            }
        })
    }

    fun getChatRoomData(): Bundle {
        val data = Bundle(1)
        // Unlike id, a room that is not loaded is reported here as 0.
        data.putLong("CHAT_ROOM", if (this::chatRoom.isInitialized) chatRoom.id!! else 0L)
        return data
    }

    /**
     * Example: from MENTIONS, checking stores MENTIONS and sets MUTE. Unchecking assigns MENTIONS
     * back, and the setter keeps previousLevel because the old value was MUTE.
     */
    fun setMute(checked: Boolean) {
        if (checked) {
            if (activeLevel != ChatRoomNotificationLevel.MUTE) previousLevel = activeLevel
            activeLevel = ChatRoomNotificationLevel.MUTE
        } else {
            activeLevel = previousLevel
        }
        firePresenterEvent(Events.UPDATE_SCREEN)
    }

    enum class Events : IPresenterEventTypeEnum {
        UPDATE_SCREEN, GO_UP
    }
}
