/*
 * Holds one mutable ChatRoom draft that the screen edits through setters and reads back through
 * getters, then validates it and asks the chat room API to create it. handleAccept assigns the
 * owner and account from the first registered XMPP account. On an io thread it checks the fields,
 * checks for a local name clash, and refreshes and checks the server room list. Only a valid draft
 * reaches dataValidCreateChatRoom, which waits for the repository to report a room with that name
 * and races this against a 30-second timer. A BehaviorSubject tracks the saving state and blocks
 * repeated accepts, and all outcomes reach the UI as presenter events.
 */
package com.lanvino.voip.ui.main.im.chatroom.add

import android.annotation.SuppressLint
import android.os.Bundle

import com.lanvino.common.controller.accounts.core.Account
import com.lanvino.common.controller.accounts.core.IAccounts
import com.lanvino.common.controller.accounts.core.filters.AccountsFilter
import com.lanvino.common.controller.accounts.core.registration.ERegistrationState
import com.lanvino.common.controller.im.BuddyKeyUtils
import com.lanvino.common.controller.im.ImpsUtils
import com.lanvino.common.controller.im.chatroom.ChatRoomApi
import com.lanvino.common.controller.im.chatroom.ChatRoomFieldValidator
import com.lanvino.common.controller.im.chatroom.avatarColor
import com.lanvino.common.controller.im.chatroom.userAtDomain
import com.lanvino.common.controller.im.roomdb.ChatRepo
import com.lanvino.common.controller.im.roomdb.entities.ChatRoom
import com.lanvino.common.controller.settings.branding.EAccountType
import com.lanvino.common.modules.BriaGraph
import com.lanvino.common.uiframework.presenters.AbstractPresenter
import com.lanvino.common.uiframework.presenters.IPresenterEventTypeEnum
import com.lanvino.common.util.Log
import com.lanvino.common.util.Result
import com.lanvino.common.util.im.ParticipantsSet
import com.lanvino.voip.R

import io.reactivex.Observable
import io.reactivex.Single
import io.reactivex.disposables.CompositeDisposable
import io.reactivex.schedulers.Schedulers
import io.reactivex.subjects.BehaviorSubject

import java.util.concurrent.TimeUnit

class ChatRoomConfPresenter : AbstractPresenter() {

    /**
     * Stored and returned unchanged; no other code in this class reads it.
     */
    private var stateBundle: Bundle? = null
    private var chatRoomRepo: ChatRepo = BriaGraph.CHAT_REPO
    /**
     * The draft edited by every setter; it is replaced only by cleanup.
     */
    private var chatRoom: ChatRoom = ChatRoom()
    /**
     * Collects the validation subscription from handleAccept and the save-result subscription from
     * dataValidCreateChatRoom.
     */
    var disposable: CompositeDisposable = CompositeDisposable()
    var title: String = context.getString(R.string.tCreatChatRoom)

    /**
     * Starts false and is true from the start of a save attempt until validation rejects it or the
     * save-result stream terminates; BehaviorSubject gives new observers the current value at
     * once.
     */
    private val mIsSavingSubject = BehaviorSubject.createDefault<Boolean>(false)

    companion object {
        const val TAG = "ChatRoomConfPresenter"
    }

    enum class Events : IPresenterEventTypeEnum {
        INVALIDATE_MENU,
        PROPERTY_VALIDATION_FAILED,
        ROOM_NAME_DUPLICATED,
        UPDATE_SCREEN,
        NO_ACTIVE_ACCOUNT,
        UPDATE_AVATAR_COLOR,
        DISMISSED,
        SHOW_DISCARD_CHANGES_DIALOG,
        UPDATE_INITIALS,
        CHAT_ROOM_SAVED,
        TOAST
    }

    private fun getAccounts(): IAccounts {
        return BriaGraph.accounts
    }

    private fun getChatRoomApi(): ChatRoomApi {
        return BriaGraph.chatApi.chatRoomApi
    }

    fun getStateBundle(): Bundle? {
        return stateBundle
    }

    fun setStateBundle(stateBundle: Bundle?) {
        this.stateBundle = stateBundle
    }

    fun handleAccept() {
        // The BehaviorSubject acts as a guard against a second accept while validation or creation
        // is still running. It is reset to false on invalid data or a validation error, on finish
        // or timeout of the save, and in cleanup.
        val isSaving = mIsSavingSubject.value
        if (isSaving == true) {
            firePresenterEvent(Events.TOAST, getString(R.string.tStillWorking))
            return
        }

        //Clear white spaces from name of chat room
        chatRoom.name = chatRoom.name.trim().trimStart()

        // Only the first registered XMPP account is used; when none exists, the method returns
        // before the saving flag is touched.
        val xmppAccount =
            getAccounts().getAccounts(AccountsFilter.XMPP).firstOrNull { it.state == ERegistrationState.Registered }
        if (xmppAccount == null) {
            firePresenterEvent(Events.NO_ACTIVE_ACCOUNT)
            return
        }

        //Set owner and account only if no account has been assigned yet
        if (chatRoom.accountId.isEmpty()) {
            // The owner set is replaced by one built from the self key, not added to.
            chatRoom.owners = ParticipantsSet(getSelfInfoKey(xmppAccount))
            this.chatRoom.accountId =
                ImpsUtils.removePortFromDomain(xmppAccount.userAtDomain)
        }

        // Set before subscribing, so a second tap during the io-thread validation hits the guard
        // above.
        mIsSavingSubject.onNext(true)
        disposable.add(validateRoom()
            .subscribeOn(Schedulers.io())
            .subscribe({ valid ->
                if (valid) dataValidCreateChatRoom() else mIsSavingSubject.onNext(false)
            }, { e ->
                Log.e(TAG, e)
                mIsSavingSubject.onNext(false)
            })
        )
    }

    private fun dataValidCreateChatRoom() {
        // One timestamp is shared by creation, join and modification time.
        val timeNow = System.currentTimeMillis()
        this.chatRoom.creationTime = timeNow
        this.chatRoom.joinTime = timeNow
        this.chatRoom.modTime = timeNow

        //There should be no invites in public room
        if (this.chatRoom.publicRoom) this.chatRoom.invited.clear()

        // Captured now because cleanup replaces chatRoom on success, while the filter must keep
        // comparing against the name being saved.
        val roomName = chatRoom.name

        // Subscribed before createRoom is called at the end of this method, so an add or update
        // event that follows creation is not missed.
        disposable.add(chatRoomRepo.onRoomAddedObservable
            .mergeWith(chatRoomRepo.onRoomUpdatedObservable)
            .flatMapIterable{it}
            .filter{it.name == roomName}
            .map{Result.Success(it) as Result<ChatRoom,SaveError>}
            .ambWith(Observable.timer(30, TimeUnit.SECONDS, Schedulers.computation())
                .map { Result.Failure( SaveError.Timeout ) } )
            .subscribeOn(Schedulers.computation())
            .firstOrError()
            .doAfterTerminate { mIsSavingSubject.onNext(false) }
            .subscribe({
                when (it) {
                    is Result.Success -> {
                        val bundle = Bundle(1)
                        bundle.putLong("CHAT_ROOM", it.value.id)
                        // Resets the draft and flag before CHAT_ROOM_SAVED is fired, so listeners
                        // get the new room's id in the bundle under "CHAT_ROOM" while the
                        // presenter already holds an empty draft.
                        cleanup()
                        firePresenterEvent(Events.CHAT_ROOM_SAVED, bundle)
                    }
                    is Result.Failure -> {
                        when (it.value) {
                            SaveError.Timeout -> {
                                Log.d(TAG, "Saving of chat room timed out.")
                                firePresenterEvent(Events.TOAST, getString(R.string.tOperationHasTimedOut))
                            }
                        }
                    }
                }
            }, { e -> Log.e(TAG,e) }))

        getChatRoomApi().createRoom(chatRoom)
    }

    @SuppressLint("CheckResult")
    private fun validateRoom(): Single<Boolean> {
        Log.d(TAG, "ValidateRoom 1")
        return Single.fromCallable{
            val validationRes = ChatRoomFieldValidator.validate(chatRoom, context)
            if (validationRes.isValid) {
                Log.d(TAG, "ValidateRoom 3 checking local room list")
                val result: List<ChatRoom> = chatRoomRepo.getAllChatRooms().blockingGet()
                val localRoomWithSameName =
                    result.firstOrNull {
                        // A room with the same name but a different chatKey counts as a clash; the
                        // draft's own stored record does not.
                        it.name == this@ChatRoomConfPresenter.chatRoom.name &&
                                it.chatKey != this@ChatRoomConfPresenter.chatRoom.chatKey
                    }
                if (localRoomWithSameName != null) {
                    firePresenterEvent(Events.ROOM_NAME_DUPLICATED)
                    return@fromCallable false
                }
                 Log.d(TAG, "ValidateRoom 4 get Room list")
                // Requests a fresh server list, then waits for the first emission. If none arrives
                // within 30 s, timeout errors, blockingGet throws, and handleAccept's error
                // handler logs and clears the flag. If the stream completes empty, emptyList is
                // used; the emitted value itself is discarded.
                getChatRoomApi().updateRoomList(false)
                // Wait until the server room list has been received
                chatRoomRepo.onServerRoomListChangedObservable.timeout(30, TimeUnit.SECONDS).first(
                    emptyList()
                ).blockingGet()
                Log.d(TAG, "ValidateRoom 45 Room list Received")
                // The server-side check relies on the repository's view of the list just received.
                val roomNameDuplicated = chatRoomRepo.roomNameInTheList(chatRoom.name)
                if (roomNameDuplicated) {
                    firePresenterEvent(Events.ROOM_NAME_DUPLICATED)
                }
                return@fromCallable !roomNameDuplicated

            } else {
                Log.d(TAG, "ValidateRoom 2 not valid property")
                firePresenterEvent(Events.PROPERTY_VALIDATION_FAILED, validationRes)
                return@fromCallable false
            }
        }
    }

    fun invitedMembersUpdated(buddyList: List<String>) {
        // Buddy keys pass through a Set first, so duplicate entries in buddyList collapse to one
        // participant.
        chatRoom.invited.clear()
        chatRoom.invited = ParticipantsSet(
            BuddyKeyUtils.getStringFromBuddyKeys(
                buddyList.toSet()
            )
        )
    }

    fun getMembersText(): String {
        // Builds a new set, so chatRoom.members itself is not changed by adding the invited users.
        return ParticipantsSet(chatRoom.members).apply {
            //add Invited users to show the total number of users in details screen
            addAll(chatRoom.invited)
        }.getShortParticipantList(context)
    }

    fun getInvitedMembers(): String {
        return chatRoom.invited.getSerializedParticipantKeys()
    }

    fun getNameText(): String {
        return chatRoom.name
    }

    fun getOwnersText(): String {
        return chatRoom.owners.getParticipantsString()
    }

    fun getTopicText(): String {
        return this.chatRoom.topic
    }

    fun updateTopic(topic: String) {
        this.chatRoom.topic = topic
    }

    fun getActiveMembers(): Set<String> {
        // Members and owners are rewritten as XMPP buddy keys with the spare name, and toSet
        // collapses equal keys; an owner also listed as a member therefore appears once.
        return chatRoom.members.plus(chatRoom.owners)
            .asSequence()
            .map {
                //return default stored buddyKey for ChatRoom is  EAccountType.Xmpp
                return@map BuddyKeyUtils.getNewBuddyKey(
                    EAccountType.Xmpp,
                    BuddyKeyUtils.getUserAtDomainFromBuddyKey(it.key),
                    Constants.BUDDY_SPARE_NAME
                )
            }
            .toSet()
    }

    fun getTentativeMembers(): Set<String> {
        // Same key rewriting as getActiveMembers, applied to invited users only.
        return this.chatRoom.invited
            .asSequence()
            .map {
                return@map BuddyKeyUtils.getNewBuddyKey(
                    EAccountType.Xmpp,
                    BuddyKeyUtils.getUserAtDomainFromBuddyKey(it.key),
                    Constants.BUDDY_SPARE_NAME
                )
            }
            .toSet()
    }

    /**
     * The name is stored untrimmed here; trimming happens only in handleAccept.
     */
    fun updateName(name: String) {
        this.chatRoom.name = name
        firePresenterEvent(Events.UPDATE_INITIALS, getInitials())
        firePresenterEvent(Events.UPDATE_AVATAR_COLOR)
    }

    fun getInitials(): String {
        // Falls back to "#" when ChatRoom yields no initials, for example before any name is
        // typed.
        return this.chatRoom.initials.ifEmpty { "#" }
    }

    fun getAvatarColor(): Int {
        return this.chatRoom.avatarColor
    }

    private fun getSelfInfoKey(account: Account): String {
        // user@domain serves as both the address part and the name part of the key.
        return BuddyKeyUtils.getNewBuddyKey(
            EAccountType.Xmpp,
            account.userAtDomain,
            account.userAtDomain
        )
    }

    fun handleDismissRoomBackKey() {
        firePresenterEvent(Events.DISMISSED)
    }

    fun handleDismissRoomUpKey() {
        firePresenterEvent(Events.DISMISSED)
    }

    fun updateDescription(description: String) {
        this.chatRoom.description = description
    }

    /**
     * Same owner and account assignment as handleAccept, but unconditional and silent when no
     * account is registered. Because accountId is then set, handleAccept keeps this assignment.
     */
    fun setActionNew() {
        getAccounts().getAccounts(AccountsFilter.XMPP).asSequence().filter {
            it.state == ERegistrationState.Registered
        }.firstOrNull()?.let {
            this.chatRoom.owners = ParticipantsSet(getSelfInfoKey(it))
            this.chatRoom.accountId = ImpsUtils.removePortFromDomain(it.userAtDomain)
        }

        firePresenterEvent(Events.UPDATE_SCREEN)
    }

    fun isPublicRoom(): Boolean = chatRoom.publicRoom

    fun getDescriptionText(): String = chatRoom.description

    fun cleanup() {
        // A fresh ChatRoom has no accountId, so the next accept assigns owner and account again.
        this.chatRoom = ChatRoom()
        mIsSavingSubject.onNext(false)
    }

    fun forceDismissChatRoom() {
        cleanup()
        firePresenterEvent(Events.DISMISSED)
    }

    fun setIsPublic(isPublic: Boolean) {
        this.chatRoom.publicRoom = isPublic
    }

    /**
     * Returns the subject itself rather than a read-only view.
     */
    fun isSavingObservable(): BehaviorSubject<Boolean> {
        return mIsSavingSubject
    }

    /**
     * Timeout is the only failure the save-result stream produces.
     */
    enum class SaveError {
        Timeout
    }
}
