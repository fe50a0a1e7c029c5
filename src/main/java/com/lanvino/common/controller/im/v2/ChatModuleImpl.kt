/*
 * Keeps an in-memory list of XMPP chats for the app's accounts and ties each one to an SDK chat
 * handle while its account's XMPP channel is registered. An account-state observer attaches the
 * shared chat handler and fills missing handles when registration succeeds. It detaches the
 * handler and clears the handles on unregister, failure or disable. Events from the handler are
 * observed on a scheduler built from the given executor, and a message from an unknown sender
 * creates and accepts a new chat. Lookups are exposed as Rx Maybe and Single results.
 */
package com.lanvino.common.controller.im.v2

import com.lanvino.common.controller.accounts.core.Account
import com.lanvino.common.controller.accounts.core.IAccounts
import com.lanvino.common.controller.accounts.core.IAccountsStateObserver
import com.lanvino.common.controller.accounts.core.registration.AbstractRegistrationManager
import com.lanvino.common.controller.accounts.core.registration.ERegistrationState
import com.lanvino.common.controller.accounts.core.registration.channels.ERegistrationChannel
import com.lanvino.common.controller.accounts.core.registration.channels.IRegistrationChannelState
import com.lanvino.common.controller.im.roomdb.ChatRepo
import com.lanvino.common.controller.im.roomdb.entities.ChatType
import com.lanvino.common.controller.settings.EAccountSetting
import com.lanvino.common.controller.settings.ESetting
import com.lanvino.common.controller.settings.core.Settings
import com.lanvino.common.util.Log
import com.rendator.sdk.XmppApiChat
import io.reactivex.Maybe
import io.reactivex.Single
import io.reactivex.disposables.CompositeDisposable
import io.reactivex.schedulers.Schedulers
import java.util.concurrent.Executor

class ChatModuleImpl(
        val settings : Settings,
        val accounts : IAccounts,
        val chatRepo : ChatRepo,
        private val executor: Executor) : ChatModule {

    companion object {
        const val TAG = "ChatModule"
    }

    /**
     * Event handling, the registration reload and getAllChats run on this scheduler, so they share
     * the executor's threads.
     */
    private val imScheduler = Schedulers.from(executor)

    private val accountStateObserver = object: IAccountsStateObserver {
        override fun onStateChanged(account: Account, state: ERegistrationState) {
        }

        override fun onChannelStateChanged(account: Account, channel: AbstractRegistrationManager.RegistrationChannelId, state: IRegistrationChannelState) {
            // Only the Xmpp channel is handled; state changes of any other channel fall through
            // and do nothing.
            if (channel.channel == ERegistrationChannel.Xmpp) {
                if (state.getState() == ERegistrationState.Registered) {
                    account.sdkXmppAccount?.let {
                        XmppApiChat.get(it).apply {
                            // Registration can be reported more than once, so the check keeps the
                            // shared handler from being added twice.
                            if (!handlers.contains(xmppChatHandler)) {
                                addHandler(xmppChatHandler)
                            }
                        }
                    }
                    // Stored chats of the account are reloaded off the observer's thread; errors
                    // are swallowed by the empty error callback.
                    disposables.add(
                        chatRepo.getAllChatsForAccountId(account.identifier).subscribeOn(imScheduler)
                            .subscribe({ list ->
                            list.forEach { chat ->
                                if (chat.participants.isNotEmpty()) {
                                    // The lookup is keyed by the chat's first participant only,
                                    // and if no chat matches, getXmppChat creates one and adds it
                                    // to xmppChats, so this step also loads stored chats into
                                    // memory.
                                    val chatForAccount = getXmppChat(ChatParticipant(chat.participants.first(), account.identifier)).blockingGet()
                                    if (chatForAccount != null && !chatForAccount.hasHandle()) {
                                        // Only chats without a handle get a new one; if the
                                        // account has no SDK account the handle stays null.
                                        chatForAccount.updateHandle(account.sdkXmppAccount?.let {
                                            XmppApiChat.get(it)?.newChat()
                                        })
                                    }
                                }
                            } }, {})
                    )
                } else if (state.getState() == ERegistrationState.Unregistering || state.getState() == ERegistrationState.RegistrationFailed
                        || !account.getBool(EAccountSetting.Enabled)) {
                    // Once the handler is removed, no further events for this account reach
                    // sourceOfEvents.
                    account.sdkXmppAccount?.let {
                        XmppApiChat.get(it).removeHandler(xmppChatHandler)
                    }

                    // On unregister or failure, the handles of this account's chats are cleared.
                    xmppChats.filter { it.participant.accountId == account.identifier }.forEach {
                        // Chats stay in the list with a null handle, so the next Registered state
                        // can give them a new one.
                        it.updateHandle(null)
                    }
                }
            }
        }
    }

    private val xmppChatHandler = XmppChatHandlerImpl()
    /**
     * Plain mutable list, written both on imScheduler and on whatever thread subscribes to
     * getXmppChat.
     */
    private val xmppChats = mutableListOf<XmppChat>()
    private val disposables = CompositeDisposable()

    init {
        // The observer is attached once per instance, here at construction.
        accounts.attachStateObserver(accountStateObserver)

        disposables.add(xmppChatHandler.sourceOfEvents
                .observeOn(imScheduler)
                .filter {
                    // Three event types pass the filter, but only NewMessage leads to any action
                    // below.
                    type -> when(type) {
                        is XmppChatHandlerEvent.NewChat -> true
                        is XmppChatHandlerEvent.ChatEnded -> true
                        is XmppChatHandlerEvent.NewMessage -> true
                        else -> false
                    }
                }.subscribe({
                    when(it){
                        is XmppChatHandlerEvent.NewMessage -> {
                            //if chat is not opened, we need to accept it, and listen to messages
                            val contactJid = it.from
                            // Senders are matched by jid alone, so a jid that already has a chat
                            // on any account gets no new chat.
                            if (xmppChats.firstOrNull { chat ->
                                        chat.participant.jid == contactJid
                                    } == null) {

                                val account = accounts.getAccounts().firstOrNull {
                                    // The owning account is the one whose SDK account is the same
                                    // object as the API account of the incoming SDK chat.
                                    account -> account.sdkXmppAccount == it.xmppChat.api.account
                                }
                                if (account == null) {
                                    Log.e(TAG, "Account is deleted???")
                                    return@subscribe
                                }

                                val participant = ChatParticipant(it.from, account.identifier)
                                // The SDK chat is accepted before it is wrapped, and the
                                // triggering event is passed on to the new XmppChat.
                                it.xmppChat.accept()
                                xmppChats.add(XmppChat(xmppChatHandler, chatRepo, participant, executor, it.xmppChat, it))
                            }
                        }

                        is XmppChatHandlerEvent.NewChat -> {
                        }

                        is XmppChatHandlerEvent.ChatEnded -> {
                        }

                        else -> {
                        }

                    }
                }, { e ->
                    Log.e(TAG, "Error on receiving event from handler ${e.localizedMessage}")
                })
        )
    }

    override fun destroy() {
        // clear disposes the current subscriptions but leaves the container usable, so later
        // additions are still subscribed.
        disposables.clear()
    }

    override fun getAllChats(): Single<ArrayList<XmppChat>> {
        return Single.fromCallable {
            // A copy is returned, so callers can iterate it while the live list keeps changing.
            ArrayList(xmppChats)
        }.subscribeOn(imScheduler)
    }

    /**
     * A chat matches when both the jid and its account's identifier are equal. If nothing matches,
     * a new chat is built and stored, so the Maybe always emits. There is no subscribeOn, so the
     * callable runs on the subscriber's thread.
     */
    override fun getXmppChat(participant: ChatParticipant) = Maybe.fromCallable {
        xmppChats.firstOrNull {
            participant.jid == it.participant.jid && participant.accountId == it.account?.identifier
        } ?: generateChatForParticipant(participant)?.apply({
            xmppChats.add(this)
        })
    }

    override fun getXmppChat(id: Long, type: ChatType) = Maybe.fromCallable<XmppChat> {
        // If no chat has this database id and type, the callable returns null and the Maybe
        // completes empty.
        xmppChats.firstOrNull { id == it.dbId && type == it.type }
    }

    /**
     * True only when all three settings are enabled.
     */
    override fun chatRoomsEnabled() = settings.getBool(ESetting.ImPresence) && settings.getBool(ESetting.FeaturePersistentChatRooms) && settings.getBool(ESetting.PersistentChatRoomsEnabled)

    /**
     * A chat is always returned; if the account or its SDK account is missing, its SDK chat is
     * null and only a later registration can fill it in.
     */
    private fun generateChatForParticipant(participant: ChatParticipant) : XmppChat {
        val xmppAccount = accounts.getAccount(participant.accountId)
        var sdkXmppChat : com.rendator.sdk.XmppChat? = null
        xmppAccount?.let {
            sdkXmppChat = xmppAccount.sdkXmppAccount?.let {
                        account -> XmppApiChat.get(account)?.newChat()
            }
        }
        return XmppChat(xmppChatHandler, chatRepo, participant, executor, sdkXmppChat)
    }
}
