/*
 * Drives one conversation screen, whether IM, SMS, SIP, group chat, chat room or collaboration. It
 * turns screen actions (send, call, forward, delete, save contact, join room) into ChatApi,
 * PhoneController and draft calls, or into Events for the view. initConversation parses the Bundle
 * into conversationData on an io thread and hands the chat to the message provider. onCreate
 * attaches buddy, account, settings and network observers, and onDestroy detaches them and clears
 * the subscriptions. The chat API observer is attached only between onSubscribe and onUnsubscribe.
 * Most checks return false or an error resource until conversationData.isCreated() is true, so
 * nothing here is meaningful before the bundle has been parsed.
 */
package com.lanvino.voip.ui.main.im

import android.Manifest
import android.annotation.SuppressLint
import android.app.Activity
import android.content.Intent
import android.graphics.drawable.Drawable
import android.os.Bundle
import android.provider.ContactsContract
import android.speech.RecognizerIntent
import android.support.annotation.MainThread
import android.text.Editable
import android.text.SpannableString
import android.text.SpannableStringBuilder
import android.text.Spanned
import android.text.TextUtils

import com.lanvino.common.analytics.BIAnalytics
import com.lanvino.common.controller.accounts.core.Account
import com.lanvino.common.controller.accounts.core.AccountsChangeInfo
import com.lanvino.common.controller.accounts.core.IAccounts
import com.lanvino.common.controller.accounts.core.IAccountsChangeObserver
import com.lanvino.common.controller.accounts.core.IAccountsStateObserver
import com.lanvino.common.controller.accounts.core.filters.AccountsFilter
import com.lanvino.common.controller.accounts.core.registration.AbstractRegistrationManager
import com.lanvino.common.controller.accounts.core.registration.ERegistrationState
import com.lanvino.common.controller.accounts.core.registration.channels.IRegistrationChannelState
import com.lanvino.common.controller.collaboration.CollaborationController
import com.lanvino.common.controller.collaboration.rx.impl.ParticipantManager
import com.lanvino.common.controller.contacts.buddy.Buddies
import com.lanvino.common.controller.contacts.buddy.Buddy
import com.lanvino.common.controller.contacts.buddy.XmppBuddies
import com.lanvino.common.controller.contacts.buddy.XmppBuddy
import com.lanvino.common.controller.contacts.local.Contact
import com.lanvino.common.controller.contacts.local.data.PhoneNumber
import com.lanvino.common.controller.im.BuddyKeyUtils
import com.lanvino.common.controller.im.ChatApi
import com.lanvino.common.controller.im.DraftInstantMessages
import com.lanvino.common.controller.im.IChatApiObserver
import com.lanvino.common.controller.im.ImData
import com.lanvino.common.controller.im.ImpsUtils
import com.lanvino.common.controller.im.IsComposingSource
import com.lanvino.common.controller.im.adapter.IDataProviderEvents
import com.lanvino.common.controller.im.adapter.ImListAdapterMentionsHelper
import com.lanvino.common.controller.im.chatroom.ChatRoomErrorType
import com.lanvino.common.controller.im.dataprovider.InstantMessageDataProvider
import com.lanvino.common.controller.im.roomdb.LocalRoomInfo
import com.lanvino.common.controller.im.roomdb.entities.ChatRoom
import com.lanvino.common.controller.im.roomdb.entities.ChatType
import com.lanvino.common.controller.im.v2.FileTransferActionsHandler
import com.lanvino.common.controller.im.v2.Jid
import com.lanvino.common.controller.phone.PhoneController
import com.lanvino.common.controller.presence.OwnPresenceManager
import com.lanvino.common.controller.provisioning.core.EProvisioningState
import com.lanvino.common.controller.provisioning.core.IProvisioning
import com.lanvino.common.controller.remotesync.RemoteSyncUtil
import com.lanvino.common.controller.settings.EAccountSetting
import com.lanvino.common.controller.settings.ESetting
import com.lanvino.common.controller.settings.branding.EAccountType
import com.lanvino.common.controller.settings.core.ISettingsObserver
import com.lanvino.common.controller.settings.core.ISettingsOwnerObserver
import com.lanvino.common.controller.settings.core.Settings
import com.lanvino.common.mdm.MdmUtils
import com.lanvino.common.modules.BriaGraph
import com.lanvino.common.network.INetworkObserver
import com.lanvino.common.network.NetworkModule
import com.lanvino.common.sdkwrapper.CallData
import com.lanvino.common.uiframework.presenters.AbstractPresenter
import com.lanvino.common.uiframework.presenters.IPresenterEventTypeEnum
import com.lanvino.common.uireusable.RoundedBackgroundSpan
import com.lanvino.common.uireusable.datatypes.ExtendedConversationData
import com.lanvino.common.uireusable.datatypes.MessageListItemData
import com.lanvino.common.util.BriaError
import com.lanvino.common.util.CrashInDebug
import com.lanvino.common.util.EmoticonUtils
import com.lanvino.common.util.GlobalConstants
import com.lanvino.common.util.Log
import com.lanvino.common.util.Utils
import com.lanvino.common.util.Validator
import com.lanvino.common.util.im.Participant
import com.lanvino.common.util.im.Participant.EParticipantType
import com.lanvino.common.util.im.ParticipantsSet
import com.lanvino.common.util.im.SdkStringCutter
import com.lanvino.voip.R
import com.lanvino.voip.ui.main.contacts.ChooseNumberOfXmppBuddyPresenter
import com.lanvino.voip.ui.main.contacts.ContactEditPresenter

import io.reactivex.Observable
import io.reactivex.android.schedulers.AndroidSchedulers
import io.reactivex.disposables.CompositeDisposable
import io.reactivex.disposables.Disposable
import io.reactivex.functions.Consumer
import io.reactivex.rxkotlin.addTo
import io.reactivex.schedulers.Schedulers

import java.util.ArrayList
import java.util.EnumSet
import java.util.concurrent.TimeUnit

/**
 * Besides the presenter base, it listens to account changes and registration state, network
 * connectivity, the ImPresence and Sms settings, settings-owner changes and the message provider's
 * loading events. Almost every callback only fires an Events value, and the view decides what to
 * redraw.
 */
open class ConvPresenter() : AbstractPresenter(), IAccountsChangeObserver, IAccountsStateObserver,
        INetworkObserver, ISettingsObserver, IDataProviderEvents, ISettingsOwnerObserver {
    /**
     * The provider gets this presenter as its IDataProviderEvents listener, which is how
     * onListLoading and onListLoaded get called here. The same object is also exposed as
     * fileTransferActionsHandler.
     */
    val dataProvider: InstantMessageDataProvider
    /**
     * Open so subclasses can log under their own tag. Every log line and CrashInDebug report in
     * this class reads it.
     */
    open val TAG = "ConvPresenter"
    /**
     * Empty until initConversation finishes parsing the bundle. Nearly every getter and capability
     * check reads it and first asks isCreated().
     */
    internal val conversationData: ExtendedConversationData
    /**
     * Local address-book contact matched by the SIP or SMS participant number.
     * findContactByNumberAsync writes it on the main thread. It is null before the lookup ends and
     * after a lookup with no match, and canSaveContact depends on that.
     */
    var contact: Contact? = null
    /**
     * Nullable, so attaching in onCreate and detaching in onDestroy are both guarded.
     */
    val mNetworkModule: NetworkModule?
    private val observedSettings: EnumSet<ESetting>
    /**
     * Computed once when the presenter is built. It is false in Good Dynamics builds or when the
     * MDM data leakage policy is enforced, and then the copy action stays hidden whatever is
     * selected.
     */
    val mdmAllowsCopying: Boolean
    /**
     * Emits whether the copy action should show for the current message selection. It replays the
     * latest value to late subscribers.
     */
    val copySelectedVisibleObservable: Observable<Boolean>
    /**
     * Emits whether the forward action should show. Unlike copy, it ignores the MDM flag.
     */
    val forwardSelectedVisibleObservable: Observable<Boolean>

    val fileTransferActionsHandler: FileTransferActionsHandler

    /**
     * Holds the presenter's long-lived subscriptions. onDestroy calls clear(), which disposes them
     * all but leaves the container reusable.
     */
    internal var disposables = CompositeDisposable()
    /**
     * At most one invite-URL request is in flight. Each new invite request disposes the previous
     * one before replacing it.
     */
    private var mInviteDisposable: Disposable? = null

    /**
     * The graph accessors used here are getters with no backing field, so reading them before
     * their declarations below is allowed.
     */
    init {
        dataProvider = InstantMessageDataProvider(context, this, BriaGraph.imExecutorService, chatApi, imData)
        // The provider also handles file-transfer accept and reject, so acceptIncomingFileClicked
        // works on the same object that owns the message list.
        fileTransferActionsHandler = dataProvider

        this.conversationData = ExtendedConversationData(context, imData, chatApi, accounts)

        mNetworkModule = BriaGraph.networkModule
        observedSettings = EnumSet.of(ESetting.ImPresence, ESetting.Sms)

        val isGoodDynamicsBuild = Utils.Build.isGoodDynamicsBuild(context)
        // Example: a normal build with no enforced leakage policy gives true; a Good Dynamics
        // build gives false whatever the MDM state.
        mdmAllowsCopying = !isGoodDynamicsBuild && !MdmUtils.isDataLeakagePolicyEnforced()

        // startWith(0) gives a first value before anything is selected. The map runs on an io
        // thread because it builds the selected text on every count change.
        // replay(1).autoConnect(0) connects at construction and hands the latest result to each
        // new subscriber. The value is true only when the selected text is non-blank and
        // mdmAllowsCopying holds, so a selection of only file transfers with no text gives false.
        copySelectedVisibleObservable = dataProvider.selectedMessageCountObservable.startWith(0)
                .observeOn(Schedulers.io())
                .map { dataProvider.selectedMessagesAsString.text.isNotBlank() && mdmAllowsCopying }
                .replay(1)
                .autoConnect(0)

        // Same pipeline as copy, but either non-blank selected text or at least one selected file
        // transfer that can be forwarded is enough. Example: one finished file transfer and no
        // text gives true.
        forwardSelectedVisibleObservable = dataProvider.selectedMessageCountObservable.startWith(0)
                .observeOn(Schedulers.io())
                .map {
                    dataProvider.selectedMessagesAsString.text.isNotBlank()
                            || dataProvider.selectedFileTransferMessages.any { it.isTransferValidForForwarding() }
                }
                .replay(1)
                .autoConnect(0)

    }

    //region graph accessors
    val settings: Settings get() = BriaGraph.settings
    /**
     * Like the other accessors in this region, it goes to BriaGraph on every read and keeps no
     * reference of its own.
     */
    private val accounts: IAccounts get() = BriaGraph.accounts
    val imData: ImData get() = BriaGraph.imData
    val xmppBuddies: XmppBuddies get() = BriaGraph.xmppBuddies
    val ownPresenceManager: OwnPresenceManager get() = BriaGraph.ownPresenceManager
    val chatApi: ChatApi get() = BriaGraph.chatApi
    val collaborationController: CollaborationController get() = BriaGraph.collaborationController
    private val provisioning: IProvisioning get() = BriaGraph.provisioning
    private val phoneCtrl: PhoneController get() = BriaGraph.phoneCtrl
    private val isComposingSource: IsComposingSource get() = BriaGraph.isComposingSource
    val imListAdapterMentionsHelper: ImListAdapterMentionsHelper get() = BriaGraph.imListAdapterMentionsHelper
    private val drafts: DraftInstantMessages get() = BriaGraph.draftInstantMessages
    //endregion graph accessors

    @SuppressLint("CheckResult")
    fun initConversation(bundle: Bundle) {
        // The parse runs, and its result is handled, on io threads. So the contact lookup, the
        // provider setup and SET_INPUT_TEXT all start off the main thread. Parse errors go to
        // CrashInDebug. The subscription is kept in disposables so onDestroy can cancel a parse
        // still running.
        disposables.add(conversationData
                .parseFromBundle(bundle)
                .subscribeOn(Schedulers.io())
                .observeOn(Schedulers.io())
                .subscribe({
                    // Only SIP and SMS conversations are matched against local contacts, by
                    // participant key. A null key skips the lookup, and contact stays null.
                    if (conversationData.isSipType() || conversationData.isSmsType()) {
                        conversationData.getParticipantKey()?.let { findContactByNumberAsync(it) }
                    }
                    // prepare input text
                    val incomingTextForTextEdit = bundle.getString(KEY_TEXT_FOR_TEXT_EDIT)

                    // The message list is bound only for a created conversation. The input text
                    // below is prepared in every case, from the draft and any text passed in.
                    if (conversationData.isCreated()) {
                        // The provider loads the conversation's messages (none for an empty one).
                        dataProvider.setChatData(conversationData.getChatId(), conversationData)

                        // The mentions helper is attached to the text view only when the bundle
                        // brings no prefilled text.
                        if (incomingTextForTextEdit == null) {
                            imListAdapterMentionsHelper.integrateWithTextView(context, conversationData.getType(), conversationData.getId(), null, this)
                        }
                    }

                    // Prefill text passed with the arguments, e.g. forwarded messages
                    prepareInputText(incomingTextForTextEdit)

                }, { e -> CrashInDebug.with(TAG, e) }))
    }

    /**
     * Merges the saved draft with text passed in the bundle. Example: draft "hi" and incoming
     * "fwd" give "hi fwd"; a blank or missing draft gives just "fwd". With null or blank incoming
     * text the draft is sent unchanged, which may be null, so SET_INPUT_TEXT can carry null.
     */
    internal fun prepareInputText(incomingTextForTextEdit: String?) {
        var text = drafts.retrieve(conversationData)
        if (!incomingTextForTextEdit.isNullOrBlank()) {
            if (text == null) {
                text = SpannableStringBuilder()
            }
            // The separating space is added only after non-blank text, so the result never starts
            // with a stray space.
            if (!text.isBlank()) {
                text.append(" ")
            }
            text.append(incomingTextForTextEdit)
        }
        firePresenterEvent(Events.SET_INPUT_TEXT, text)
    }

    /**
     * Observers attached here must be detached in onDestroy. Buddies and settings hold them
     * weakly, and accounts and network hold them through explicit attach calls.
     */
    @SuppressLint("WrongConstant")
    @MainThread
    override fun onCreate() {
        super.onCreate()

        // Each change in conversationData becomes CONVERSATION_UPDATED. Errors are only printed,
        // and that also ends the subscription.
        disposables.add(conversationData
                .dataChangedObservable
                .subscribe(Consumer {
                    firePresenterEvent(Events.CONVERSATION_UPDATED)
                }, Consumer<Throwable> { it.printStackTrace() }))

        BriaGraph.buddies.observable.attachWeakObserver(mBuddyCtrlObserver)
        accounts.attachChangeObserver(this)
        accounts.attachStateObserver(this)
        settings.attachWeakObserver(this, observedSettings)
        settings.attachWeakOwnerObserver(this)

        mNetworkModule?.attachWeakObserver(this)

        initObservables()
    }

    @MainThread
    override fun onSubscribe() {
        // The chat API observer lives only while the view is subscribed. Room status changes and
        // delivery failures that arrive outside that window are not reported.
        super.onSubscribe()

        chatApi.attachObserver(mChatApiObserver)
    }

    override fun onUnsubscribe() {
        super.onUnsubscribe()

        chatApi.detachObserver(mChatApiObserver)
    }

    @MainThread
    override fun onDestroy() {
        // Observers are detached before the provider and subscriptions are cleaned, so no callback
        // reaches a cleaned provider. super.onDestroy runs last.
        BriaGraph.buddies.observable.detachObserver(mBuddyCtrlObserver)
        accounts.detachChangeObserver(this)
        accounts.detachStateObserver(this)
        settings.detachObserver(this)

        if (mNetworkModule != null) {
            mNetworkModule!!.detachObserver(this)
        }

        dataProvider.clean()
        disposables.clear()
        super.onDestroy()
    }

    //TODO Where to move this?
    val title: String
        get() = if (conversationData.isGroupChat() || isCollab)
            /**
             * Group chats and collaboration share one fixed title. Every other type uses the
             * conversation title, which findContactByNumberAsync may have replaced with a contact
             * name.
             */
            getString(R.string.tGroupChat)
        else
            conversationData.getConversationTitle()

    /**
     * Chat rooms and collaboration conversations have no single peer, so no presence icon is shown
     * for them.
     */
    val isPresenceIconVisible: Boolean
        get() = !(conversationData.isChatRoom() || conversationData.isCollab())

    /**
     * The first match wins: chat room, then group chat, then SMS, then a one-to-one peer. Chat
     * rooms always get the available group icon. Group chats switch on chatApi.isActive. A
     * one-to-one conversation with no known buddy falls back to the unknown-presence icon.
     */
    open val presenceIcon: Drawable
        get() {
            if (conversationData.isChatRoom()) {
                return resources.getDrawable(R.drawable.icon_group_available)
            } else if (conversationData.isGroupChat()) {
                return if (chatApi.isActive(conversationData.getId()))
                    resources.getDrawable(R.drawable.icon_group_available)
                else
                    resources.getDrawable(R.drawable.icon_group_disabled)
            } else if (conversationData.isSmsType()) {
                return resources.getDrawable(R.drawable.im_sms_icon)
            } else {
                val buddy = conversationData.getBuddyIfAvailabe()
                return buddy?.getPresenceIcon(context) ?: resources.getDrawable(R.drawable.ic_presence_unknown)
            }
        }

    /**
     * A chat room shows its topic, and any other type shows the buddy's presence note. A missing
     * room, buddy or note gives an empty string, never null.
     */
    open val subtitleText: String
        get() {
            return if (conversationData.isChatRoom()) {
                conversationData.chatRoom?.topic ?: ""
            } else {
                val buddy = conversationData.getBuddyIfAvailabe()
                buddy?.presence?.getPresenceNote(context) ?: ""
            }
        }

    /**
     * Returns false for blank text or an uncreated conversation. true only means a send branch was
     * reached, not that ChatApi accepted the message.
     */
    fun sendMessage(message: String): Boolean {
        Log.d(TAG, "Sending message...")

        // stripping both sides
        var start = 0
        var end = message.length - 1
        var cont = true
        var prev = false
        // Trims characters <= ' ' from both ends in one loop. prev false scans from the left; the
        // first visible character sets prev, and the scan then moves in from the right. Example "
        // hi \n": start goes 0→2, end goes 5→3, leaving "hi". All-whitespace input pushes start
        // past end, giving an empty string.
        while (cont && start <= end) {
            val fromLeft = if (prev) end else start
            if (message[fromLeft] <= ' ') {
                if (prev) end-- else start++
            } else if (prev) {
                cont = false
            } else {
                prev = true
            }
        }

        var text = message.subSequence(start, end + 1).toString()
        if (text.length > 0) {

            if (settings.getBool(ESetting.FeatureInsertUnicodeEmoticons)) {
                text = EmoticonUtils.injectEmoticons(message)
            }
            // This check comes after the blank check, so blank input on an uncreated conversation
            // is still logged as blank.
            if (!conversationData.isCreated()) {
                return false
            }

            // && binds tighter than ||, so chat rooms always take the room path, and collaboration
            // takes it only when chat rooms are enabled. On the other path, whichever of chatData
            // and imConversationData is non-null receives the text.
            if (isChatRoom || isCollab && chatApi.chatRoomsEnabled()) {
                val chatRoom = conversationData.chatRoom
                if (chatRoom != null) {
                    chatApi.sendMessage(chatRoom, text)
                }
            } else {
                val chatData = conversationData.chatData
                if (chatData != null) {
                    chatApi.sendMessage(chatData, text)
                }

                val imConversationData = conversationData.imConversationData
                if (imConversationData != null) {
                    chatApi.sendMessage(imConversationData, text)
                }
            }
            return true
        } else {
            Log.w(TAG, "Blank message.")
            return false
        }
    }

    /**
     * Type of the parsed conversation. callSipNumber uses it to spot SMS_API conversations.
     */
    val conversationType: ChatType
        get() = conversationData.getType()

    val isSMS: Boolean
        get() = conversationData.isSmsType()

    val isImType: Boolean
        get() = conversationData.isImType()

    val phoneList: ArrayList<String>
        get() {
            // Always one element. A missing participant key becomes an empty string, not an empty
            // list.
            val list = arrayOf(conversationData.getParticipantKey() ?: "")
            return ArrayList(list.asList())
        }

    /**
     * Runs after each list load. When the provider is empty, not loading and this is not a chat
     * room, every conversation is deselected. Otherwise it publishes this conversation, and the
     * bundle stays empty when the conversation is not created.
     */
    internal fun publishActiveConversation() {
        if (dataProvider.isEmpty() && !dataProvider.loading.get() && !isChatRoom) {
            val bundle = Bundle()
            bundle.putString("ACTION", "DESELECT_ALL_CONVERSATIONS")
            firePresenterEvent(Events.DESELECT_ALL_CONVERSATIONS, bundle)
            return
        }
        val bundle = Bundle()
        if (conversationData.isCreated()) {
            bundle.putLong("CONVERSATION_ID", conversationData.getId())
            bundle.putString("ACTION", "SELECT_ACTIVE_CONVERSATION")
            // The list filter is chosen by type: SMS first, then chat room, and IM for everything
            // else, SIP included.
            bundle.putSerializable("SESSION_TYPE",
                    if (conversationData.isSmsType()) ConversationListDataProvider.FilterType.SMS
                    else if (conversationData.isChatRoom()) ConversationListDataProvider.FilterType.CHAT_ROOM
                    else ConversationListDataProvider.FilterType.IM)
        }
        firePresenterEvent(Events.PUBLISH_ACTIVE_CONVERSATION, bundle)
    }

    private val mChatApiObserver = object : IChatApiObserver {
        // Reacts only when this created conversation is a group chat whose room key equals
        // roomJid. Other rooms' status changes are ignored.
        override fun onRoomStatusChange(roomJid: String?, isActive: Boolean) {
            if (conversationData.isCreated()) {
                if (conversationData.isGroupChat() && conversationData.getChatRoomKey() == roomJid) {
                    Log.d(TAG, "onRoomStatusChange: IS_ACTIVE " + isActive)
                    firePresenterEvent(Events.CHAT_STATE_CHANGED)
                }
            }
        }

        // Delivery failures of other conversations are ignored. Example toast: the failure text,
        // then ": 503 - reason".
        override fun onMessageDeliveryFailed(errorCode: Int, errorMessage: String,
                                             conversationId: Long) {
            if (conversationData.getId() == conversationId) {
                firePresenterEvent(Events.SHOW_TOAST,
                        "${getString(R.string.tMessageDeliveryFailed)}: $errorCode - $errorMessage")
            }
        }
    }

    private val mBuddyCtrlObserver = object : Buddies.IObserver {
        // Forwards to the open handler so subclasses can change the presence reaction.
        override fun onBuddyPresenceChanged(buddy: Buddy) {
            handleBuddyPresenceChanged(buddy)
        }

        // Fires for any list update, even one with no participant of this conversation. Group
        // chats refresh the participants bar and others refresh the action bar.
        override fun onBuddyListUpdated() {
            firePresenterEvent(if (isGroupChat) Events.UPDATE_PARTICIPANTS_BAR else Events.UPDATE_ACTION_BAR)
        }
    }

    /**
     * Only buddies whose key is in this conversation's participant set trigger a refresh, and only
     * after the conversation is created.
     */
    protected open fun handleBuddyPresenceChanged(buddy: Buddy) {
        if (conversationData.isCreated() && conversationData.getParticipantsSet().containtsBuddyKey(buddy.uniqueIdentifier)) {
            firePresenterEvent(if (isGroupChat) Events.UPDATE_PARTICIPANTS_BAR else Events.UPDATE_ACTION_BAR)
        }
    }

    /**
     * Labels the contact as the BUDDIES filter with SIP sub-type whatever its source. CONTACT_ID
     * is null when no contact is given.
     */
    private fun getContactBundle(contact: Contact?): Bundle {
        val extras = Bundle()
        extras.putSerializable("CONTACT_TYPE",
                GlobalConstants.EContactsFilterType.BUDDIES)
        extras.putString("CONTACT_SUB_TYPE", "SIP")
        extras.putString("CONTACT_ID", contact?.id)

        return extras
    }

    /**
     * Looks up the contact on io and handles the result on the main thread. The subscription goes
     * into disposables, so onDestroy cancels a lookup still running.
     */
    internal fun findContactByNumberAsync(number: String) {
        val contactsSingle = BriaGraph.contactsApi.contact.byNumber(number).
                withAllData().
                asSingle()
        contactsSingle.
                subscribeOn(Schedulers.io()).
                observeOn(AndroidSchedulers.mainThread()).
                subscribe(Consumer { contactOptional ->
                    contact = if (contactOptional.hasValue) contactOptional.value else null

                    // A matched display name becomes the conversation text and the title.
                    // INVALIDATE_MENU fires in every case, so items such as save-contact match the
                    // new contact.
                    val contactName = contact?.displayName
                    if (contactName != null) {
                        conversationData.setConversationText(contactName)
                        firePresenterEvent(Events.TITLE_UPDATED, contactName, 100)
                    }
                    firePresenterEvent(Events.INVALIDATE_MENU)
                }, Consumer<Throwable> { e -> CrashInDebug.with(TAG, e) }).
                addTo(disposables)
    }

    val isGroupChat: Boolean
        get() = conversationData.isGroupChat()

    /**
     * Returns 0 when sending is allowed, and also when the conversation is not yet created.
     * Otherwise it returns a string resource explaining why not. The first failing check wins.
     * Example: an SMS conversation on an enabled but unregistered account gets
     * getSMSIMPresenceErrorMsg(). XMPP accounts skip the IM-and-presence setting check.
     */
    fun canSendMessages(): Int {
        if (!conversationData.isCreated()) {
            return 0
        }
        val account = conversationData.getAccount()
        val result: Int
        if (account == null || !account.isEnabled) {
            result = R.string.tNoAccountActive
        } else if (account.state != ERegistrationState.Registered && conversationData.isImType()) {
            result = R.string.tNoBuddiesToastAccountsIM
        } else if (account.state != ERegistrationState.Registered && conversationData.isSmsType()) {
            result = getSMSIMPresenceErrorMsg()
        } else if (conversationData.isImType()
                && account.type != EAccountType.Xmpp
                && !account.getBool(EAccountSetting.IsIMPresence)) {
            result = R.string.tIMAndPresenceDisabledForThisAccount
        } else if (conversationData.isSmsType() && !account.getBool(EAccountSetting.IsSMS)) {
            result = R.string.tSmsDisabledForThisAccount
        } else {
            // For chat rooms, an unavailable room service returns at once, before the room-left
            // and room-active checks.
            if (conversationData.isChatRoom()) {
                val chatApi = chatApi
                val userAtDomain = ImpsUtils.getUserAtDomainForAccount(account)
                if (!chatApi.isServiceAvailable(userAtDomain)) {
                    return R.string.tChatRoomServiceNotReady
                }
            }

            //TODO What about IM session?
            if (conversationData.isChatRoom() && conversationData.isLeft()
                    || conversationData.isChatRoom() && conversationData.chatRoom?.isOffline ?: true) {
                result = R.string.tUserLeftChatRoom
            } else if (conversationData.isChatRoom() && !chatApi.chatRoomApi
                            .isChatRoomActive(Jid.fromString(conversationData.getChatRoomKey()))) {
                result = R.string.tWaitingStatus
            } else {
                result = 0
            }
        }
        return result
    }

    /**
     * Needs both the FeatureX setting and the account's Hardwired setting. With no account the
     * result is false.
     */
    val isHardwiredSession: Boolean
        get() = (settings.getBool(ESetting.FeatureX)
                && conversationData.getAccount()?.getBool(EAccountSetting.Hardwired) ?: false)

    val accountUserAtDomain: String
        get() = conversationData.getAccountId()

    /**
     * Example: length 45 gives "45 / " followed by SMS_MAX_MESSAGE.
     */
    fun getSMSCounterValue(length: Int): String {
        return length.toString() + " / " + GlobalConstants.SMS_MAX_MESSAGE
    }

    /**
     * Skipped for uncreated conversations. handleDeleteConversation sends false before deleting.
     */
    fun sendTypingNotification(typing: Boolean) {
        if (conversationData.isCreated()) {
            chatApi.setComposingMessage(conversationData.getId(), conversationData.getType(), typing)
        }
    }

    /**
     * A bundle without CONVERSATION_ID never matches, even when this conversation's id would equal
     * getLong's default.
     */
    fun isSameId(bundle: Bundle): Boolean {
        return (bundle.containsKey("CONVERSATION_ID")
                && bundle.getLong("CONVERSATION_ID") == conversationData.getId())
    }


    fun getLastUnsentMessage(): Editable? {
        return drafts.retrieve(conversationData)
    }

    /**
     * Storing null clears the draft, which handleDeleteConversation relies on.
     */
    fun setLastUnsentMessage(lastUnsentMessage: Editable?) {
        drafts.store(conversationData, lastUnsentMessage)
    }

    /**
     * A change of settings owner always closes the screen and drops the loaded data.
     */
    override fun onOwnerChanged() {
        cleanAndGoUp()
    }

    /**
     * Only a setting that matches the conversation's type closes it. Example: turning Sms off
     * closes an SMS conversation but leaves an IM one open. Changes that switch a setting on never
     * close anything.
     */
    override fun onSettingsChanged(changedSettings: Set<ESetting>) {
        if (!conversationData.isCreated()) {
            return
        }
        if (changedSettings.contains(ESetting.ImPresence) && conversationData.isImType()) {
            if (!settings.getBool(ESetting.ImPresence)) {
                cleanAndGoUp()
            }
        } else if (changedSettings.contains(ESetting.Sms) && conversationData.isSmsType()) {
            if (!settings.getBool(ESetting.Sms)) {
                cleanAndGoUp()
            }
        }
    }

    /**
     * The SMS length counter is shown only for created SMS conversations when the
     * composition-length feature is on.
     */
    fun showCounterVisibility(): Boolean {
        return (conversationData.isCreated() && conversationData.isSmsType()
                && settings.getBool(ESetting.FeatureLimitSMSCompositionLength))
    }

    /**
     * Needs a created, non-SIP conversation on a registered account. Then either a one-to-one XMPP
     * chat with a group-capable peer, or an active group chat with fewer than 10 participants,
     * qualifies, and only while chat rooms are disabled. Example: an active group of 9 gives true,
     * and a group of 10 gives false.
     */
    fun canAddMoreParticipants(): Boolean {
        val account = conversationData.getAccount()

        return if (!(conversationData.isCreated()
                        && account != null
                        && account.state === ERegistrationState.Registered
                        && conversationData.getType() !== ChatType.SIP)) {
            false
        } else {
            (conversationData.getType() == ChatType.XMPP &&
                    chatApi.isGroupChatCapable(conversationData.getParticipantKey() ?: "") &&
                    !isRoomFeatureEnabled())
                    ||
                    (conversationData.getType() == ChatType.GROUPCHAT_XMPP &&
                            conversationData.getParticipantsSet()!!.size < 10 &&
                            !isRoomFeatureEnabled() &&
                            chatApi.isActive(conversationData.getId()))
        }
    }

    /**
     * Loading start needs no UI change here. Only onListLoaded acts.
     */
    override fun onListLoading() {

    }

    /**
     * Needs at least one active SIP account and a created one-to-one conversation that is not
     * group, collaboration or room. XMPP peers also need a vCard with a softphone or phone
     * numbers, and every other type passes.
     */
    open fun canCall(): Boolean {
        val sipAccounts = accounts.getAccounts(AccountsFilter.ACTIVE_SIP)

        return if (!(conversationData.isCreated()
                        && !sipAccounts.isEmpty()
                        && !conversationData.isGroupChat()
                        && !conversationData.isCollab()
                        && !conversationData.isChatRoom())) {
            false
        } else if (conversationData.isXMPPType()) {
            val buddy = conversationData.getBuddyIfAvailabe() as XmppBuddy?

            if (buddy != null) {
                val vCard = buddy.vCard
                // The infix or binds tighter than &&, so this reads vCard != null && (softphone
                // non-empty or phone list non-empty). The right side runs only when vCard is
                // non-null.
                vCard != null && !TextUtils.isEmpty(buddy.vCard.softphone) or
                        (vCard?.phoneList != null && !vCard.phoneList.isEmpty())
            } else {
                false
            }
        } else {
            true
        }
    }

    fun collabEnabled(): Boolean {
        return collaborationController.isCollabAvailable
    }

    /**
     * Canned replies need a created, non-collaboration conversation on an enabled, registered
     * account. Then IM enabled for the account, SMS enabled for the account, or isChatRomActive()
     * must hold. XMPP accounts count as IM-enabled without the IM-and-presence setting.
     */
    fun cannedEnabled(): Boolean {
        if (!conversationData.isCreated()) {
            return false
        }
        val account = conversationData.getAccount()

        if (account != null) {
            val isAnyImEnabledByAccountState = (conversationData.isImType()
                    && (account.type == EAccountType.Xmpp || account.getBool(EAccountSetting.IsIMPresence)))
            val isChatRoomActive = isChatRomActive()
            val isSmsEnabledByAccountState = (conversationData.isSmsType()
                    && account.getBool(EAccountSetting.IsSMS))

            return (account.isEnabled
                    && account.state == ERegistrationState.Registered
                    && (isAnyImEnabledByAccountState
                    || isSmsEnabledByAccountState
                    || isChatRoomActive)
                    && !conversationData.isCollab()
                    )
        } else {
            return false
        }
    }

    /**
     * True for any created conversation that is not a chat room. For chat rooms it asks the room
     * API whether the room is active.
     */
    private fun isChatRomActive(): Boolean {
        return conversationData.isCreated()
                && (!conversationData.isChatRoom()
                || chatApi.chatRoomApi.isChatRoomActive(Jid.fromString(conversationData.getChatRoomKey())))
    }

    /**
     * Chat rooms offer delete-room and leave-room items instead of the plain delete item.
     */
    fun isDeleteMenuItemVisible(): Boolean {
        return !conversationData.isChatRoom()
    }

    /**
     * Only the owner of an active room may delete it. A missing room gives false.
     */
    fun isDeleteChatRoomMenuItemVisible(): Boolean {
        return isChatRomActive() && conversationData.chatRoom?.isUserOwner ?: false
    }

    /**
     * Shown to a non-owner of an active room (a missing room does not qualify), or for any chat
     * room marked offline.
     */
    fun isLeaveRoomMenuItemVisible(): Boolean {
        return (isChatRomActive() && conversationData.chatRoom?.isUserOwner == false
                || isChatRoom && conversationData.chatRoom?.isOffline ?: false)
    }

    /**
     * Only a one-to-one, non-SMS conversation with no known buddy on a registered account gets
     * past the first check. It then needs IM-and-presence on the account, or an XMPP account.
     * Example: a SIP chat with an unknown peer on a registered account that has IM-and-presence on
     * gives true.
     */
    fun canSaveBuddy(): Boolean {
        if (conversationData.isGroupChat()
                || conversationData.isChatRoom()
                || conversationData.isCollab()
                || !(conversationData.getBuddyIfAvailabe() == null
                        && !conversationData.isSmsType()
                        && conversationData.getAccount()?.state == ERegistrationState.Registered)) {
            return false
        }

        val account = conversationData.getAccount()
        return (conversationData.getAccount()?.getBool(EAccountSetting.IsIMPresence) == true)
                || account?.type == EAccountType.Xmpp
    }

    fun handleSaveBuddy() {
        // Being offline blocks adding buddies only for XMPP accounts. SIP accounts go on.
        if (ownPresenceManager.presence.isStatusOffline) {
            val account = conversationData.getAccount()
            if (account?.type == EAccountType.Xmpp) {
                firePresenterEvent(Events.SHOW_TOAST,
                        getString(R.string.tBuddyAddUnabledWhenOffline))
                return
            }
        }

        if (conversationData.getParticipantsSet().isEmpty()) {
            firePresenterEvent(Events.SHOW_TOAST,
                    getString(R.string.tAddXMPPBuddyFailure))
            return
        }

        val extras = Bundle()
        // Only the first participant is saved. SIP participants open contact edit as an add, with
        // the softphone phone type. XMPP participants open the add-buddy screen, and any other
        // type does nothing.
        val participant = conversationData.getParticipantsSet().first()
        if (participant != null) {
            val account = conversationData.getAccount()
            if (account != null) {
                extras.putString(ContactEditPresenter.KEY_ACCOUNT_NICKNAME, account.nickname)
            }
            if (participant.type === EParticipantType.SIP) {
                extras.putSerializable(ContactEditPresenter.KEY_SCREEN_ACTION,
                        ContactEditPresenter.ACTION_ADD)
                extras.putSerializable("CONTACT_TYPE",
                        GlobalConstants.EContactsFilterType.BUDDIES)
                extras.putString(ContactEditPresenter.KEY_CONTACT_PHONE_NUMBER,
                        participant.remoteAddress)
                // SOFTPHONE_CODE is passed as the phone type for SIP participants, the same value
                // getPhoneTypeForContacts uses for the softphone type.
                extras.putInt(ContactEditPresenter.KEY_PHONE_TYPE, PhoneNumber.SOFTPHONE_CODE)
                extras.putString(ContactEditPresenter.KEY_DISPLAY_NAME, conversationData
                        .imConversationData?.displayName)
                firePresenterEvent(Events.GO_TO_CONTACT_EDIT_SCREEN, extras)
            } else if (participant.type === EParticipantType.XMPP) {
                extras.putString("KEY_PHONE_NUMBER", participant.remoteAddress)
                account?.let { extras.putString("KEY_ACCOUNT_NICKNAME", it.nickname) }
                firePresenterEvent(Events.GO_TO_ADD_XMPP_BUDDY_SCREEN, extras)
            }
        }
    }

    fun canSaveContact(): Boolean {
        // true only for SMS conversations with no matched contact, including the time before the
        // lookup has finished.
        return conversationData.isSmsType() && contact == null
    }

    fun canAddToExisting(): Boolean {
        // Adding to an existing contact is offered only for SIP conversations, and only if a buddy
        // or contact could be saved.
        return (conversationData.getType() == ChatType.SIP
                && (canSaveBuddy() || canSaveContact()))
    }

    fun handleSaveContact() {
        // A missing participant key returns silently. Only SMS conversations open the add-contact
        // screen, with the phone type from getPhoneTypeForContacts.
        val participant = Participant(conversationData.getParticipantKey() ?: return)
        if (conversationData.isSmsType()) {
            val extras = Bundle(4)
            extras.putSerializable(ContactEditPresenter.KEY_SCREEN_ACTION,
                    ContactEditPresenter.ACTION_ADD)
            extras.putSerializable("CONTACT_TYPE",
                    GlobalConstants.EContactsFilterType.CONTACTS)
            extras.putString(ContactEditPresenter.KEY_CONTACT_PHONE_NUMBER,
                    participant.numberForContact)
            extras.putInt(ContactEditPresenter.KEY_PHONE_TYPE,
                    getPhoneTypeForContacts(participant.numberForContact))
            firePresenterEvent(Events.GO_TO_CONTACT_EDIT_SCREEN, extras)
        }
    }

    fun handleAddToExisting(contactId: String) {
        // Only SIP participants are handled. The account is found by the participant's account
        // part and SIP type, and its nickname is added only if one is found. Contact edit then
        // opens in edit mode for contactId with the softphone type.
        val participant = Participant(conversationData.getParticipantKey() ?: return)
        if (participant.type === EParticipantType.SIP) {
            val extras = Bundle(7)
            val account = accounts
                    .getAccount(AccountsFilter.USER_AT_DOMAIN(participant.account, EAccountType.Sip))
            if (account != null) {
                extras.putString(ContactEditPresenter.KEY_ACCOUNT_NICKNAME, account.nickname)
            }
            extras.putSerializable(ContactEditPresenter.KEY_SCREEN_ACTION,
                    ContactEditPresenter.ACTION_EDIT)
            extras.putString("CONTACT_ID", contactId)
            extras.putSerializable("CONTACT_TYPE",
                    GlobalConstants.EContactsFilterType.BUDDIES)
            extras.putString(ContactEditPresenter.KEY_CONTACT_PHONE_NUMBER,
                    participant.remoteAddress)
            extras.putInt(ContactEditPresenter.KEY_PHONE_TYPE, PhoneNumber.SOFTPHONE_CODE)
            firePresenterEvent(Events.GO_TO_CONTACT_EDIT_SCREEN, extras)
        }
    }

    /**
     * Example: with the softphone-type setting on, "12345" is numeric and gives TYPE_MOBILE, while
     * a non-numeric SIP address gives SOFTPHONE_CODE. With the setting off, every number is saved
     * as mobile.
     */
    private fun getPhoneTypeForContacts(phoneNumber: String): Int {
        val result: Int
        if (!settings.getBool(ESetting.HaveSoftphoneType) || Validator.isNumeric(phoneNumber)) {
            // In this case create 'Mobile' phone.
            result = ContactsContract.CommonDataKinds.Phone.TYPE_MOBILE
        } else {
            // In this case create 'Softphone/SIP' phone.
            result = PhoneNumber.SOFTPHONE_CODE
        }
        return result
    }

    /**
     * Group chats and rooms get null. IM conversations get the buddy's bundle, or null with no
     * buddy, and SIP or SMS get the matched contact's bundle, or null before a match.
     */
    fun getParticipantBundle(): Bundle? {
        var bundle: Bundle?
        if (conversationData.isGroupChat() || isChatRoom) {
            bundle = null
        } else if (conversationData.isImType()) {
            val buddy = conversationData.getBuddyIfAvailabe()
            bundle = if (buddy != null) buddy.toBundle() else null
        } else {
            bundle = contact?.let { getContactBundle(it) }
        }
        return bundle
    }

    /**
     * Copies the buddy keys into a new list, so callers can change it without touching the
     * participant set.
     */
    val participantList: ArrayList<String>
        get() = ArrayList(conversationData.getParticipantsSet()!!.setOfBuddyKeys)

    // Performs call if possible, so modules and parts involved do not have any restrictions
    fun call() {
        // Guard order matters: a provisioning login check first when provisioning is on, then
        // canCall. SIP and SMS dial the number and XMPP goes through the buddy's numbers. Other
        // types are silently ignored.
        if (settings.getBool(ESetting.FeatureProvisioning)
                && provisioning.loginState !== EProvisioningState.LoggedIn) {
            Log.w(TAG, "call - Trying to call when logged out")
            return
        }

        if (!canCall()) {
            Log.w(TAG, "call - Trying to call with no registered accounts")
            return
        }

        if (conversationData.isSipType() || conversationData.isSmsType()) {
            callSipNumber()
        } else if (conversationData.getType() == ChatType.XMPP) {
            callXmppBuddy()
        }
    }

    /**
     * Dials the first participant's address. SMS_API conversations always use the primary account,
     * and others fall back to it only when the conversation has no account. With no nickname there
     * is no call. The analytics click is reported before the call is tried, and a failed call
     * fires ON_IM_ERROR only when lastError is set.
     */
    open fun callSipNumber() {
        val participantsSet = conversationData.getParticipantsSet()
        val destinationBuddyKey: String? = participantsSet?.firstParticipant?.key
        if (TextUtils.isEmpty(destinationBuddyKey)) {
            return
        }

        val phoneNumber = BuddyKeyUtils.getImAdressFromNewBuddyKey(destinationBuddyKey!!)
        val sourceNickname = conversationData.getConversationTitle()
        var imAccount = conversationData.getAccount()
        if (conversationType == ChatType.SMS_API) {
            imAccount = accounts.primaryAccount
        }
        if (imAccount == null) {
            imAccount = accounts.primaryAccount
        }
        val accountNickname = imAccount?.nickname
        if (TextUtils.isEmpty(accountNickname)) {
            return
        }

        BIAnalytics.get().reportUIClick("dial-from-IM")
        if (!phoneCtrl.call(phoneNumber, accountNickname, sourceNickname,
                        CallData.ECallType.Generic)) {
            val error: BriaError? = phoneCtrl.lastError
            if (error != null) {
                firePresenterEvent(Events.ON_IM_ERROR, error)
            }
        }
    }

    private fun callXmppBuddy() {
        val buddy = conversationData.getBuddyIfAvailabe()
        if (buddy == null) {
            CrashInDebug.with(TAG, "Buddy not found.")
            return
        }

        if (buddy !is XmppBuddy) {
            CrashInDebug.with(TAG, "Not an XMPP buddy.")
            return
        }

        // With no numbers it only logs. With one number it dials directly, and with several it
        // fires SHOW_XMPP_NUMBER_CHOOSER with the buddy, leaving the choice to that event's
        // handler.
        val numbers = ChooseNumberOfXmppBuddyPresenter.getNumbers(buddy)
        if (numbers.isEmpty()) {
            Log.e(TAG, "callXmppBuddy - unexpected case: xmpp buddy has no phone numbers")
        } else if (numbers.size == 1) {
            callXmppNumber(numbers[0])
        } else if (numbers.size > 1) {
            firePresenterEvent(ConvPresenter.Events.SHOW_XMPP_NUMBER_CHOOSER, buddy)
        }
    }

    /**
     * Always uses the primary account's nickname, not the conversation's account, and the buddy's
     * display name or "". The call result is ignored.
     */
    fun callXmppNumber(number: String?) {
        val account = accounts.primaryAccount
        val sourceNickname = account?.nickname
        phoneCtrl.call(number, sourceNickname,
                conversationData.getBuddyIfAvailabe()?.displayName ?: "", CallData.ECallType.Generic)
    }

    override fun onAccountsChanged(changes: AccountsChangeInfo?) {
        // A null change set becomes empty lists. Added, removed and updated accounts are merged,
        // and only a change to this conversation's account fires CHAT_STATE_CHANGED.
        val changedAccounts = (changes?.addedAccounts ?: ArrayList()) +
                (changes?.removedAccounts ?: ArrayList()) +
                (changes?.updatedAccounts ?: ArrayList())

        if (conversationData.getAccount() != null && changedAccounts.contains(conversationData.getAccount())) {
            firePresenterEvent(ConvPresenter.Events.CHAT_STATE_CHANGED)
        }
    }

    override fun onStateChanged(account: Account, state: ERegistrationState) {
        // Registration changes of other accounts are ignored.
        if (conversationData.getAccount() == account) {
            firePresenterEvent(ConvPresenter.Events.CHAT_STATE_CHANGED)
        }
    }

    override fun onChannelStateChanged(account: Account,
                                       channel: AbstractRegistrationManager.RegistrationChannelId, state: IRegistrationChannelState) {
        // Do nothing.
    }

    /**
     * Unlike onSettingsChanged, it checks current setting values whatever changed. IM
     * conversations and chat rooms close when ImPresence is off, and SMS conversations close when
     * Sms is off.
     */
    internal fun validateConversation() {
        if ((conversationData.isImType() || conversationData.isChatRoom()) && !settings.getBool(ESetting.ImPresence)) {
            cleanAndGoUp()
        } else if (conversationData.isSmsType() &&
                !settings.getBool(ESetting.Sms)) {
            cleanAndGoUp()
        }
    }

    fun deleteSelectedMessages() {
        // Selected file transfers are rejected through ChatApi before the provider deletes the
        // selection. The success toast fires in every case.
        for (message in dataProvider.selectedFileTransferMessages) {
            chatApi.rejectMessage(message)
        }
        dataProvider.deleteSelectedMessages()
        firePresenterEvent(Events.SHOW_TOAST, getString(R.string.tMessagesDeleteSuccess))
    }

    fun handleDeleteConversation() {
        // Runs through offloadLightWork. Typing is stopped and the draft cleared before
        // cleanAndGoUp, because both need conversationData before it is cleaned. Each backing
        // store that exists (IM conversation, chat, room) is removed.
        offloadLightWork(Runnable {
            if (!conversationData.isCreated()) {
                return@Runnable
            }

            sendTypingNotification(false)
            setLastUnsentMessage(null)

            conversationData.imConversationData?.let { imData.removeConversation(it) }
            conversationData.chatData?.let { imData.chatRepo.deleteChat(it) }
            conversationData.chatRoom?.let { chatApi.chatRoomApi.deleteRoom(it) }

            firePresenterEvent(Events.SHOW_TOAST, getString(R.string.tSessionDeleted))
            cleanAndGoUp()
        })
    }

    fun forwardSelectedMessagesTo(buddyList: ArrayList<String>) {
        // Invalid file transfers only produce a warning. The valid ones and the text are still
        // forwarded.
        val failedMessages = dataProvider.selectedFileTransferMessages.filter { !it.isTransferValidForForwarding() }
        if (failedMessages.isNotEmpty()) {
            firePresenterEvent(Events.SHOW_TOAST, getString(R.string.tMessagesNotForwared))
        }

        offloadLightWork(Runnable {
            // A buddy key with no account stops the forward before any arguments are built.
            if (!isBuddyListValid(buddyList)) {
                firePresenterEvent(Events.SHOW_TOAST, R.string.tUnableToCreateSessionForBuddies)
                return@Runnable
            }

            val filtered = dataProvider.selectedFileTransferMessages.filter { it.isTransferValidForForwarding() }
            // A file transfer with no path is passed as "".
            val filePathsArray = filtered.map({ it.filePath ?: "" })
            var forwardedMessage = dataProvider.selectedMessagesAsString.text

            val args = Bundle()
            args.putStringArrayList("BUDDY_IDS", buddyList)

            if (filePathsArray.isNotEmpty()) {
                args.putStringArray("FILES_TO_SEND", filePathsArray.toTypedArray())
            }

            // Text longer than the IM limit is cut with SdkStringCutter and a warning toast is
            // shown, and the shortened text is still forwarded.
            if (forwardedMessage.length > GlobalConstants.MAX_IM_MESSAGE_LENGTH) {
                forwardedMessage = SdkStringCutter.truncate(
                        forwardedMessage, GlobalConstants.MAX_IM_MESSAGE_LENGTH)

                firePresenterEvent(Events.SHOW_TOAST, R.string.tMaxMeassage)
            }

            // Type by recipient count: several give GROUPCHAT_XMPP, and one is SIP, SMS_API or
            // otherwise XMPP. An empty list stays XMPP. Example: one SIP key gives the SIP type.
            var type = ChatType.XMPP.typeId
            if (!buddyList.isEmpty()) {
                if (buddyList.size > 1) {
                    type = ChatType.GROUPCHAT_XMPP.typeId

                } else {
                    val participantType = Participant(buddyList[0]).type
                    if (participantType === EParticipantType.SIP) {
                        type = ChatType.SIP.typeId
                    } else if (participantType === EParticipantType.SMSAPI) {
                        type = ChatType.SMS_API.typeId
                    }
                }

            }

            // Blank text is left out so the target conversation does not start with whitespace.
            // The type is always set.
            if (!forwardedMessage.isBlank()) {
                args.putString("INPUT_TEXT", forwardedMessage)
            }
            args.putInt("CONVERSATION_TYPE", type)
            firePresenterEvent(Events.FORWARD_MESSAGES, args)
        })
    }

    private fun isBuddyListValid(buddyList: ArrayList<String>): Boolean {
        // Invalid when any key's account part is "NO_ACCOUNT_ID". An empty list is valid.
        return !buddyList.any { BuddyKeyUtils.getAccountFromNewBuddyKey(it) == "NO_ACCOUNT_ID" }
    }

    /**
     * Needs exactly one active SMS account. Zero or two such accounts clear the selection and show
     * the no-account toast. An SmsApi account opens an SMS_API conversation and any other opens
     * plain SMS. Only the selected text is forwarded, never files.
     */
    fun forwardSMSTo(numbers: ArrayList<PhoneNumber>) {
        offloadLightWork(Runnable {
            val activeSmsAccounts = accounts.getAccounts(AccountsFilter.ACTIVE_SMS)
            var account: Account? = null
            if (activeSmsAccounts.size == 1) {
                account = activeSmsAccounts[0]
            }

            if (account == null) {
                firePresenterEvent(Events.CLEAR_SELECTION)
                firePresenterEvent(Events.SHOW_TOAST, getString(R.string.tNoActiveSmsAccount))
                return@Runnable
            }

            val forwardedMessage = dataProvider.selectedMessagesAsString.text
            val args = Bundle()
            if (account.type === EAccountType.SmsApi) {
                args.putInt("CONVERSATION_TYPE", ChatType.SMS_API.typeId)
            } else {
                args.putInt("CONVERSATION_TYPE", ChatType.SMS.typeId)
            }
            args.putString("KEY_ACCOUNT", account.nickname)
            args.putParcelableArrayList("RAW_SMS_NUMBERS", numbers)
            args.putString("INPUT_TEXT", forwardedMessage)

            firePresenterEvent(Events.FORWARD_MESSAGES, args)
        })
    }

    fun addParticipants(buddyList: ArrayList<String>) {
        // The capability check is repeated here, so callers cannot add to conversations that fail
        // it.
        if (!canAddMoreParticipants()) {
            firePresenterEvent(Events.SHOW_TOAST, R.string.tAddParticipantFailed)
            return
        }

        // A copy of the current set, so the conversation's own set is unchanged when a new
        // conversation is started. A one-to-one chat becomes a new group conversation through
        // START_CONVERSATION, and an existing group gets ChatApi.addParticipants.
        val participantsSet = ParticipantsSet(conversationData.getParticipantsSet())
        for (participantKey in buddyList) {
            val participant = Participant(participantKey)
            participantsSet.add(participant)
        }

        if (!conversationData.isGroupChat()) {
            val args = Bundle()
            args.putInt("CONVERSATION_TYPE", ChatType.GROUPCHAT_XMPP.typeId)
            args.putStringArrayList("BUDDY_IDS", ArrayList(participantsSet.setOfBuddyKeys))
            firePresenterEvent(Events.START_CONVERSATION, args)
        } else {
            val imConversationData = conversationData.imConversationData
            if (imConversationData != null) {
                chatApi.addParticipants(imConversationData, participantsSet)
            }
        }
    }

    fun remoteSyncEnabled(): Boolean {
        // Remote sync applies only to created one-to-one XMPP conversations whose account has it
        // enabled.
        return conversationData.isCreated()
                && conversationData.getType() == ChatType.XMPP
                && RemoteSyncUtil.remoteSyncEnabled(conversationData.getAccount())
    }

    /**
     * Cleans conversation data and the provider before GO_UP, so no later callback reads the
     * closed conversation. Used by settings, owner, validation and delete paths.
     */
    internal fun cleanAndGoUp() {
        conversationData.clean()
        dataProvider.clean()
        Log.getCallerStackStr(20)
        firePresenterEvent(Events.GO_UP)
    }

    override fun onNetworkConnected(conType: INetworkObserver.ENetworkType,
                                    cellType: INetworkObserver.EMobileType) {
        // Connectivity changes only refresh the menu. The view recomputes its item visibility
        // then.
        firePresenterEvent(ConvPresenter.Events.INVALIDATE_MENU)
    }

    override fun onNetworkDisconnected() {
        firePresenterEvent(ConvPresenter.Events.INVALIDATE_MENU)
    }

    override fun onActivityResult(activity: Activity?, requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(activity, requestCode, resultCode, data)

        // Only an OK result for request code 524 is read. data!! throws if such a result comes
        // with no Intent. RecognizerIntent orders matches best-first, so only matches[0] is added
        // as a word.
        if (requestCode == 524 && resultCode == Activity.RESULT_OK) {
            val matches = data!!.getStringArrayListExtra(
                    RecognizerIntent.EXTRA_RESULTS)
            if (matches != null && matches.size > 0) {
                Log.d(TAG, "Voice Input got this: " + matches[0])
                firePresenterEvent(Events.ADD_MESSAGE_WORD, matches[0])
            }
        }

    }

    /**
     * Needs an installed activity that handles ACTION_RECOGNIZE_SPEECH as well as the
     * FeatureVoiceInput setting.
     */
    fun isVoiceInputEnabled(): Boolean {
        val pm = context.packageManager
        val activities = pm.queryIntentActivities(
                Intent(RecognizerIntent.ACTION_RECOGNIZE_SPEECH), 0)
        return activities.size > 0 && settings.getBool(ESetting.FeatureVoiceInput)
    }

    fun hasParticipants(): Boolean {
        return !conversationData.getParticipantsSet().isEmpty()
    }

    // TODO Consider moving to ExtendedConversationData (accessor object)
    val participantsText: CharSequence
        get() {
            // Builds "To" followed by one rounded chip per participant. Example with two
            // participants: "To", "  ", " A ", "  ", " B ". A chip uses the active colour only
            // when both the participant and the conversation are active.
            val builder = SpannableStringBuilder(context.getString(R.string.tTo))
            for (participant in conversationData.getParticipantsSet().list) {
                val part = participant.name

                val s2 = SpannableString(" $part ")
                val colorId: Int =
                        if (conversationData.isParticipantActive(participant) && conversationData.isActive())
                            R.color.participant_background_active_color
                        else
                            R.color.participant_background_inactive_color

                s2.setSpan(RoundedBackgroundSpan(context, colorId, R.color.black),
                        0, s2.length, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE)
                builder.append("  ").append(s2)
            }
            return builder
        }

    /**
     * Short list of participant names, built by the participant set for the given context.
     */
    val participantNames: String
        get() = conversationData.getParticipantsSet().getShortParticipantList(context)

    /**
     * Collaboration is its own chat type. title, sendMessage and canCall treat it apart.
     */
    val isCollab: Boolean
        get() = conversationData.getType() == ChatType.GROUPCHAT_COLLAB

    fun shouldParseHyperlinks(): Boolean {
        return settings.getBool(ESetting.ImHyperlinkPreview)
    }

    fun sendImages(selectedImages: Array<String>?) {
        // A null array does nothing. The result is handled on the io scheduler, and a false result
        // shows a toast with a resource id, unlike sendFiles, which passes the resolved string.
        selectedImages?.let {
            disposables.add(chatApi
                    .sendImages(it, conversationData.getId())
                    .subscribeOn(Schedulers.io())
                    .subscribe(Consumer { messageWasSent ->
                        if (!messageWasSent) {
                            firePresenterEvent(Events.SHOW_TOAST, R.string.tSendFileUnable)
                        }
                    }, Consumer<Throwable> { it.printStackTrace() }))
        }
    }

    /**
     * File transfer is offered only in one-to-one XMPP conversations, and only while the feature
     * setting is on.
     */
    val isFileTransferEnabled: Boolean
        get() = conversationData.isXMPPType() && !conversationData.isGroupChat() && !conversationData.isCollab()
                && settings.getBool(ESetting.FeatureFileTransfer)

    /**
     * Any earlier invite request is disposed first. The invite URL is sent through sendMessage, so
     * its blank and created checks apply. Collaboration is started only if no conference is live
     * yet.
     */
    fun startHostWithParticipantInvite() {
        mInviteDisposable?.dispose()
        mInviteDisposable = collaborationController.rx().getInviteUrl()
                .subscribe({ invite ->
                    sendMessage(invite.url)
                    if (!collaborationController.isConferenceLive) {
                        collaborationController.startCollaboration(null)
                    }
                }, { e -> Log.e(TAG, "startHostWithParticipantInvite: $e") })
    }

    fun isConferenceLive(): Boolean {
        return collaborationController.isConferenceLive
    }

    fun isConferenceHosted(): Boolean {
        return ParticipantManager.isCurrentUserModerator()
    }

    /**
     * Sends the invite URL without starting a conference. It shares mInviteDisposable with the
     * host flow, so the latest request replaces any pending one.
     */
    fun inviteParticipantToJoinConf() {
        mInviteDisposable?.dispose()
        mInviteDisposable = collaborationController.rx().getInviteUrl()
                .subscribe({ invite -> sendMessage(invite.url) }, { it.printStackTrace() })
    }

    fun sendFiles(selectedFiles: Array<String>?) {
        selectedFiles?.let {
            disposables.add(chatApi
                    .sendFiles(it, conversationData.getId())
                    .subscribeOn(Schedulers.io())
                    .subscribe(Consumer { messageWasSent ->
                        if (!messageWasSent) {
                            // Unlike sendImages, the toast carries the resolved string, not the
                            // resource id.
                            firePresenterEvent(Events.SHOW_TOAST, getString(R.string.tSendFileUnable))
                        }
                    }, Consumer<Throwable> { it.printStackTrace() }))
        }
    }

    /**
     * Every finished load republishes the active conversation. size is not used.
     */
    override fun onListLoaded(size: Int) {
        publishActiveConversation()
    }

    /**
     * The same limit forwardSelectedMessagesTo cuts forwarded text to.
     */
    fun getMessageMaxLength(): Int {
        return GlobalConstants.MAX_IM_MESSAGE_LENGTH
    }

    val isChatRoom: Boolean
        get() = conversationData.isChatRoom()

    val isPrivateChatRoom: Boolean
        get() = conversationData.isPrivateChatRoom()

    /**
     * Events the view handles. Payloads are not uniform: SHOW_TOAST carries a resolved String from
     * some methods and an Int resource id from others, and SET_INPUT_TEXT may carry null.
     */
    enum class Events : IPresenterEventTypeEnum {
        GO_UP,
        PUBLISH_ACTIVE_CONVERSATION,
        DESELECT_ALL_CONVERSATIONS,
        CONVERSATION_UPDATED,
        SET_INPUT_TEXT,
        TITLE_UPDATED,
        GO_TO_CONTACT_EDIT_SCREEN,
        GO_TO_ADD_XMPP_BUDDY_SCREEN,
        SHOW_XMPP_NUMBER_CHOOSER,
        ON_IM_ERROR,
        SHOW_TOAST,
        FORWARD_MESSAGES,
        START_CONVERSATION,
        CHAT_STATE_CHANGED,
        UPDATE_ACTION_BAR,
        CANCELED_LOADING,
        ADD_MESSAGE_WORD,
        CLEAR_SELECTION,
        UPDATE_PARTICIPANTS_BAR,
        SEND_TO_CLIPBOARD,
        GO_TO_CHAT_ROOM,
        INVALIDATE_MENU
    }

    fun prepareSelectedMessagesForCopying() {
        // Builds the selection through offloadLightWork and sends the whole selection object, not
        // just its text, with SEND_TO_CLIPBOARD.
        offloadLightWork(Runnable {
            val selectedMessagesAsString = dataProvider.selectedMessagesAsString
            firePresenterEvent(Events.SEND_TO_CLIPBOARD, selectedMessagesAsString)
        })
    }

    fun acceptIncomingFileClicked(messageListItemData: MessageListItemData) {
        // External-storage write permission decides the outcome. Granted accepts the incoming
        // file, and denied rejects it. 132 is passed as the permission request code, along with an
        // explanation string.
        mLazy.permissionHelper.executeDependingOnPermission(Manifest.permission.WRITE_EXTERNAL_STORAGE,
                {
                    fileTransferActionsHandler.accept(messageListItemData)
                },
                {
                    fileTransferActionsHandler.reject(messageListItemData)
                },
                132,
                getString(R.string.tFileWritePermissionRequestExplanation))
    }

    /**
     * The Wi-Fi message applies only when isWifiOnlyRegistration and noWiFiConnectivity() are both
     * true. Every other case gets the general SMS-and-IM-disabled message.
     */
    fun getSMSIMPresenceErrorMsg(): Int {
        if (isWifiOnlyRegistration && noWiFiConnectivity()) {
            return R.string.tNotConnectedToWiFi
        }
        return R.string.tSMSandIMDisabled
    }

    fun isRoomFeatureEnabled(): Boolean {
        return chatApi.chatRoomsEnabled()
    }

    fun isActiveRoom(): Boolean {
        // Uses the room's own chat key. With no room the result is false.
        return conversationData.chatRoom?.let { chatApi.chatRoomApi.isChatRoomActive(it.chatKey) } ?: false
    }

    /**
     * The text after "@" may still carry the delimiter typed after the name, so it is trimmed
     * before the lookup.
     */
    fun getBuddyWithTrimmedDisplayName(displayName: String): XmppBuddy? {
        return getBuddyByDisplayName(displayName.trim())
    }

    fun getBuddyByDisplayName(displayName: String): XmppBuddy? {
        return xmppBuddies.getXmppBuddyByDisplayName(displayName)
    }

    fun isRemotelyLeft(): Boolean {
        // A missing room returns false. Otherwise the room's offline flag is the answer.
        return conversationData.chatRoom?.isOffline ?: return false
    }

    /**
     * Opens a room already active, or joins it through the conversation's active account and waits
     * for it to be added before navigating. An inactive or missing account shows a join-error
     * toast. A missing SDK XMPP account does nothing.
     */
    fun joinRoom(roomInviteJid: String) {
        val chatKey = Jid.fromString(roomInviteJid)
        var roomInfo = imData.chatRepo.getRoomInfoByJid(chatKey)
        // Unknown rooms get placeholder info with blank strings, hasInfo false and the current
        // time as creation time.
        if (roomInfo == null) {
            roomInfo = LocalRoomInfo("", "", chatKey, hasInfo = false, creationTime = System.currentTimeMillis())
        }

        if (chatApi.chatRoomApi.isChatRoomActive(chatKey)) {
            val room = imData.chatRepo.getChatRoomByJid(chatKey)
            if (room != null) {
                goToChatRoom(room)
            }
        } else {
            val account = conversationData.getAccount()
            if (account != null && account.isActive) {
                val sdkAccount = account.sdkXmppAccount
                if (sdkAccount != null) {
                    chatApi.chatRoomApi.joinRooms(listOf<LocalRoomInfo>(roomInfo), sdkAccount)

                    // Only errors for this room key are handled, and only ROOM_NOT_FOUND gives a
                    // toast. Both subscriptions stay in disposables until onDestroy, so each call
                    // adds two more.
                    disposables.add(chatApi.chatRoomApi
                            .onErrorEventObservable
                            .filter { event -> event.chatKey == chatKey }
                            .subscribe({ event ->
                                when (event.type) {
                                    ChatRoomErrorType.ROOM_NOT_FOUND -> firePresenterEvent(Events.SHOW_TOAST,
                                            getString(R.string.tRoomNotAvailable))
                                    else -> {
                                    }
                                }
                            }, { it.printStackTrace() }))

                    // The added-room batches are flattened so a single room with this key triggers
                    // navigation.
                    disposables.add(imData.chatRepo.onRoomAddedObservable
                            .flatMapIterable { it }
                            .filter { it.chatKey == chatKey }
                            .subscribe({ room -> goToChatRoom(room) }, { it.printStackTrace() }))

                }
            } else {
                firePresenterEvent(Events.SHOW_TOAST,
                        getString(R.string.tErrorJoiningChatRoom))
            }
        }
    }

    /**
     * Passes only the room's id under CHAT_ROOM.
     */
    private fun goToChatRoom(it: ChatRoom) {
        val args = Bundle(1)
        args.putLong("CHAT_ROOM", it.id)
        firePresenterEvent(Events.GO_TO_CHAT_ROOM, args)
    }

    /**
     * The filter reads conversationData's id on each emission, not once at construction.
     * distinctUntilChanged then debounce(100 ms) pass only states that stay unchanged for 100 ms.
     * Example: true followed by false within 50 ms emits only false.
     */
    private val isTypingVisible: Observable<Boolean> = isComposingSource.observable
            .filter { it.conversationId == conversationData.getId() }
            .map { it.isComposing }
            .distinctUntilChanged()
            .debounce(100, TimeUnit.MILLISECONDS, Schedulers.computation())

    fun isTypingVisible(): Observable<Boolean> {
        return isTypingVisible
    }

    private fun initObservables() {

    }

    /**
     * Bundle keys and values used here and by screens that open this one. KEY_TEXT_FOR_TEXT_EDIT
     * is read in initConversation, and "ACTION" is the same key publishActiveConversation writes.
     */
    companion object {
        const val KEY_TEXT_FOR_TEXT_EDIT = "KEY_TEXT_FOR_TEXT_EDIT"
        val KEY_CHAT_ACTION = "ACTION"
        val KEY_CHAT_MESSAGE = "MESSAGE"
        val ACTION_FORWARD = "FORWARD"
    }
}
