/*
 * Backs a chat-room details screen by loading one room from the chat repository into chatRoom and
 * deriving display strings and member key sets from it. onCreate subscribes to the repository's
 * update and delete streams, filtered to the cached room's id. An update replaces the cached room
 * and refreshes the screen; a delete shows a notice and navigates up. onDestroy disposes both
 * subscriptions. Leave and invite requests go through the chat room API, and invites to private
 * rooms are rechecked on a background task. Methods using !! require chatRoom to be set, as
 * setChatId does when the repository finds the id.
 */
package com.lanvino.voip.ui.main.im.chatroom.details

import android.os.Bundle
import android.text.format.DateUtils
import com.lanvino.common.controller.contacts.ContactNamesArrangement
import com.lanvino.common.controller.coordinatedevents.CoordinatedEventType
import com.lanvino.common.controller.coordinatedevents.ICoordinatedEventAggregatorPublishSide
import com.lanvino.common.controller.im.BuddyKeyUtils
import com.lanvino.common.controller.im.ChatApi
import com.lanvino.common.controller.im.chatroom.ChatRoomApi
import com.lanvino.common.controller.im.roomdb.ChatRepo
import com.lanvino.common.controller.im.roomdb.entities.ChatRoom
import com.lanvino.common.controller.im.roomdb.entities.ChatRoomNotificationLevel
import com.lanvino.common.controller.im.roomdb.entities.ChatRoomState
import com.lanvino.common.controller.settings.ESetting
import com.lanvino.common.modules.BriaGraph
import com.lanvino.common.uiframework.presenters.AbstractPresenter
import com.lanvino.common.uiframework.presenters.IPresenterEventTypeEnum
import com.lanvino.common.util.CrashInDebug
import com.lanvino.common.util.im.ParticipantsSet
import com.lanvino.voip.R
import io.reactivex.disposables.Disposable

class ChatRoomDetailsPresenter : AbstractPresenter() {

    private val TAG = "ChatRoomDetailsPresenter"

    var chatRoom: ChatRoom? = null
    var creatorName: String = ""
    private var roomUpdatedDisposable: Disposable? = null
    private var roomDeletedDisposable: Disposable? = null

    override fun onCreate() {
        super.onCreate()
        // Disposing any earlier subscription first keeps a repeated onCreate from leaving two
        // listeners that fire duplicate events.
        roomUpdatedDisposable?.dispose()
        // Each emission is a list of rooms, and flatMapIterable splits it so each room is checked
        // against the cached id. While chatRoom is null, no room passes the filter.
        roomUpdatedDisposable = chatRoomRepo.onRoomUpdatedObservable
            .flatMapIterable { it }
            .filter { room -> chatRoom?.id == room.id }
            .subscribe({ room ->
                chatRoom = room
                firePresenterEvent(Events.UPDATE_SCREEN)
            }, { e -> CrashInDebug.with(TAG, e) })
        roomDeletedDisposable?.dispose()
        roomDeletedDisposable = chatRoomRepo.onRoomDeletedObservable
            .flatMapIterable { it }
            .filter { room -> chatRoom?.id == room.id }
            .subscribe({ room ->
                firePresenterEvent(Events.SHOW_INFO, getString(R.string.tSessionDeleted))
                // GO_UP carries chatRoomData, the bundle holding the deleted room's id.
                firePresenterEvent(Events.GO_UP, this.chatRoomData)
            }, { e -> CrashInDebug.with(TAG, e) })
    }

    override fun onDestroy() {
        roomUpdatedDisposable?.dispose()
        roomDeletedDisposable?.dispose()
        super.onDestroy()
    }

    /**
     * Resolves the first owner's key to a buddy and joins the names in the order the
     * ContactDisplayOrder setting selects. Ann Lee gives "Ann Lee" under FirstNameThenLastName and
     * "Lee Ann" otherwise. An unknown buddy, no owner or no room gives "".
     */
    val owner: String
        get() = chatRoom?.owners?.firstParticipant?.key?.let {
            val buddy = BriaGraph.buddies.getBuddyByNewKey(it)
            if (buddy != null) {
                if (ContactNamesArrangement.fromRawIntValue(BriaGraph.settings.getInt(ESetting.ContactDisplayOrder)) == ContactNamesArrangement.FirstNameThenLastName) {
                    "${buddy.firstName} ${buddy.lastName}"
                } else {
                    "${buddy.lastName} ${buddy.firstName}"
                }
            } else {
                ""
            }
        } ?: ""

    val name: String
        get() = chatRoom?.name ?: ""

    val description: String
        get() = chatRoom?.description ?: ""

    val topic: String
        get() = chatRoom?.topic ?: ""

    /**
     * Owners see the creation time plus creatorName, and everyone else sees the join time. Both
     * times are rendered relative to now with day granularity and the date shown.
     */
    val creationInfo: String
        get() = chatRoom?.let {
            if (it.isUserOwner) {
                context.getString(
                    R.string.tChatRoomCreatedInfo,
                    DateUtils.getRelativeTimeSpanString(
                        it.creationTime,
                        System.currentTimeMillis(),
                        DateUtils.DAY_IN_MILLIS,
                        DateUtils.FORMAT_SHOW_DATE
                    ),
                    creatorName
                )
            } else {
                context.getString(
                    R.string.tChatRoomJoinedInfo,
                    DateUtils.getRelativeTimeSpanString(
                        it.joinTime,
                        System.currentTimeMillis(),
                        DateUtils.DAY_IN_MILLIS,
                        DateUtils.FORMAT_SHOW_DATE
                    )
                )
            }
        } ?: ""

    /**
     * Returns -1 when no room is loaded, whereas chatRoomData puts 0 for the same case.
     */
    val id: Long
        get() = chatRoom?.id ?: -1L

    fun leaveRoom() {
        // Runs off the caller's thread. If the account's chat service is unavailable, an info
        // event is fired instead of deleting the room.
        offloadLightWork {
            chatRoom?.let { room ->
                val chatApi = chatApi
                if (chatApi.isServiceAvailable(room.accountId)) {
                    chatApi.chatRoomApi.deleteRoom(room)
                } else {
                    firePresenterEvent(Events.SHOW_INFO, getString(R.string.tChatRoomServiceNotReady))
                }
            }
        }
    }

    /**
     * Union of member and owner keys, so a key present in both appears once.
     */
    fun getActiveMembers(): Set<String> {
        return (chatRoom!!.members + chatRoom!!.owners)
            .asSequence()
            .map { it.key }
            .toSet()
    }

    fun getTentativeMembers(): Set<String> {
        return chatRoom!!.invited
            .asSequence()
            .map { it.key }
            .toSet()
    }

    val chatRoomData: Bundle
        get() = Bundle(1).apply {
            putLong("CHAT_ROOM", chatRoom?.id ?: 0L)
        }

    /**
     * Replaces the invited set with exactly the given keys before sending the invite. Public rooms
     * skip the follow-up membership check.
     */
    fun inviteMembers(buddyList: ArrayList<String>) {
        val room = chatRoom!!
        room.invited.clear()
        room.invited = ParticipantsSet(BuddyKeyUtils.getStringFromBuddyKeys(buddyList.toSet()))
        chatRoomApi.inviteMembers(room)
        if (!room.publicRoom) {
            trackSuccessOfInvite(room, buddyList)
        }
    }

    /**
     * Waits 2 s, requests a fresh member list, waits another 2 s, then reloads the room from the
     * repository to compare against the new keys.
     */
    private fun trackSuccessOfInvite(room: ChatRoom, newBuddyKeys: List<String>) {
        offloadLightWork {
            // Asserts that room members are updated.
            Thread.sleep(2_000)
            chatRoomApi.requestMembersList(room)
            Thread.sleep(2_000)
            (chatRoomRepo.getChatRoom(room.id)
                ?: run {
                    CrashInDebug.with(TAG, "Chat room not found.")
                    // A room missing from the repository ends the check without a toast.
                    return@offloadLightWork
                }).let { updatedRoom ->
                    val currentMembers =
                        updatedRoom.members.setOfBuddyKeys + updatedRoom.owners.setOfBuddyKeys
                    // If any invited key is absent from members and owners, a toast naming the
                    // room is broadcast as a coordinated event rather than a presenter event. For
                    // example, inviting keys a and b when only a became a member sends the toast.
                    if (!currentMembers.containsAll(newBuddyKeys)) {
                        Bundle().apply {
                            val message =
                                String.format(getString(R.string.tChatRoomFailedToAddMembersToRoom),
                                    room.name)
                            putString("SHOW_TOAST_KEY", message)
                        }.also { data ->
                            coordinatedEventAggregator.sendCoordinatedEvent(
                                CoordinatedEventType.SHOW_TOAST_EVENT, data)
                        }
                    }
                }
        }
    }

    fun getNotificationValue(): String {
        // A null room is treated as ALL.
        return when (chatRoom?.notificationsLevel ?: ChatRoomNotificationLevel.ALL) {
            ChatRoomNotificationLevel.ALL -> context.getString(R.string.tAllNewMessages)
            ChatRoomNotificationLevel.MENTIONS -> context.getString(R.string.tMentions)
            ChatRoomNotificationLevel.MUTE -> context.getString(R.string.tMute)
        }
    }

    val isPublic: Boolean get() = chatRoom?.publicRoom ?: false

    val isUserOwner: Boolean get() = chatRoom?.isUserOwner ?: false

    /**
     * After clearing, the subscriptions let no room through and every getter returns its default.
     */
    fun cleanup() {
        chatRoom = null
        creatorName = ""
    }

    val isLeft: Boolean
        get() {
            return chatRoom?.state == ChatRoomState.LEFT
        }

    fun setChatId(id: Long) {
        // If the id is not found, the previous room and creatorName stay in place and no update is
        // fired.
        offloadLightWork {
            val room = chatRoomRepo.getChatRoom(id)
            if (room != null) {
                chatRoom = room
                // creatorName is taken from the first owner's participant name, not from the buddy
                // lookup used by owner.
                creatorName = room.owners.firstParticipant?.name ?: ""
                firePresenterEvent(Events.UPDATE_SCREEN)
            }
        }
    }

    /**
     * Read from BriaGraph on each access rather than cached in the presenter.
     */
    private val chatApi: ChatApi
        get() = BriaGraph.chatApi

    private val chatRoomApi: ChatRoomApi
        get() = chatApi.chatRoomApi

    private val chatRoomRepo: ChatRepo
        get() = BriaGraph.CHAT_REPO

    private val coordinatedEventAggregator: ICoordinatedEventAggregatorPublishSide
        get() = BriaGraph.coordinatedEventAggregatorPublishSide

    enum class Events : IPresenterEventTypeEnum {
        UPDATE_SCREEN,
        SHOW_INFO,
        GO_UP,
    }
}
