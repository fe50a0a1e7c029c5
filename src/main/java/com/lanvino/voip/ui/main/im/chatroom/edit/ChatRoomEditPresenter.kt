/*
 * Backs a screen for editing a chat room's name, topic and description. The view reads each field
 * through a getter and writes it through an update method, which also clears that field's error by
 * pushing an empty string into its subject. setChatID must run first: it clears the form, loads
 * the room through offloadLightWork and keeps an editable copy plus an original copy, then fires
 * UPDATE_SCREEN, or DISMISSED when no room is found. handleSave checks for a registered XMPP
 * account, validates the fields and rejects duplicate names. It then listens for repository add or
 * update events before asking the API to save, so CHAT_ROOM_SAVED can carry the saved room's id.
 * The dismiss handlers compare the two copies to choose between a discard-changes dialog and
 * DISMISSED.
 */
package com.lanvino.voip.ui.main.im.chatroom.edit

import android.os.Bundle

import com.lanvino.common.controller.accounts.core.IAccounts
import com.lanvino.common.controller.accounts.core.filters.AccountsFilter
import com.lanvino.common.controller.accounts.core.registration.ERegistrationState
import com.lanvino.common.controller.im.ImpsUtils
import com.lanvino.common.controller.im.chatroom.ChatRoomApi
import com.lanvino.common.controller.im.chatroom.ChatRoomFieldValidator
import com.lanvino.common.controller.im.roomdb.ChatRepo
import com.lanvino.common.controller.im.roomdb.entities.ChatRoom
import com.lanvino.common.modules.BriaGraph
import com.lanvino.common.uiframework.presenters.AbstractPresenter
import com.lanvino.common.uiframework.presenters.IPresenterEventTypeEnum
import com.lanvino.common.controller.im.chatroom.userAtDomain

import io.reactivex.Observable
import io.reactivex.disposables.CompositeDisposable
import io.reactivex.disposables.Disposable
import io.reactivex.functions.Consumer
import io.reactivex.schedulers.Schedulers
import io.reactivex.subjects.BehaviorSubject

class ChatRoomEditPresenter : AbstractPresenter() {
    companion object {
        const val TAG = "ChatRoomEditPresenter"
    }
    enum class Events : IPresenterEventTypeEnum {
        ROOM_NAME_DUPLICATED,
        UPDATE_SCREEN,
        NO_ACTIVE_ACCOUNT,
        SHOW_DISCARD_CHANGES_DIALOG,
        DISMISSED,
        CHAT_ROOM_SAVED
    }
    /**
     * Each error subject replays its latest message to a new subscriber, and an empty string
     * clears the error shown for that field.
     */
    private val mNameErrorSubject = BehaviorSubject.create<String>()
    val nameErrorObservable: Observable<String>
        get() = mNameErrorSubject
    private val mDescriptionErrorSubject = BehaviorSubject.create<String>()
    val descriptionErrorObservable: Observable<String>
        get() = mDescriptionErrorSubject
    private val mTopicErrorSubject = BehaviorSubject.create<String>()
    val topicErrorObservable: Observable<String>
        get() = mTopicErrorSubject

    private val accounts : IAccounts
        get() = BriaGraph.accounts
    private var chatRoomApi : ChatRoomApi = BriaGraph.chatApi.chatRoomApi
    private var chatRoomRepo : ChatRepo = BriaGraph.CHAT_REPO
    private var chatRoom : ChatRoom = ChatRoom()
    /**
     * Starts as the same instance as chatRoom; setChatID replaces both with separate copies, so
     * edits no longer reach the reference used for change detection and the duplicate-name check.
     */
    private var originalChatRoom = chatRoom
    private var disposables = CompositeDisposable()
    /**
     * Kept outside disposables so a repeated save can dispose the previous wait before subscribing
     * again.
     */
    private var waitForSavedDisposable : Disposable? = null
    init {
        // A deleted batch containing any room with the edited room's chatKey closes the screen;
        // the batch is handled on the io scheduler.
        disposables.add(chatRoomRepo.onRoomDeletedObservable
            .observeOn(Schedulers.io())
            .subscribe (Consumer{
                rooms ->
                val deletedRoom = rooms.firstOrNull { it.chatKey == chatRoom.chatKey }
                if (deletedRoom != null) {
                    firePresenterEvent(Events.DISMISSED)
                }
            }, Consumer<Throwable> { it.printStackTrace() }))
    }
    fun handleSave() {
        // Trimming comes before validation and the duplicate check, so " abc " is validated,
        // compared and saved as "abc".
        chatRoom.name = chatRoom.name.trim()

        // Only the first XMPP account in the Registered state is used.
        val account = accounts.getAccounts(AccountsFilter.XMPP).firstOrNull { it.state == ERegistrationState.Registered }
        if (account == null) {
            firePresenterEvent(Events.NO_ACTIVE_ACCOUNT)
            return
        }
        //if there is no XMPP ID for room set one with user's domain
        if (chatRoom.accountId.isEmpty()) {
            chatRoom.accountId = ImpsUtils.removePortFromDomain(account.userAtDomain)
        }

        val result = ChatRoomFieldValidator.validate(chatRoom, getContext())
        val editProperties = setOf(ChatRoom::name, ChatRoom::topic, ChatRoom::description)
        // Only errors on the three editable fields block saving here; validation errors on other
        // properties are ignored.
        val editPropertyErrors = result.errors.filter { editProperties.contains(it.property) }
        editPropertyErrors.forEach {
            when (it.property) {
                ChatRoom::name -> mNameErrorSubject.onNext(it.errorMessage)
                ChatRoom::topic -> mTopicErrorSubject.onNext(it.errorMessage)
                ChatRoom::description -> mDescriptionErrorSubject.onNext(it.errorMessage)
            }
        }
        // Every field error is published before returning, so several fields can show errors at
        // once.
        if (editPropertyErrors.any()) return

        // An existing name is accepted only when it equals the original name, so saving without
        // renaming is not rejected as a duplicate.
        if (chatRoomRepo.roomNameInTheList(chatRoom.name) && chatRoom.name != originalChatRoom.name) {
            firePresenterEvent(Events.ROOM_NAME_DUPLICATED)
            return
        }

        this.waitForSavedDisposable?.dispose()
        // The subscription is made before updateRoomDetails is called, so an add or update event
        // produced by that call is not missed.
        this.waitForSavedDisposable = chatRoomRepo.onRoomAddedObservable
                .mergeWith(chatRoomRepo.onRoomUpdatedObservable)
                .subscribe(Consumer {
                    // The saved room is matched by its trimmed name; a batch without that name is
                    // skipped and the subscription stays open.
                    val justSavedChatRoom = it.firstOrNull { it.name == chatRoom.name } ?: return@Consumer
                    val bundle = Bundle(1)
                    bundle.putLong("CHAT_ROOM", justSavedChatRoom.id)
                    firePresenterEvent(Events.CHAT_ROOM_SAVED, bundle)
                }, Consumer<Throwable> { it.printStackTrace() })

        chatRoomApi.updateRoomDetails(chatRoom)
    }

    fun getNameText(): String = chatRoom.name
    fun updateName(name: String) {
        chatRoom.name = name
        mNameErrorSubject.onNext("")
    }
    fun getDescriptionText(): String = chatRoom.description
    fun updateDescription(description: String) {
        chatRoom.description = description
        mDescriptionErrorSubject.onNext("")
    }
    fun getTopicText(): String = chatRoom.topic
    fun updateTopic(topic: String) {
        chatRoom.topic = topic
        mTopicErrorSubject.onNext("")
    }
    /**
     * Only the room's owner may change the fields.
     */
    val isDataChangeEnabled : Boolean
        get() = chatRoom.isUserOwner

    fun handleDismissRoomBackKey() {
        // Any field that differs from the copy loaded in setChatID counts as a change, including a
        // name that was only padded with spaces.
        if (chatRoom != originalChatRoom) { // detect modifications
            firePresenterEvent(Events.SHOW_DISCARD_CHANGES_DIALOG)
        } else {
            firePresenterEvent(Events.DISMISSED, getChatRoomData())
        }
    }

    fun handleDismissRoomUpKey() {
        if (chatRoom != originalChatRoom) {
            firePresenterEvent(Events.SHOW_DISCARD_CHANGES_DIALOG)
        } else {
            firePresenterEvent(Events.DISMISSED, getChatRoomData())
        }
    }

    fun setChatID(id: Long) {
        // The form is reset to a blank room with no errors, so nothing stale shows until the load
        // finishes.
        chatRoom = ChatRoom()
        mNameErrorSubject.onNext("")
        mDescriptionErrorSubject.onNext("")
        mTopicErrorSubject.onNext("")

        offloadLightWork(Runnable {
            val chatRoomInDao = chatRoomRepo.getChatRoom(id)
            if (chatRoomInDao != null) {
                // Two separate copies keep edits to chatRoom from changing originalChatRoom or the
                // object returned by the repository.
                chatRoom = chatRoomInDao.copy()
                originalChatRoom = chatRoomInDao.copy()
                firePresenterEvent(Events.UPDATE_SCREEN)
            } else {
                firePresenterEvent(Events.DISMISSED)
            }
        })
    }

    /**
     * The room id goes under the CHAT_ROOM key, the same key CHAT_ROOM_SAVED uses.
     */
    private fun getChatRoomData(): Bundle {
        val bundle = Bundle(1)
        bundle.putLong("CHAT_ROOM", chatRoom.id)
        return bundle
    }
    fun forceDismissChatRoom() {
        firePresenterEvent(Events.DISMISSED, getChatRoomData())
    }

    override fun onUnsubscribe() {
        super.onUnsubscribe()
        // clear disposes the deleted-room subscription but leaves the container usable; the save
        // wait is disposed separately.
        disposables.clear()
        waitForSavedDisposable?.dispose()
    }
}
