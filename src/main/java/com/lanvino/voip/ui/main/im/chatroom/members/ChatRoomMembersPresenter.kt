/*
 * Backs the chat room members screen. It loads a room by id from the repo on a background worker
 * and fills the members data provider from the room's owners and members. Public rooms fill it
 * straight from the stored room. Private rooms first ask the chat room API for a member list, and
 * afterwards the provider is only refilled by the repo's room-updated stream. Results, errors and
 * room-state changes reach the view as presenter events. Calls to `initForRoom` must come before
 * `activeMembers`, `tentativeMembers` or `inviteMembers`, because those dereference `chatRoom`
 * with `!!`.
 */
package com.lanvino.voip.ui.main.im.chatroom.members

import android.os.Bundle

import com.lanvino.common.controller.accounts.core.IAccounts
import com.lanvino.common.controller.accounts.core.registration.ERegistrationState
import com.lanvino.common.controller.contacts.buddy.Buddy
import com.lanvino.common.controller.contacts.buddy.XmppBuddies
import com.lanvino.common.controller.contacts.buddy.XmppBuddy
import com.lanvino.common.controller.contacts.local.data.PhoneNumber
import com.lanvino.common.controller.coordinatedevents.CoordinatedEventType
import com.lanvino.common.controller.coordinatedevents.ICoordinatedEventAggregatorPublishSide
import com.lanvino.common.controller.im.BuddyKeyUtils
import com.lanvino.common.controller.im.XmppChatParticipantKey
import com.lanvino.common.controller.im.chatroom.ChatRoomApi
import com.lanvino.common.controller.im.chatroom.ChatRoomCacheState
import com.lanvino.common.controller.im.roomdb.ChatRepo
import com.lanvino.common.controller.im.roomdb.entities.ChatRoom
import com.lanvino.common.controller.im.roomdb.entities.ChatType
import com.lanvino.common.controller.phone.PhoneController
import com.lanvino.common.controller.settings.EAccountSetting
import com.lanvino.common.controller.settings.branding.EAccountType
import com.lanvino.common.controller.settings.core.Settings
import com.lanvino.common.modules.BriaGraph
import com.lanvino.common.sdkwrapper.CallData
import com.lanvino.common.uiframework.presenters.AbstractPresenter
import com.lanvino.common.uiframework.presenters.IPresenterEventTypeEnum
import com.lanvino.common.uireusable.dataprovider.IFilterableDataProvider
import com.lanvino.common.util.CrashInDebug
import com.lanvino.common.util.Log
import com.lanvino.common.util.im.Participant
import com.lanvino.common.util.im.ParticipantsSet
import com.lanvino.common.util.phone.SingleTouchToCallHelper
import com.lanvino.voip.BriaSipGraph
import com.lanvino.voip.R
import com.lanvino.voip.ui.main.contacts.ChooseNumberOfXmppBuddyPresenter

import io.reactivex.Observable
import io.reactivex.disposables.CompositeDisposable
import io.reactivex.disposables.Disposable
import io.reactivex.rxkotlin.addTo
import io.reactivex.subjects.BehaviorSubject

import java.util.ArrayList

import net.hockeyapp.android.utils.Util

class ChatRoomMembersPresenter : AbstractPresenter() {

    /**
     * The payload differs per event: DATA_LOADED carries the Boolean isEmpty flag, SHOW_SNACK and
     * SHOW_MESSAGE_LONG a string, GO_TO_IM_CONVERSATION a Bundle, SHOW_NUMBER_CHOOSER_FOR_CALL the
     * XmppBuddy, and SHOW_PHONE_ITEM_ACTIONS_DIALOG a PhoneActionsDialogParams; DATA_LOADING and
     * GO_UP carry nothing.
     */
    enum class Events : IPresenterEventTypeEnum {
        SHOW_NUMBER_CHOOSER_FOR_CALL,
        GO_TO_IM_CONVERSATION,
        SHOW_MESSAGE_LONG,
        DATA_LOADED,
        DATA_LOADING,
        GO_UP,
        SHOW_SNACK,
        SHOW_PHONE_ITEM_ACTIONS_DIALOG
    }

    data class PhoneActionsDialogParams(val contactName: String?, val phoneNumber: PhoneNumber)

    companion object {
        private const val TAG = "ChatRoomMembersPresenter"
    }

    /**
     * These getters read BriaGraph on every access instead of caching the dependency in a field.
     */
    val settings: Settings get() = BriaGraph.settings
    private val accounts: IAccounts get() = BriaGraph.accounts
    private val phoneCtrl: PhoneController get() = BriaGraph.phoneCtrl
    private val singleTouchToCallHelper: SingleTouchToCallHelper get() = BriaGraph.singleTouchToCallHelper
    private val xmppBuddies: XmppBuddies get() = BriaGraph.xmppBuddies
    internal val chatRoomApi: ChatRoomApi get() = BriaGraph.chatRoomApi
    private val chatRoomRepo: ChatRepo get() = BriaGraph.CHAT_REPO
    private val coordinatedEventAggregator: ICoordinatedEventAggregatorPublishSide get() = BriaGraph.coordinatedEventAggregatorPublishSide

    /**
     * Set by initForRoom; the repo subscription in init reads this field on each emission, so it
     * follows a new id without resubscribing.
     */
    var chatRoomId: Long = 0
    var chatRoom: ChatRoom? = null
    /**
     * Starts at false so subscribers get a value at once; initForRoom pushes the loaded room's
     * publicRoom flag once it is known.
     */
    private val chatRoomIsPublicSubject = BehaviorSubject.createDefault(false)
    val chatRoomIsPublicObservable: Observable<Boolean> get() = chatRoomIsPublicSubject

    private var updateRoomStateDisposable: Disposable? = null

    /**
     * Held in a field because the data provider attaches it weakly; loading callbacks are ignored
     * since initForRoom fires DATA_LOADING itself.
     */
    private val dataProviderListener = object : IFilterableDataProvider.DataProviderListener {
        override fun onDataLoaded(isEmpty: Boolean) {
            firePresenterEvent(Events.DATA_LOADED, isEmpty)
        }

        override fun onDataLoading() {
        }
    }

    /**
     * Replaced with a fresh State on each initForRoom, then given the room's public and owner
     * flags once the room loads.
     */
    var adapterState = ChatRoomMembersAdapter.State() //Current State - owner vs member

    val dataProvider = BriaSipGraph.chatRoomMembersDataProvider()

    /**
     * Union of members and owners, mapped to active-member keys; keys that map to the same string
     * collapse into one entry in the set.
     */
    val activeMembers: Set<String> get() = chatRoom
            .let { it!!.members + it!!.owners }
            .asSequence()
            .map { BuddyUniqueIdentifierUtils.activeMemberKey(it) }
            .toSet()

    /**
     * Same mapping as activeMembers, but over the invited participants and using the
     * tentative-member key form.
     */
    val tentativeMembers: Set<String> get() = chatRoom
            .let { it!!.invited }
            .asSequence()
            .map { BuddyUniqueIdentifierUtils.tentativeMemberKey(it) }
            .toSet()

    val compositeDisposable = CompositeDisposable()

    init {
        dataProvider.attachWeakListener(dataProviderListener)

        // Each emission is a collection of rooms; only the one whose id matches chatRoomId passes,
        // and its owners plus members replace the provider's buddies.
        chatRoomRepo.onRoomUpdatedObservable
                .flatMapIterable { it }
                .filter { it.id == chatRoomId }
                .subscribe({
                          setBuddiesToDataProvider((it.owners + it.members))
                },
                        {
                            CrashInDebug.with(TAG, it)
                        })

                .addTo(compositeDisposable)

        // An API error for this room's chat key shows a retry snack and sends DATA_LOADED(true),
        // so the view leaves its loading state with an empty list.
        chatRoomApi.onErrorEventObservable
                .filter { it.chatKey == chatRoom?.chatKey }
                .subscribe({
                    firePresenterEvent(Events.SHOW_SNACK, getString(R.string.tSomethingWrongTryAgain))
                    firePresenterEvent(Events.DATA_LOADED, true)
                }, {

                })
                .addTo(compositeDisposable)
    }

    /**
     * Resets the adapter state and the filter, and fires DATA_LOADING before the background load
     * starts. If no room exists for the id, the view is sent up. If `requestMembersList` returns
     * false for a private room, the view gets an empty result and a snack; otherwise nothing is
     * set here.
     */
    fun initForRoom(chatRoomId: Long) {
        this.chatRoomId = chatRoomId
        adapterState = ChatRoomMembersAdapter.State()
        filterBy("")
        firePresenterEvent(Events.DATA_LOADING)

        offloadLightWork {
            chatRoom = chatRoomRepo.getChatRoom(chatRoomId)

            if (chatRoom == null) {
                CrashInDebug.with(TAG, "Chat room not found for id: $chatRoomId")
                firePresenterEvent(Events.GO_UP)
                return@offloadLightWork
            }

            chatRoom?.let {
                chatRoomIsPublicSubject.onNext(it.publicRoom)
                adapterState.isPublicRoom = it.publicRoom
                adapterState.isOwner = it.isUserOwner

                if (it.publicRoom) {
                    setBuddiesToDataProvider((it.owners + it.members))
                } else {
                    with(chatRoomApi) {
                        if (!requestMembersList(it)) {
                            firePresenterEvent(Events.DATA_LOADED, true)
                            firePresenterEvent(Events.SHOW_SNACK, getString(R.string.tSomethingWrongTryAgain))
                        }
                    }
                }
            }
        }
        // Starts right away, before the background load finishes; until chatRoom is set, its
        // filter compares each state key with a null chat key.
        initChatRoomStateWatcher()
    }

    /**
     * A REMOTELY_LEFT state for the current room's key makes the view show a snack and go up.
     */
    private fun initChatRoomStateWatcher() {
        updateRoomStateDisposable = chatRoomApi.onChatRoomStateObservable
                .filter { chatRoom?.chatKey == it.key && it.state == ChatRoomCacheState.REMOTELY_LEFT }
                .subscribe({
                    firePresenterEvent(Events.SHOW_SNACK, getString(R.string.tUserLeftChatRoom))
                    firePresenterEvent(Events.GO_UP)
                }, {

                })
    }

    /**
     * Messaging needs the buddy's own account to be registered and either of XMPP type or with IM
     * presence enabled; the bundle holds a one-item BUDDY_IDS list and the XMPP conversation type
     * id.
     */
    fun sendMessageTo(buddy: XmppBuddy) {
        val account = accounts.getAccount(buddy.key.accountIdentifier)
        if (account != null && account.state == ERegistrationState.Registered && (account.type == EAccountType.Xmpp || account.getBool(EAccountSetting.IsIMPresence))) {
            val bundle = Bundle().apply {
                putStringArrayList("BUDDY_IDS", ArrayList<String>().apply {
                    add(com.lanvino.common.controller.im.BuddyKeyUtils.getNewBuddyKey(buddy))
                })
                putInt("CONVERSATION_TYPE", ChatType.XMPP.typeId)
            }
            firePresenterEvent(Events.GO_TO_IM_CONVERSATION, bundle)
        } else {
            firePresenterEvent(Events.SHOW_MESSAGE_LONG, getString(R.string.tNoAccountActive))
        }
    }

    /**
     * Does nothing if no room is loaded; after the removal request, the worker waits 2 seconds and
     * then asks for the member list again.
     */
    fun removeFromChatRoom(buddy: Buddy) {
        chatRoom?.let {
            chatRoomApi.removeMember(it, Participant(buddy.uniqueIdentifier))

            offloadLightWork {
                Thread.sleep(2000)
                chatRoomApi.requestMembersList(it)
            }
        }
    }

    /**
     * Dispatches on how many numbers the buddy has: none is only logged, exactly one is called
     * directly, and two or more ask the view for a number chooser.
     */
    fun call(buddy: XmppBuddy) {
        if (accounts.primaryAccount == null) {
            firePresenterEvent(Events.SHOW_SNACK, getString(R.string.tNoActiveAccount))
            return
        }

        val numbers = ChooseNumberOfXmppBuddyPresenter.getNumbers(buddy)

        when {
            numbers.isEmpty() -> {
                Log.e(TAG, "callXmppBuddy - unexpected case: xmpp buddy has no phone numbers")
            }
            numbers.size == 1 -> {
                callXmppNumber(buddy, numbers.get(0))
            }
            numbers.size > 1 -> {
                firePresenterEvent(Events.SHOW_NUMBER_CHOOSER_FOR_CALL, buddy)
            }
        }
    }

    /**
     * A null key returns silently; a key not found among all XMPP buddies is reported through
     * CrashInDebug and nothing is called.
     */
    fun callXmppNumber(xmppChatParticipantKey: XmppChatParticipantKey?, number: String?) {
        if (xmppChatParticipantKey == null) return

        val buddy = xmppBuddies.allBuddies.firstOrNull { it.key == xmppChatParticipantKey }
        if (buddy == null) {
            CrashInDebug.with(TAG, "buddy not found for xmppChatParticipantKey: $xmppChatParticipantKey")
            return
        }

        callXmppNumber(buddy as Buddy, number)
    }

    /**
     * Checks the primary account again because the public overload reaches here without passing
     * through call; a null or blank number is ignored.
     */
    private fun callXmppNumber(buddy: Buddy, number: String?) {

        val primaryAccount = accounts.primaryAccount
        if (primaryAccount == null) {
            firePresenterEvent(Events.SHOW_SNACK, getString(R.string.tNoActiveAccount))
            return
        }

        if (number.isNullOrBlank()) return

        // With single-touch calling on, the call starts at once under the primary account's
        // nickname; otherwise the view gets a phone actions dialog for the number.
        if (singleTouchToCallHelper.shouldCallOnSingleTouch()) {
            phoneCtrl.call(number, primaryAccount.nickname, buddy.displayName, CallData.ECallType.Generic)

        } else {

            // SOFTPHONE_CODE is passed straight through as the PhoneNumber's second argument.
            val phoneNumber = PhoneNumber(PhoneNumber.MainType.PHONE_NUMBER, PhoneNumber.SOFTPHONE_CODE, number)
            val displayName = buddy.displayName

            firePresenterEvent(Events.SHOW_PHONE_ITEM_ACTIONS_DIALOG, PhoneActionsDialogParams(displayName, phoneNumber))
        }
    }

    /**
     * A null search string becomes empty, which is how initForRoom clears any earlier filter.
     */
    fun filterBy(searchString: String?) {
        dataProvider.filterData(searchString ?: "")
    }

    /**
     * Only the room-state watcher is disposed here; the subscriptions made in init stay live until
     * onDestroy.
     */
    override fun onUnsubscribe() {
        updateRoomStateDisposable?.dispose()
        super.onUnsubscribe()
    }

    /**
     * The "invitation sent" snack appears as soon as the request is handed to the API, not when
     * the server confirms it.
     */
    fun resendInvitation(buddy: XmppBuddy) {
        if (Util.isConnectedToNetwork(context)) {
            chatRoomApi.reInviteToPrivateRoom(chatRoomId, buddy)
            firePresenterEvent(Events.SHOW_SNACK, getString(R.string.tChatRoomInvitationSent))
        } else {
            firePresenterEvent(Events.SHOW_SNACK, getString(R.string.tNoInternetConnection))
        }
    }

    override fun onDestroy() {
        compositeDisposable.clear()
        super.onDestroy()
    }

    /**
     * Only participants whose buddy is an XmppBuddy are kept, and any whose JID raw value equals
     * the room's accountId is dropped; for example, owners {A} and members {B, accountId} give the
     * provider A and B.
     */
    private fun setBuddiesToDataProvider(set: Set<Participant>) {
        val list = set.map { it.buddy }.filterIsInstance<XmppBuddy>()
        dataProvider.setBuddies(list.filter { it.key.jid.rawValue != chatRoom?.accountId })
    }

    /**
     * The room must already be loaded. The invited set is replaced by one built from the given
     * keys, with duplicate keys dropped by toSet, and that room is then sent to the API.
     */
    fun inviteMembers(buddyList: java.util.ArrayList<String>) {
        chatRoom!!.let {
            it.invited.clear()
            it.invited = ParticipantsSet(BuddyKeyUtils.getStringFromBuddyKeys(buddyList.toSet()))
            chatRoomApi.inviteMembers(it)
            trackSuccessOfInvite(it, buddyList)
        }
    }

    /**
     * On a background worker, waits 2 seconds, requests the member list, waits 2 more seconds, and
     * re-reads the room from the repo. If invited keys [x, y] come back with only x among members
     * and owners, a toast event naming the room is sent. The name comes from the room passed in,
     * not the re-read one.
     */
    private fun trackSuccessOfInvite(chatRoom: ChatRoom, newBuddyKeys: List<String>) {
        offloadLightWork {
            Thread.sleep(2000)
            chatRoomApi.requestMembersList(chatRoom)
            Thread.sleep(2000)

            val updatedChatRoom = chatRoomRepo.getChatRoom(chatRoom.id)
            if (updatedChatRoom == null) {
                CrashInDebug.with(TAG, "Chat room not found.")
                return@offloadLightWork
            }

            val members = updatedChatRoom.members.setOfBuddyKeys + updatedChatRoom.owners.setOfBuddyKeys

            if (!members.containsAll(newBuddyKeys)) {
                Bundle().also {
                    val text = getString(R.string.tChatRoomFailedToAddMembersToRoom)
                    val finalMessage = String.format(text, chatRoom.name)
                    it.putString("SHOW_TOAST_KEY", finalMessage)
                    coordinatedEventAggregator.sendCoordinatedEvent(CoordinatedEventType.SHOW_TOAST_EVENT, it)
                }
            }
        }
    }

    /**
     * Both checks return false when no room is loaded, since null compared with true or false is
     * never equal.
     */
    fun amIOwner(): Boolean = chatRoom?.isUserOwner == true
    fun isPrivateRoom(): Boolean = chatRoom?.publicRoom == false

}
