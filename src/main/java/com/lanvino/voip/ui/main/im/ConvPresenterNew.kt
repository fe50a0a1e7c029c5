/*
 * Drives one chat screen from a launch Bundle. initConversation resolves the chat on a light-work
 * thread, from buddy keys or from a stored id and type, then takes its message provider, fires the
 * init events, merges passed-in text into the draft and can send a first message. After that the
 * view queries it for title, presence, menu visibility and capabilities, and calls it to send,
 * call, save or forward. All results reach the view as Events through firePresenterEvent. The chat
 * and dataProvider fields are shared by every method, and cleanAndGoUp clears the chat and asks
 * the view to leave.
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
import android.text.Spannable
import android.text.SpannableString
import android.text.SpannableStringBuilder
import android.text.TextUtils

import com.lanvino.common.analytics.BIAnalytics
import com.lanvino.common.controller.accounts.core.Account
import com.lanvino.common.controller.accounts.core.IAccounts
import com.lanvino.common.controller.accounts.core.filters.AccountsFilter
import com.lanvino.common.controller.collaboration.CollaborationController
import com.lanvino.common.controller.collaboration.rx.impl.ParticipantManager
import com.lanvino.common.controller.collaboration.rx.impl.ReactiveCollabApiImpl
import com.lanvino.common.controller.contacts.buddy.XmppBuddies
import com.lanvino.common.controller.contacts.buddy.XmppBuddy
import com.lanvino.common.controller.contacts.local.Contact
import com.lanvino.common.controller.contacts.local.data.PhoneNumber
import com.lanvino.common.controller.im.BuddyKeyUtils
import com.lanvino.common.controller.im.ChatApi
import com.lanvino.common.controller.im.DraftInstantMessages
import com.lanvino.common.controller.im.IChatApi
import com.lanvino.common.controller.im.ImData
import com.lanvino.common.controller.im.adapter.IDataProviderEvents
import com.lanvino.common.controller.im.adapter.ImListAdapterMentionsHelper
import com.lanvino.common.controller.im.roomdb.entities.ChatRoom
import com.lanvino.common.controller.im.roomdb.entities.ChatRoomState
import com.lanvino.common.controller.im.roomdb.entities.ChatType
import com.lanvino.common.controller.im.roomdb.entities.ChatType.CHAT_ROOM
import com.lanvino.common.controller.im.roomdb.entities.ChatType.GROUPCHAT_COLLAB
import com.lanvino.common.controller.im.roomdb.entities.ChatType.GROUPCHAT_SIP
import com.lanvino.common.controller.im.roomdb.entities.ChatType.GROUPCHAT_SMS
import com.lanvino.common.controller.im.roomdb.entities.ChatType.GROUPCHAT_XMPP
import com.lanvino.common.controller.im.roomdb.entities.ChatType.SIP
import com.lanvino.common.controller.im.roomdb.entities.ChatType.SMS
import com.lanvino.common.controller.im.roomdb.entities.ChatType.SMS_API
import com.lanvino.common.controller.im.roomdb.entities.ChatType.XMPP
import com.lanvino.common.controller.im.v2.AbstractChat
import com.lanvino.common.controller.im.v2.ChatMessagesProvider
import com.lanvino.common.controller.im.v2.ChatModule
import com.lanvino.common.controller.im.v2.ChatParticipant
import com.lanvino.common.controller.im.v2.ChatParticipantState
import com.lanvino.common.controller.im.v2.FileTransferActionsHandler
import com.lanvino.common.controller.im.v2.XmppChat
import com.lanvino.common.controller.phone.PhoneController
import com.lanvino.common.controller.presence.OwnPresenceManager
import com.lanvino.common.controller.provisioning.core.EProvisioningState
import com.lanvino.common.controller.provisioning.core.IProvisioning
import com.lanvino.common.controller.remotesync.RemoteSyncUtil
import com.lanvino.common.controller.settings.EAccountSetting
import com.lanvino.common.controller.settings.ESetting
import com.lanvino.common.controller.settings.ESetting.FeatureFileTransfer
import com.lanvino.common.controller.settings.ESetting.FeatureVoiceInput
import com.lanvino.common.controller.settings.ESetting.ImHyperlinkPreview
import com.lanvino.common.controller.settings.ESetting.ImPresence
import com.lanvino.common.controller.settings.ESetting.Sms
import com.lanvino.common.controller.settings.branding.EAccountType
import com.lanvino.common.controller.settings.core.ISettingsObserver
import com.lanvino.common.controller.settings.core.Settings
import com.lanvino.common.mdm.MdmUtils
import com.lanvino.common.modules.BriaGraph
import com.lanvino.common.network.INetworkObserver
import com.lanvino.common.network.NetworkModule
import com.lanvino.common.sdkwrapper.CallData
import com.lanvino.common.uiframework.presenters.AbstractPresenter
import com.lanvino.common.uiframework.presenters.IPresenterEventTypeEnum
import com.lanvino.common.uireusable.RoundedBackgroundSpan
import com.lanvino.common.uireusable.datatypes.MessageListItemData
import com.lanvino.common.util.CrashInDebug
import com.lanvino.common.util.EmoticonUtils
import com.lanvino.common.util.GlobalConstants
import com.lanvino.common.util.Log
import com.lanvino.common.util.Optional
import com.lanvino.common.util.ThreadExecutors
import com.lanvino.common.util.Utils
import com.lanvino.common.util.Validator
import com.lanvino.voip.R
import com.lanvino.voip.ui.main.contacts.ChooseNumberOfXmppBuddyPresenter
import com.lanvino.voip.ui.main.contacts.ContactEditPresenter
import com.lanvino.common.controller.im.chatroom.userAtDomain

import io.reactivex.disposables.CompositeDisposable
import io.reactivex.disposables.Disposable
import io.reactivex.functions.Consumer
import io.reactivex.rxkotlin.addTo
import io.reactivex.schedulers.Schedulers

import java.util.ArrayList
import java.util.EnumSet

/**
 * Conversation presenter. Chat between user and Buddy/SMS/etc.
 *
 */
open class ConvPresenterNew() : AbstractPresenter(), INetworkObserver, ISettingsObserver, IDataProviderEvents {
    private val TAG = "ConvPresenter"

    /**
     * Event types sent to the view through firePresenterEvent; several carry a payload, such as
     * SET_INPUT_TEXT with an Editable, TITLE_UPDATED with a display name and FORWARD_MESSAGES with
     * a Bundle.
     */
    enum class Events : IPresenterEventTypeEnum {
        GO_UP,
        PUBLISH_ACTIVE_CONVERSATION,
        DESELECT_ALL_CONVERSATIONS,
        USER_TYPING,
        CONVERSATION_INITIALIZED,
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
        MESSAGES_FETCHED,
        CANCELED_LOADING,
        ADD_MESSAGE_WORD,
        CLEAR_SELECTION,
        UPDATE_PARTICIPANTS_BAR,
        SEND_TO_CLIPBOARD,
        GO_TO_CHAT_ROOM,
        INVALIDATE_MENU
    }

    companion object {
        /**
         * Bundle key read by initConversation; its text is appended to the chat draft, after a
         * space when the draft is not blank.
         */
        const val KEY_TEXT_FOR_TEXT_EDIT: String = "KEY_TEXT_FOR_TEXT_EDIT"

        /**
         * MESSAGE holds the selected text and ACTION holds FORWARD in the bundle built by
         * forwardSelectedMessagesTo; publishActiveConversation also uses ACTION for its select and
         * deselect commands.
         */
        val KEY_CHAT_MESSAGE = "MESSAGE"
        val KEY_CHAT_ACTION = "ACTION"
        val ACTION_FORWARD = "FORWARD"
    }

    /**
     * Nullable, so onCreate and onDestroy skip attaching and detaching the network observer when
     * it is absent.
     */
    val mNetworkModule: NetworkModule? = BriaGraph.networkModule

    /**
     * The one conversation this presenter drives. It is null until initConversation succeeds and
     * again after cleanAndGoUp, so most accessors below fall back to a default such as false, an
     * empty string or null when it is null.
     */
    private var chat: AbstractChat? = null
    /**
     * Taken from the chat after a successful init; publishActiveConversation reads its loading
     * flag, and the delete, forward and copy actions read its current selection.
     */
    var dataProvider: ChatMessagesProvider? = null
    /**
     * Only these two settings are observed; onSettingsChanged closes the screen when the one
     * matching the chat kind is turned off.
     */
    private val observedSettings = EnumSet.of(ImPresence, Sms)
    private var filesToSend = arrayOf<String>()
    private val providerDisposables = CompositeDisposable()
    /**
     * Set from outside this class; acceptIncomingFileClicked calls accept or reject on it after
     * the permission decision and does nothing while it is null.
     */
    var fileTransferActionsHandler: FileTransferActionsHandler? = null

    // Copying is not allowed in Good Dynamics builds or when the MDM data leakage policy is enforced
    private val mdmAllowsCopying = (!Utils.Build.isGoodDynamicsBuild(context) && !MdmUtils.isDataLeakagePolicyEnforced())

    /**
     * Holds the image-send subscriptions and the contact-lookup subscription; onDestroy clears it
     * so their callbacks stop.
     */
    private var disposables = CompositeDisposable()

    /**
     * Runs on a light-work thread, so the caller returns before the chat is ready and the blocking
     * lookups inside stay off the calling thread. BUDDY_IDS wins over CONVERSATION_ID when both
     * are present. The other keys accepted by isValidBundle pass validation but match neither
     * branch, so success stays false and the screen is left.
     */
    @SuppressLint("CheckResult")
    fun initConversation(bundle: Bundle) {
        ThreadExecutors.scheduleLightWork {
            // Rejects a null bundle or one that holds none of the six known keys.
            if (!isValidBundle(bundle)) {
                cleanAndGoUp()
                return@scheduleLightWork
            }
            var success = false
            when {
                bundle.containsKey("BUDDY_IDS") -> success = prepareConversationByParticipantsNew(bundle)
                bundle.containsKey("CONVERSATION_ID") -> success = prepareConversationById(bundle)
            }
            if (success) {
                // Assigned before the events fire and before publishActiveConversation, which
                // fires nothing while dataProvider is null.
                dataProvider = chat?.messagesProvider
                firePresenterEvent(Events.CONVERSATION_INITIALIZED)
                firePresenterEvent(Events.CONVERSATION_UPDATED)
                // When the provider has already loaded, this call publishes the active conversation;
                // otherwise onListLoaded publishes it once the list has loaded.
                publishActiveConversation() // it will be published in onListLoaded() when List is loaded

                val draftEditable = chat?.draft
                val textForTextEdit = bundle.getString(KEY_TEXT_FOR_TEXT_EDIT, "")
                var result: Editable? = draftEditable
                // Example: draft "Hi" and text "there" give "Hi there"; with no draft a new
                // builder holds just "there"; with blank text the draft is passed unchanged,
                // possibly null.
                if (!textForTextEdit.isNullOrBlank()) {
                    if (draftEditable == null) {
                        result = SpannableStringBuilder()
                    }
                    // result is non-null here, since it is either the draft or the new builder;
                    // the space only separates existing non-blank text from the added text.
                    if (!result!!.isBlank()) {
                        result!!.append(" ")
                    }
                    result!!.append(textForTextEdit)
                }

                firePresenterEvent(Events.SET_INPUT_TEXT, result)

                // INPUT_TEXT is sent at once through sendMessage, which drops it when it is blank
                // after trimming; forwardSMSTo builds bundles that carry this key.
                if (bundle.containsKey("INPUT_TEXT")) {
                    val message = bundle.getString("INPUT_TEXT") ?: ""
                    Log.d(TAG, "Trying to send message")
                    sendMessage(message)
                }

                bundle.containsKey("FILES_TO_SEND")
            } else {
                cleanAndGoUp()
            }
        }
    }

    /**
     * Accepts six keys, though initConversation only builds a chat from BUDDY_IDS or
     * CONVERSATION_ID.
     */
    private fun isValidBundle(bundle: Bundle?): Boolean {
        return (bundle != null && (bundle.containsKey("BUDDY_IDS")
                || bundle.containsKey("CONVERSATION_ID")
                || bundle.containsKey("CHAT_ROOM")
                || bundle.containsKey("SMS_NUMBERS")
                || bundle.containsKey("CHAT_JID")
                || bundle.containsKey("RAW_SMS_NUMBERS")))
    }

    /**
     * Registers for the two observed settings and for network changes; onDestroy detaches both
     * again.
     */
    @SuppressLint("WrongConstant")
    @MainThread
    override fun onCreate() {
        super.onCreate()

        settings.attachWeakObserver(this, observedSettings)
        mNetworkModule?.attachWeakObserver(this)
    }

    @MainThread
    override fun onSubscribe() {
        super.onSubscribe()
    }

    override fun onUnsubscribe() {
        super.onUnsubscribe()
    }

    /**
     * Detaches both observers, cleans the provider and clears the subscriptions before the base
     * teardown runs.
     */
    @MainThread
    override fun onDestroy() {
        settings.detachObserver(this)
        mNetworkModule?.detachObserver(this)
        dataProvider?.clean()
        disposables.clear()
        super.onDestroy()
    }

    /**
     * One-to-one types join first and last name with a space, e.g. Ann and Lee give "Ann Lee".
     * Group types give the fixed group-chat string, a chat room its mucName, and INVALID or no
     * chat an empty string. callSipNumber uses this as the call display name.
     */
    fun getTitle(): String {
        return chat?.let {
            when (it.type) {
                ChatType.SMS_API, ChatType.XMPP, ChatType.SIP, ChatType.SMS -> {
                    return it.firstName + " " + it.lastName
                }
                ChatType.GROUPCHAT_XMPP, ChatType.GROUPCHAT_SIP, ChatType.GROUPCHAT_SMS, ChatType.GROUPCHAT_COLLAB -> getString(R.string.tGroupChat)
                ChatType.CHAT_ROOM -> return it.mucName
                ChatType.INVALID -> ""
            }
        } ?: ""
    }

    /**
     * Of the ten chat types, GROUPCHAT_COLLAB, CHAT_ROOM and INVALID are left out, so no presence
     * icon shows for them.
     */
    fun isPresenceIconVisible(): Boolean {
        return chat?.let {
            listOf(SIP, XMPP, SMS, GROUPCHAT_SMS, GROUPCHAT_XMPP, GROUPCHAT_SIP, SMS_API).contains(it.type)
        } ?: false
    }

    /**
     * For XMPP and SIP it blocks on the first presence value of the first participant, so it waits
     * until that observable emits; a null anywhere along the chain gives the unknown icon. Group
     * types choose the available or disabled icon from isGcActive.
     */
    open fun getPresenceIcon(): Drawable {
        return chat?.let {
            when (it.type) {
                ChatType.XMPP, ChatType.SIP -> {
                    return chat?.participants?.firstOrNull()?.presenceObservable?.blockingFirst()?.status?.getIcon(context) ?: resources.getDrawable(R.drawable.ic_presence_unknown)
                }
                ChatType.SMS, ChatType.GROUPCHAT_SMS, ChatType.SMS_API -> resources.getDrawable(R.drawable.im_sms_icon)
                ChatType.GROUPCHAT_XMPP, ChatType.GROUPCHAT_SIP, ChatType.GROUPCHAT_COLLAB -> {
                    return if (chat?.isGcActive == true) {
                        resources.getDrawable(R.drawable.icon_group_available)
                    } else {
                        resources.getDrawable(R.drawable.icon_group_disabled)
                    }
                }
                ChatType.CHAT_ROOM -> resources.getDrawable(R.drawable.icon_group_available)
                ChatType.INVALID -> resources.getDrawable(R.drawable.ic_presence_unknown)
            }
        } ?: (resources.getDrawable(R.drawable.ic_presence_unknown))
    }

    /**
     * Outside chat rooms, shows the presence note of the first participant, also by blocking on
     * its first presence value, or an empty string.
     */
    open fun getSubtitleText(): String {
        return if (chat?.type == CHAT_ROOM) {
            "IMPLEMENT THIS"
        }
        else {
            chat?.participants?.firstOrNull()?.presenceObservable?.blockingFirst()?.getPresenceNote(context) ?: ""
        }


    }

    /**
     * Trims all characters up to and including space from both ends, so "  hi \n" becomes "hi",
     * and blank input returns false. True only reports that the text was non-blank; with no chat
     * nothing is sent.
     */
    fun sendMessage(message: String): Boolean {
        Log.d(TAG, "Sending message...")
        var completeMessage = message.trim { it <= ' ' }

        if (!TextUtils.isEmpty(completeMessage)) {
            // Emoticons are injected after trimming and only when the setting is on.
            if (settings.getBool(ESetting.FeatureInsertUnicodeEmoticons)) {
                completeMessage = EmoticonUtils.injectEmoticons(completeMessage)
            }

            chat?.sendMessage(completeMessage)
            return true
        } else {
            Log.w(TAG, "Blank message.")
            return false
        }
    }

    fun isSMS(): Boolean {
        return chat?.isSMS ?: false
    }

    fun getMdmAllowsCopying(): Boolean {
        return mdmAllowsCopying
    }

    fun isImType(): Boolean {
        return chat?.isIm() ?: false
    }

    /**
     * Participants without a number are skipped, so the list can be shorter than the participant
     * list; empty when there is no chat.
     */
    fun getPhoneList(): ArrayList<String> {
        return chat?.participants?.let {
            ArrayList(it.mapNotNull { participant ->
                participant.number
            })
        } ?: ArrayList()
    }

    /**
     * Runs twice in the normal flow, from initConversation and again from onListLoaded; does
     * nothing while dataProvider is null.
     */
    private fun publishActiveConversation() {
        dataProvider?.let {
            // Loading means no conversation is selected in the list yet; once the provider has
            // loaded, this conversation is published with its db id and list filter type so the
            // list can select it.
            if (it.loading.get()) {
                val b = Bundle()
                b.putString(KEY_CHAT_ACTION, "DESELECT_ALL_CONVERSATIONS")
                firePresenterEvent(Events.DESELECT_ALL_CONVERSATIONS, b)
            } else {
                chat?.let {
                    val b = Bundle()
                    b.putLong("CONVERSATION_ID", it.dbId)
                    b.putString(KEY_CHAT_ACTION, "SELECT_ACTIVE_CONVERSATION")
                    // SMS is checked before chat room, so a chat reporting both is filed under
                    // SMS; every other chat goes to the IM list.
                    val convesationListType = when {
                        it.isSMS -> ConversationListDataProvider.FilterType.SMS
                        it.isChatRoom -> ConversationListDataProvider.FilterType.CHAT_ROOM
                        else -> ConversationListDataProvider.FilterType.IM
                    }
                    b.putSerializable("SESSION_TYPE", convesationListType)
                    firePresenterEvent(Events.PUBLISH_ACTIVE_CONVERSATION, b)
                }
            }
        }
    }

    private fun findContactByNumberAsync(number: String) {
        BriaGraph.contactsApi.contact.byNumber(number).withAllData().asSingle()
                .subscribeOn(Schedulers.io())
                .observeOn(Schedulers.io())
                .subscribe(
                        Consumer<Optional<Contact>> {
                            if (it.hasValue) {
                                it.value?.let {
                                    chat?.participants?.find { number == it.number }?.apply {
                                        firstName = it.firstName
                                        lastName = it.lastName
                                        cachedContact = it
                                        firePresenterEvent(Events.TITLE_UPDATED, it.displayName, 100)
                                        firePresenterEvent(Events.INVALIDATE_MENU)
                                    }
                                }
                            }
                        },
                        Consumer<Throwable> {
                            CrashInDebug.with(TAG, it)
                        }
                ).addTo(disposables)
    }

    /**
     * GROUPCHAT_COLLAB is not counted as a group chat here, unlike in getTitle; isCollab covers
     * it.
     */
    fun isGroupChat(): Boolean {
        return listOf(GROUPCHAT_SMS, GROUPCHAT_XMPP, GROUPCHAT_SIP).contains(chat?.type)
    }

    fun isTyping(): Boolean {
        return chat?.isTyping() ?: false
    }

    private fun getChatApiAsInterface(): IChatApi {
        return chatApi
    }

    /**
     * Returns 0 when sending is possible, otherwise the string resource id of the reason;
     * cannedEnabled tests for 0.
     */
    fun canSendMessages(): Int {
        return if (chat?.hasHandle() == true) {
            0
        } else {
            R.string.tNoAccountActive
        }
    }


    /**
     * A missing id defaults to -1 and a missing type to the id of INVALID; blockingGet holds this
     * worker thread until the chat module answers, and a null chat makes initConversation leave
     * the screen.
     */
    private fun prepareConversationById(bundle: Bundle): Boolean {
        val conversationId = bundle.getLong("CONVERSATION_ID", -1L)
        val conversationType = ChatModule.typeFromInt(bundle.getInt("CONVERSATION_TYPE", ChatType.INVALID.typeId))
        chat = BriaGraph.chatModule.getXmppChat(conversationId, conversationType).blockingGet()
        return chat != null
    }

    /**
     * Each key is mapped to a buddy, but only a single XmppBuddy opens a chat. Several keys or
     * another buddy type leave chat as it was, so the result is false unless a chat already
     * existed.
     */
    private fun prepareConversationByParticipantsNew(bundle: Bundle): Boolean {
        val participants = bundle.getStringArrayList("BUDDY_IDS")
                .map {
                    BriaGraph.buddies.getBuddyByNewKey(it)
                }
        when {
            participants.size == 1 -> participants[0].apply {
                when (this) {
                    is XmppBuddy -> chat = BriaGraph.chatModule.getXmppChat(ChatParticipant.build(this)).blockingGet()
                }
            }
        }
        return chat != null
    }

    /**
     * True only when the FeatureX setting is on and the chat account has Hardwired set; a missing
     * account or chat gives false.
     */
    fun isHardwiredSession(): Boolean {
        if (settings.getBool(ESetting.FeatureX)) {
            chat?.let {
                val account = accounts.getAccount(it.accountId)
                if (account?.getBool(EAccountSetting.Hardwired) == true) {
                    return true
                }
            }
        }
        return false

    }

    /**
     * Returns the account's userAtDomain value rather than chat.accountId itself; empty when there
     * is no chat or no matching account.
     */
    fun getAccountId(): String {
        return accounts.getAccount(chat?.accountId)?.userAtDomain ?: ""
    }

    fun getLastUnsentMessage(): Editable? {
        return chat?.draft
    }

    /**
     * Writes into the chat draft, which initConversation reads when the conversation opens again;
     * ignored when chat is null.
     */
    fun setLastUnsentMessage(message: Editable?) {
        chat?.draft = message
    }

    /**
     * Length comes first and the SMS limit second, e.g. length 12 gives "12 / " followed by
     * SMS_MAX_MESSAGE.
     */
    fun getSMSCounterValue(length: Int): String {
        return "$length / ${GlobalConstants.SMS_MAX_MESSAGE}"
    }

    fun sendTypingNotification(typing: Boolean) {
        chat?.setComposingMessage(typing)
    }

    /**
     * Only the CONVERSATION_ID key is compared, so a bundle that opens by BUDDY_IDS never matches;
     * with no chat the answer is false.
     */
    fun isSameId(bundle: Bundle): Boolean {
        bundle.let {
            if (it.containsKey("CONVERSATION_ID")) {
                val id = it.getLong("CONVERSATION_ID")
                if (chat != null && id == chat?.dbId) {
                    return true
                }
            }
        }

        return false
    }

    /**
     * The counter shows only for plain SMS chats, not SMS_API or group SMS, and only with the
     * length-limit feature on.
     */
    fun showCounterVisibility(): Boolean {
        return chat?.let {
            ChatType.SMS == it.type && settings.getBool(ESetting.FeatureLimitSMSCompositionLength)
        } ?: false
    }

    /**
     * Needs at least one active SIP account. SIP chats then qualify; XMPP chats qualify only when
     * the first participant's buddy has a vCard with a softphone or at least one phone; all other
     * types, SMS included, return false, so call() never reaches callSipNumber for SMS or SMS_API.
     */
    open fun canCall(): Boolean {
        if (accounts.getAccounts(AccountsFilter.ACTIVE_SIP).isEmpty()) {
            return false
        } else {
            if (chat?.type == SIP) {
                return true
            } else if (chat?.type == XMPP) {
                chat?.let {
                    it.participants?.firstOrNull()?.let {
                        BriaGraph.buddies.getBuddyByNewKey(it.buddyKey)?.let {
                            (it as XmppBuddy).vCard?.let {
                                return !TextUtils.isEmpty(it.softphone) || !it.phoneList.isEmpty()
                            }
                        }
                    }
                }
            }
        }
        return false
    }

    fun collabEnabled(): Boolean {
        return collaborationController.isCollabAvailable
    }

    fun cannedEnabled(): Boolean {
        return (canSendMessages() == 0)
    }

    /**
     * Shared by the delete-room and leave-room checks, so both menu items show and hide together.
     */
    private fun isChatRomActive(): Boolean {
        return chat?.state == ChatRoomState.ACTIVE
    }

    /**
     * Every type except chat rooms offers the plain delete item.
     */
    fun isDeleteMenuItemVisible(): Boolean {
        return chat?.type != CHAT_ROOM
    }

    fun isDeleteChatRoomMenuItemVisible(): Boolean {
        return isChatRomActive()
    }

    fun isLeaveRoomMenuItemVisible(): Boolean {
        return isChatRomActive()
    }

    /**
     * Only SIP or XMPP chats whose first participant has no cached buddy. A null or empty
     * participant list also yields true; handleSaveBuddy then does nothing or shows the failure
     * toast.
     */
    fun canSaveBuddy(): Boolean {

        return (listOf(SIP, XMPP).contains(chat?.type) &&
                chat?.participants?.firstOrNull()?.cachedBuddy == null)
    }

    /**
     * Being offline blocks only XMPP saves, with a toast. XMPP opens the add-buddy screen with the
     * participant jid and account; other types open contact edit in add mode for buddies, filled
     * with number, softphone type and name.
     */
    fun handleSaveBuddy() {
        val isOffline = ownPresenceManager.presence.isStatusOffline
        if (isOffline && chat?.type == XMPP) {
            firePresenterEvent(Events.SHOW_TOAST, getString(R.string.tBuddyAddUnabledWhenOffline))
            return
        }

        val participants = chat?.participants
        if (chat != null && (participants == null || !participants.isEmpty())) {
            val participant = chat?.participants?.firstOrNull()
            if (participant != null) {
                var bundle = Bundle()
                if (chat?.type == XMPP) {
                    bundle.putString("KEY_PHONE_NUMBER", participant.jid.userAtDomain)
                    bundle.putString("KEY_ACCOUNT_NICKNAME", participant.accountId)
                    firePresenterEvent(Events.GO_TO_ADD_XMPP_BUDDY_SCREEN, bundle)
                } else {
                    bundle.putSerializable(ContactEditPresenter.KEY_SCREEN_ACTION, ContactEditPresenter.ACTION_ADD)
                    bundle.putSerializable("CONTACT_TYPE", GlobalConstants.EContactsFilterType.BUDDIES)
                    bundle.putString(ContactEditPresenter.KEY_CONTACT_PHONE_NUMBER, participant.number ?: "")
                    // SOFTPHONE_CODE is passed as the phone type for buddy entries, the same value
                    // used in handleAddToExisting and getPhoneTypeForContacts.
                    bundle.putInt(ContactEditPresenter.KEY_PHONE_TYPE, PhoneNumber.SOFTPHONE_CODE)
                    bundle.putString(ContactEditPresenter.KEY_DISPLAY_NAME, participant.firstName + " " + participant.lastName)
                    firePresenterEvent(Events.GO_TO_CONTACT_EDIT_SCREEN, bundle)
                }
            }
        } else {
            firePresenterEvent(Events.SHOW_TOAST, getString(R.string.tAddXMPPBuddyFailure))
        }
    }

    /**
     * Only SMS chats whose first participant has no cached contact; an empty participant list also
     * returns true.
     */
    fun canSaveContact(): Boolean {
        chat?.let {
            if (it.isSMS) {
                if (it.participants?.firstOrNull()?.cachedContact == null) {
                    return true
                }
            }
        }

        return false
    }

    /**
     * Needs at least one participant, a SIP, SMS or SMS_API type and one of the two save checks;
     * handleAddToExisting then acts only for SIP.
     */
    fun canAddToExisting(): Boolean {
        val participantCount = chat?.participants?.size ?: 0
        if (participantCount > 0) {
            if (listOf(SIP, SMS, SMS_API).contains(chat?.type) && (canSaveBuddy() || canSaveContact())) {
                return true
            }
        }
        return false
    }

    /**
     * Copies chat into a local val so the smart cast holds while the bundle is built; returns
     * silently when the first participant has no number.
     */
    fun handleSaveContact() {
        val chat = this.chat
        if (chat != null && chat.isSMS) {
            val number = chat.participants?.firstOrNull()?.number ?: return
            val bundle = Bundle(4).apply {
                putSerializable(ContactEditPresenter.KEY_SCREEN_ACTION, ContactEditPresenter.ACTION_ADD)
                putSerializable("CONTACT_TYPE", GlobalConstants.EContactsFilterType.CONTACTS)
                putString(ContactEditPresenter.KEY_CONTACT_PHONE_NUMBER, number)
                putInt(ContactEditPresenter.KEY_PHONE_TYPE, getPhoneTypeForContacts(number))
            }
            firePresenterEvent(Events.GO_TO_CONTACT_EDIT_SCREEN, bundle)

        }
    }

    /**
     * Only SIP chats; opens contact edit in edit mode on contactId with the participant number as
     * a softphone entry. A missing account ends it without firing anything.
     */
    fun handleAddToExisting(contactId: String) {
        if (chat?.type == SIP) {
            chat?.participants?.firstOrNull()?.let {
                val bundle = Bundle(7)
                val account = accounts.getAccount(it.accountId) ?: return
                bundle.putString(ContactEditPresenter.KEY_ACCOUNT_NICKNAME, account.nickname)
                bundle.putSerializable(ContactEditPresenter.KEY_SCREEN_ACTION, ContactEditPresenter.ACTION_EDIT)
                bundle.putString("CONTACT_ID", contactId)
                bundle.putSerializable("CONTACT_TYPE", GlobalConstants.EContactsFilterType.BUDDIES)
                bundle.putString(ContactEditPresenter.KEY_CONTACT_PHONE_NUMBER, it.number)
                bundle.putInt(ContactEditPresenter.KEY_PHONE_TYPE, PhoneNumber.SOFTPHONE_CODE)
                firePresenterEvent(Events.GO_TO_CONTACT_EDIT_SCREEN, bundle)
            }
        }
    }

    private fun getPhoneTypeForContacts(phoneNumber: String): Int {
        // A non-numeric address with HaveSoftphoneType on gets the softphone type; otherwise the
        // mobile type is used.
        return if (settings.getBool(ESetting.HaveSoftphoneType) && !Validator.isNumeric(phoneNumber)) PhoneNumber.SOFTPHONE_CODE else ContactsContract.CommonDataKinds.Phone.TYPE_MOBILE
    }

    /**
     * XMPP and SIP return the buddy's own bundle, or null for an unknown key; SMS kinds build a
     * buddies bundle with sub type SIP around the participant id; other types or no chat return
     * null.
     */
    fun getParticipantBundle(): Bundle? {
        chat?.let {
            when (it.type) {
                XMPP, SIP -> {
                    return it.participants?.firstOrNull()?.buddyKey
                            ?.let(BriaGraph.buddies::getBuddyByNewKey)
                            ?.toBundle()
                }

                SMS, SMS_API -> {
                    val participant = it.participants?.firstOrNull()
                    val id = participant?.id ?: return null
                    return Bundle().apply {
                        putSerializable("CONTACT_TYPE", GlobalConstants.EContactsFilterType.BUDDIES)
                        putString("CONTACT_SUB_TYPE", "SIP")
                        putString("CONTACT_ID", id)
                    }
                }
                else -> {}
            }
        }
        return null
    }

    /**
     * Collects the buddy keys of all participants in list order; empty when there is no chat or no
     * participant list.
     */
    fun getParticipantList(): ArrayList<String> {
        val buddyKeys = ArrayList<String>()
        chat?.let {
            it.participants?.forEach {
                buddyKeys.add(it.buddyKey)
            }
        }
        return buddyKeys
    }

    /**
     * Checks run in order: provisioning login, only when provisioning is on, then canCall. SIP,
     * SMS and SMS_API go to callSipNumber, XMPP to callXmppBuddy, and group and room types do
     * nothing.
     */
    fun call() {
        if (settings.getBool(ESetting.FeatureProvisioning) && provisioning.loginState !== EProvisioningState.LoggedIn) {
            Log.w(TAG, "call - Trying to call when logged out")
            return
        }

        if (!canCall()) {
            Log.w(TAG, "call - Trying to call with no registered accounts")
            return
        }

        if (listOf(SIP, SMS, SMS_API).contains(chat?.type)) {
            callSipNumber()
        } else if (chat?.type == XMPP) {
            callXmppBuddy()
        }
    }

    /**
     * Dials the address part of the first participant's buddy key, using the chat title as display
     * name. The participant's account is used, except that SMS_API or an unknown account falls
     * back to the primary one; no nickname means no call. On failure the controller's last error,
     * if any, goes to the view.
     */
    open fun callSipNumber() {
        val number = chat?.participants?.firstOrNull()?.buddyKey ?: return
        if (number.isEmpty())
            return
        var myNumber = BuddyKeyUtils.getImAdressFromNewBuddyKey(number)
        var displayName = getTitle()
        var account = chat?.participants?.firstOrNull()?.accountId?.let { accounts.getAccount(it) }
        if (chat?.type == SMS_API) {
            account = accounts.primaryAccount
        }
        if (account == null) {
            account = accounts.primaryAccount
        }
        val accountName = account?.nickname
        if (TextUtils.isEmpty(accountName)) {
            return
        }
        BIAnalytics.get().reportUIClick("dial-from-IM")
        if (!phoneCtrl.call(myNumber, accountName, displayName, CallData.ECallType.Generic)) {
            val error = phoneCtrl.lastError
            if (error != null) firePresenterEvent(Events.ON_IM_ERROR, error)
        }
    }

    /**
     * One number dials at once and several ask the view for a chooser, which later calls
     * callXmppNumber; no number only logs an error.
     */
    private fun callXmppBuddy() {
        val buddy = chat?.participants?.firstOrNull()?.buddyKey?.let {
            BriaGraph.buddies.getBuddyByNewKey(it)
        }

        if (buddy == null) {
            CrashInDebug.with(TAG, "Buddy not found.")
            return
        }

        if (buddy !is XmppBuddy) {
            CrashInDebug.with(TAG, "Not an XMPP buddy.")
            return
        }

        val allNumbers = ChooseNumberOfXmppBuddyPresenter.getNumbers(buddy)
        when {
            allNumbers.isEmpty() -> Log.e(TAG, "callXmppBuddy - unexpected case: xmpp buddy has no phone numbers")
            allNumbers.size == 1 -> callXmppNumber(allNumbers[0])
            allNumbers.size > 1 -> firePresenterEvent(Events.SHOW_XMPP_NUMBER_CHOOSER, buddy)
        }
    }

    /**
     * Always uses the primary account, unlike callSipNumber, and fires no error event when the
     * call fails.
     */
    fun callXmppNumber(number: String?) {
        val account = accounts.primaryAccount
        val accountName = account?.nickname

        val displayName = chat?.participants?.firstOrNull()?.let {
            it.firstName + " " + it.lastName
        } ?: ""

        phoneCtrl.call(number, accountName, displayName, CallData.ECallType.Generic)
    }

    /**
     * Since && binds tighter than ||, this reads as: a listed type with ImPresence off, or an SMS
     * chat with Sms off, closes the screen.
     */
    internal fun validateConversation() {
        chat?.let {
            if (listOf(XMPP, GROUPCHAT_COLLAB, GROUPCHAT_SIP, SIP, CHAT_ROOM).contains(it.type) && !settings.getBool(ImPresence)
                    || it.isSMS && !settings.getBool(Sms))
                cleanAndGoUp()
        }
    }

    /**
     * Deletes the provider's current selection, then shows the success toast.
     */
    fun deleteSelectedMessages() {
        dataProvider?.selectedFileTransferMessages?.forEach { }
        dataProvider?.deleteSelectedMessages()
        firePresenterEvent(Events.SHOW_TOAST, getString(R.string.tMessagesDeleteSuccess))
    }

    /**
     * Deletion runs off the main thread; the toast and cleanAndGoUp follow only after delete
     * returns, and nothing happens without a chat.
     */
    fun handleDeleteConversation() {
        offloadLightWork(Runnable {
            chat?.let {
                it.delete()
                firePresenterEvent(Events.SHOW_TOAST, getString(R.string.tSessionDeleted))
                cleanAndGoUp()
            }
        })
    }

    /**
     * An invalid file transfer in the selection only adds a warning toast; the forward still goes
     * ahead. The bundle carries ACTION set to FORWARD, the selected text under MESSAGE and the
     * targets under BUDDY_IDS, the key initConversation opens chats from.
     */
    fun forwardSelectedMessagesTo(buddyList: ArrayList<String>) {
        dataProvider?.let {
            val transfers = it.selectedFileTransferMessages
            if (transfers.any { !it.isTransferValidForForwarding() }) {
                firePresenterEvent(Events.SHOW_TOAST, getString(R.string.tMessagesNotForwared))
            }
            offloadLightWork(Runnable {

                val bundle = Bundle().apply {
                    putSerializable(KEY_CHAT_ACTION, ACTION_FORWARD)
                    putSerializable(KEY_CHAT_MESSAGE, it.selectedMessagesAsString?.text)
                    putStringArrayList("BUDDY_IDS", buddyList)
                }
                firePresenterEvent(Events.FORWARD_MESSAGES, bundle)
            })
        }
    }

    /**
     * Returns true if every buddy key in the list has an account id.
     */
    internal fun isBuddyListValid(buddyList: ArrayList<String>): Boolean {
        // An empty list counts as valid, since all on an empty list is true.
        return buddyList.all {
            BuddyKeyUtils.getAccountFromNewBuddyKey(it) != "NO_ACCOUNT_ID"
        }
    }

    /**
     * Needs exactly one active SMS account; zero or several clear the selection and show the
     * no-account toast. The bundle sets CONVERSATION_TYPE to SMS_API for that account type and SMS
     * otherwise, plus the account nickname, RAW_SMS_NUMBERS and INPUT_TEXT, which may be empty.
     */
    fun forwardSMSTo(numbers: ArrayList<PhoneNumber>) {
        offloadLightWork(Runnable {
            val activeSmsAccounts = accounts.getAccounts(AccountsFilter.ACTIVE_SMS)
            val account: Account? = if (activeSmsAccounts.size == 1) activeSmsAccounts[0] else null
            if (account == null) {
                firePresenterEvent(Events.CLEAR_SELECTION)
                firePresenterEvent(Events.SHOW_TOAST, getString(R.string.tNoActiveSmsAccount))
                return@Runnable
            }
            val text = dataProvider?.selectedMessagesAsString?.text ?: ""
            val bundle = Bundle().apply {
                when (account.type) {
                    EAccountType.SmsApi -> putInt("CONVERSATION_TYPE", ChatType.SMS_API.typeId)
                    else -> putInt("CONVERSATION_TYPE", ChatType.SMS.typeId)
                }

                putString("KEY_ACCOUNT", account.nickname)
                putParcelableArrayList("RAW_SMS_NUMBERS", numbers)
                putString("INPUT_TEXT", text)
            }
            firePresenterEvent(Events.FORWARD_MESSAGES, bundle)
        })
    }

    fun canAddMoreParticipants(): Boolean {
        return chat?.isMucCapable() ?: false
    }

    /**
     * Uses the first participant's account, not chat.accountId as other methods do; null without
     * participants.
     */
    private fun getChatAccount(): Account? {
        chat?.participants?.firstOrNull()?.accountId?.let {
            return accounts.getAccount(it)
        }

        return null
    }

    /**
     * Only an XmppChat can report true, and only when the first participant's account has remote
     * sync on.
     */
    fun remoteSyncEnabled(): Boolean {
        return if (chat is XmppChat) {
            getChatAccount()?.let { RemoteSyncUtil.remoteSyncEnabled(it) } ?: false
        } else {
            false
        }
    }

    /**
     * Drops the chat first so later accessors fall back to defaults, cleans the provider, logs the
     * caller stack to show which path closed the screen, then asks the view to go up.
     */
    private fun cleanAndGoUp() {
        chat = null
        dataProvider?.clean()
        Log.d(TAG, Log.getCallerStackStr(20))
        firePresenterEvent(Events.GO_UP)
    }

    /**
     * Only a setting turned off closes the screen; turning one on does nothing. When ImPresence
     * changed but the chat is not IM, the Sms branch is still checked.
     */
    override fun onSettingsChanged(changedSettings: MutableSet<ESetting>) {
        if (changedSettings.contains(ImPresence) && chat?.isIm() == true) {
            if (!settings.getBool(ImPresence)) {
                cleanAndGoUp()
            }
        } else if (changedSettings.contains(Sms) && chat?.isSMS == true) {
            if (!settings.getBool(Sms)) {
                cleanAndGoUp()
            }
        }
    }

    /**
     * Connect and disconnect both only fire INVALIDATE_MENU so the view rebuilds its menu.
     */
    override fun onNetworkConnected(conType: INetworkObserver.ENetworkType, cellType: INetworkObserver.EMobileType) {
        firePresenterEvent(ConvPresenterNew.Events.INVALIDATE_MENU)
    }

    override fun onNetworkDisconnected() {
        firePresenterEvent(ConvPresenterNew.Events.INVALIDATE_MENU)
    }

    /**
     * Each getter reads BriaGraph on every access instead of keeping the instance in a field.
     */
    val settings: Settings get() = BriaGraph.settings
    private val accounts: IAccounts get() = BriaGraph.accounts
    val imData: ImData get() = BriaGraph.imData
    val xmppBuddies: XmppBuddies get() = BriaGraph.xmppBuddies
    val ownPresenceManager: OwnPresenceManager get() = BriaGraph.ownPresenceManager

    val chatApi: ChatApi get() = BriaGraph.chatApi
    val collaborationController: CollaborationController get() = BriaGraph.collaborationController
    private val provisioning: IProvisioning get() = BriaGraph.provisioning
    private val phoneCtrl: PhoneController get() = BriaGraph.phoneCtrl
    val imListAdapterMentionsHelper: ImListAdapterMentionsHelper get() = BriaGraph.imListAdapterMentionsHelper
    private val drafts: DraftInstantMessages get() = BriaGraph.draftInstantMessages

    /* Voice Input */

    override fun onActivityResult(activity: Activity?, requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(activity, requestCode, resultCode, data)
        // Handles only request code 524 with RESULT_OK; the top match from EXTRA_RESULTS goes to
        // the view as ADD_MESSAGE_WORD, and a missing or empty list is ignored.
        if (requestCode == 524 && resultCode == Activity.RESULT_OK) {
            data!!.let {
                val matches = data.getStringArrayListExtra(RecognizerIntent.EXTRA_RESULTS)
                if (matches != null && matches.size > 0) {
                    Log.d(TAG, "Voice Input got this: " + matches[0])
                    firePresenterEvent(Events.ADD_MESSAGE_WORD, matches[0])
                }
            }
        }
    }

    /**
     * Needs an installed activity that handles ACTION_RECOGNIZE_SPEECH and the FeatureVoiceInput
     * setting.
     */
    fun isVoiceInputEnabled(): Boolean {
        val pm = context.packageManager
        val activities = pm.queryIntentActivities(Intent(RecognizerIntent.ACTION_RECOGNIZE_SPEECH), 0)
        return activities.size > 0 && settings.getBool(FeatureVoiceInput)
    }

    fun hasParticipants(): Boolean {
        return chat?.let {
            it.participants != null && !it.participants!!.isEmpty()
        } ?: false

    }

    /**
     * Builds the tTo string followed by one rounded chip per participant, each padded with spaces
     * and preceded by two spaces. A chip gets the active colour only when both the participant and
     * the chat are ACTIVE, e.g. an active participant in a chat that is not ACTIVE gets the
     * inactive colour. Empty when chat is null.
     */
    fun getParticipantsText(): CharSequence {
        return chat?.let {
            val sb = SpannableStringBuilder(context.getString(R.string.tTo))

            for (participant in it.participants!!.toList()) {
                val s = SpannableString(" " + participant.firstName + " " + participant.lastName + " ")
                s.setSpan(RoundedBackgroundSpan(
                        context,
                        if (participant.state === ChatParticipantState.ACTIVE && chat?.state === ChatRoomState.ACTIVE)
                            R.color.participant_background_active_color
                        else
                            R.color.participant_background_inactive_color
                        ,
                        R.color.black
                ),
                        0,
                        s.length,
                        Spannable.SPAN_EXCLUSIVE_EXCLUSIVE
                )
                sb.append("  ").append(s)

            }
            return sb
        } ?: ""

    }

    val messageMaxLength: Int
        get() = GlobalConstants.MAX_IM_MESSAGE_LENGTH

    fun getParticipantNames(): String {
        return "TO DO"
    }

    fun isPrivateChatRoom(): Boolean {
        return false
    }


    fun isCollab(): Boolean = (chat?.type === ChatType.GROUPCHAT_COLLAB)
    fun shouldParseHyperlinks(): Boolean = settings.getBool(ImHyperlinkPreview)

    /**
     * Only an XmppChat sends images; other chats and a null array do nothing. A false result shows
     * the send-failure toast, and errors are ignored. The subscription joins disposables, so
     * onDestroy stops it.
     */
    fun sendImages(selectedImages: Array<String>?) {
        (chat as? XmppChat)?.let { xmppChat ->
            selectedImages?.let {
                disposables.add(
                        xmppChat.sendImages(it)
                                .observeOn(Schedulers.io())
                                .subscribe(
                                        Consumer<Boolean> { success ->
                                            if (success == false) {
                                                firePresenterEvent(
                                                        Events.SHOW_TOAST,
                                                        R.string.tSendFileUnable
                                                )
                                            }
                                        },
                                        Consumer<Throwable> { }
                                )
                )
            }


        }
    }

    /**
     * Only one-to-one XMPP chats with the file-transfer setting on.
     */
    fun isFileTransferEnabled(): Boolean = (chat?.type === ChatType.XMPP && settings.getBool(FeatureFileTransfer))
    /**
     * Shared by both invite methods; each disposes the previous request first, so only one invite
     * fetch is pending at a time.
     */
    private var mInviteDisposable: Disposable? = null

    /**
     * Fetches the invite URL, posts it as a chat message, then starts a collaboration only when no
     * conference is live yet; errors are only logged.
     */
    fun startHostWithParticipantInvite() {

        mInviteDisposable?.dispose()
        mInviteDisposable = collaborationController
                .rx().getInviteUrl()
                .subscribe(
                        Consumer<ReactiveCollabApiImpl.ConferenceInvite> { invite ->
                            sendMessage(invite.url)
                            if (!collaborationController.isConferenceLive) {
                                collaborationController.startCollaboration(null)
                            }
                        },
                        Consumer<Throwable> { e -> Log.e(TAG, "startHostWithParticipantInvite: " + e) }
                )
    }

    fun isConferenceLive(): Boolean = collaborationController.isConferenceLive
    fun isConferenceHosted(): Boolean = ParticipantManager.isCurrentUserModerator()

    /**
     * Like startHostWithParticipantInvite but only posts the URL, and errors are dropped.
     */
    fun inviteParticipantToJoinConf() {
        mInviteDisposable?.dispose()
        mInviteDisposable = collaborationController.rx().getInviteUrl().subscribe(
                Consumer<ReactiveCollabApiImpl.ConferenceInvite> { invite ->
                    sendMessage(invite.url)
                },
                Consumer<Throwable> { }
        )
    }

    fun sendFiles(selectedFiles: Array<out String>?) {
        if (chat != null && selectedFiles != null) {
            offloadHeavyWork(Runnable { })
        }
    }

    /**
     * Repeats publishActiveConversation, which selects this conversation once the provider no
     * longer reports loading.
     */
    override fun onListLoaded(size: Int) {
        publishActiveConversation()
    }

    override fun onListLoading() {
    }

    fun isChatRoom(): Boolean {
        return chat?.isChatRoom ?: false
    }

    /**
     * The selection is turned into text off the main thread and handed to the view for the
     * clipboard; getMdmAllowsCopying is a separate check.
     */
    fun prepareSelectedMessagesForCopying() {
        offloadLightWork(Runnable {
            val spannableString = dataProvider?.selectedMessagesAsString
            firePresenterEvent(Events.SEND_TO_CLIPBOARD, spannableString)
        })

    }

    /**
     * Accepts the incoming file when write-storage permission is granted and rejects it when
     * denied; 132 and the explanation string go to the permission helper.
     */
    fun acceptIncomingFileClicked(messageListItemData: MessageListItemData) {
        mLazy.permissionHelper.executeDependingOnPermission(Manifest.permission.WRITE_EXTERNAL_STORAGE, {
            fileTransferActionsHandler?.accept(messageListItemData)
        }, {
            fileTransferActionsHandler?.reject(messageListItemData)
        }, 132, getString(R.string.tFileWritePermissionRequestExplanation))

    }

    /**
     * The Wi-Fi message shows only when registration is Wi-Fi-only and there is no Wi-Fi;
     * otherwise the generic disabled message is used.
     */
    fun getSMSIMPresenceErrorMsg(): Int {
        return if (isWifiOnlyRegistration() && noWiFiConnectivity()) R.string.tNotConnectedToWiFi else R.string.tSMSandIMDisabled
    }

    private fun goToChatRoom(room: ChatRoom) {
        val args = Bundle(1)
        args.putLong("CHAT_ROOM", room.id)
        firePresenterEvent(Events.GO_TO_CHAT_ROOM, args)
    }

    fun isRoomFeatureEnabled(): Boolean {
        return BriaGraph.chatModule.chatRoomsEnabled()
    }

    fun isActiveRoom(): Boolean {
        return chat?.state === ChatRoomState.ACTIVE
    }

    fun getBuddyByDisplayName(displayName: String): XmppBuddy? {
        return xmppBuddies.getXmppBuddyByDisplayName(displayName)
    }

    fun addParticipants(buddyList: ArrayList<String>) {
    }

    /**
     * Any state other than ACTIVE, including no chat, counts as left, so this is the inverse of
     * isActiveRoom.
     */
    fun isRemotelyLeft(): Boolean {
        return chat?.state !== ChatRoomState.ACTIVE
    }

    fun isSipType(): Boolean {
        return chat?.type == SIP
    }

    /**
     * Gives -1 when there is no chat, the same default prepareConversationById uses for a missing
     * id.
     */
    fun getId(): Long {
        return chat?.dbId ?: -1L
    }

    /**
     * INVALID when there is no chat.
     */
    val getType: ChatType
        get() = chat?.type ?: ChatType.INVALID

}
