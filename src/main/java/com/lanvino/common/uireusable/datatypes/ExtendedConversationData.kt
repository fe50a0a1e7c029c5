/*
 * Wraps one conversation that may be backed by a ChatRoom, an ImConversationData or a ChatData,
 * and answers questions about it such as type, id, account, title and participants by checking
 * those three sources in a fixed priority per getter. parseFromBundle first clears all state, then
 * fills the sources from ChatInitializer and, when a room was parsed, subscribes to repository
 * room updates, re-emitting this object on dataChangedObservable for each matching update.
 * Participants, participant key and buddy are computed lazily and cached until clean runs. Until a
 * parse has filled a source, most getters return empty strings, -1, null or ChatType.INVALID.
 */
package com.lanvino.common.uireusable.datatypes

import android.content.Context
import android.os.Bundle

import com.lanvino.common.controller.accounts.core.Account
import com.lanvino.common.controller.accounts.core.IAccounts
import com.lanvino.common.controller.accounts.core.filters.AccountsFilter
import com.lanvino.common.controller.contacts.buddy.Buddy
import com.lanvino.common.controller.im.BuddyKeyUtils
import com.lanvino.common.controller.im.ChatApi
import com.lanvino.common.controller.im.IImData
import com.lanvino.common.controller.im.ImpsUtils
import com.lanvino.common.controller.im.chatroom.userAtDomain
import com.lanvino.common.controller.im.roomdb.ChatId
import com.lanvino.common.controller.im.roomdb.entities.ChatData
import com.lanvino.common.controller.im.roomdb.entities.ChatRoom
import com.lanvino.common.controller.im.roomdb.entities.ChatRoomState
import com.lanvino.common.controller.im.roomdb.entities.ChatType
import com.lanvino.common.controller.im.roomdb.entities.isGroupChat
import com.lanvino.common.controller.im.roomdb.entities.isIm
import com.lanvino.common.controller.im.roomdb.entities.isOnetoOneIm
import com.lanvino.common.controller.im.roomdb.entities.isSMS
import com.lanvino.common.controller.im.roomdb.entities.isXmpp
import com.lanvino.common.controller.im.storiodb.entities.ImConversationData
import com.lanvino.common.controller.im.v2.ChatModule
import com.lanvino.common.controller.settings.branding.EAccountType
import com.lanvino.common.modules.BriaGraph
import com.lanvino.common.util.Log
import com.lanvino.common.util.im.Participant
import com.lanvino.common.util.im.ParticipantsSet

import io.reactivex.Observable
import io.reactivex.disposables.CompositeDisposable
import io.reactivex.subjects.PublishSubject

/**
 * chatApi and accounts are only handed to the ChatInitializer; the other lookups go through
 * BriaGraph instead.
 */
class ExtendedConversationData(val context: Context,
                               val imData: IImData,
                               chatApi: ChatApi,
                               accounts: IAccounts) {
    private val TAG = "ExtendedConversationData"

    /**
     * Read by getConversationTitle only when there is no chatRoom and the value is not blank.
     */
    internal var mConversationTitle = ""

    /**
     * Holds the room-update subscription; clean clears it rather than disposing it, so the
     * container can take new subscriptions after a later parse.
     */
    var disposables = CompositeDisposable()

    private val chatInitializer: ChatInitializer

    private var conversationUpdatedSubject: PublishSubject<ExtendedConversationData> = PublishSubject.create()
    /**
     * Emits only after a matching room update arrives, never for the initial parse result.
     */
    var dataChangedObservable: Observable<ExtendedConversationData> = conversationUpdatedSubject


    internal var chatRoom: ChatRoom? = null
    var imConversationData: ImConversationData? = null
        internal set
    var chatData: ChatData? = null


    var roomId: String? = null

    /**
     * An empty set doubles as "not computed yet", so a conversation with no participants is
     * recomputed on every call.
     */
    var cachedParticipantSet = ParticipantsSet()
    var cachedBuddy: Buddy? = null
    var cachedParticipantKey: String? = null


    init {
        chatInitializer = ChatInitializer(imData, chatApi, accounts)

    }


    /**
     * An invalid bundle emits true at once and leaves any existing state untouched; otherwise the
     * emitted value is the parse result's parsed flag.
     */
    fun parseFromBundle(bundle: Bundle): Observable<Boolean> {
        if (!chatInitializer.isValid(bundle)) {
            return Observable.just(true)
        }

        // Clearing first drops the previous room's subscription and caches, so values from an
        // earlier conversation cannot leak into this one.
        clean()
        return chatInitializer.parse(bundle).map {
            chatData = it.chatData
            imConversationData = it.imConversationData
            chatRoom = it.chatRoom

            chatRoom?.let { chatRoom ->

                disposables.add(imData.chatRepo
                        .onRoomUpdatedObservable
                        .subscribe({
                            // Each update event is a collection; only rooms whose chatKey equals
                            // the key of the room captured at parse time replace chatRoom and
                            // trigger an emission.
                            it.filter {
                                it.chatKey == chatRoom.chatKey
                            }.onEach {
                                Log.d(TAG, "updated  $it")
                                this.chatRoom = it
                                conversationUpdatedSubject.onNext(this)
                            }

                        }, {

                        }))
            }

            it.parsed
        }

    }


    /**
     * Example: no chatRoom and imConversationData of type GROUPCHAT_XMPP gives its remoteKey; a
     * one-to-one conversation gives "".
     */
    fun getChatRoomKey(): String {
        return chatRoom?.let {
            chatRoom!!.chatKey.userAtDomain

        } ?: imConversationData?.let {
            if (it.type == ChatType.GROUPCHAT_XMPP.typeId ||
                    it.type == ChatType.GROUPCHAT_COLLAB.typeId) {
                it.remoteKey
            } else {
                ""
            }
        } ?: ""
    }


    /**
     * With a chatRoom the result is always "", even if imConversationData or chatData are also
     * set.
     */
    fun getRemoteAddress(): String {
        return chatRoom?.let {
            //todo: change that part. it should be probably xmpp part of jid and some nick
            ""
        } ?: imConversationData?.let {
            BuddyKeyUtils.getImAdressFromNewBuddyKey(
                    it.remoteKey)
        } ?: chatData?.let {
            it.remoteAddress
        } ?: ""
    }


    /**
     * Returns false whenever a chatRoom is set, whatever the other two sources say.
     */
    fun isGroupChat(): Boolean {
        return chatRoom == null && ((imConversationData?.isGroupChat
                ?: false) || (chatData?.type?.let { it.isGroupChat() } ?: false))
    }

    /**
     * Priority here is imConversationData, chatData, chatRoom, the reverse of getType; -1 means no
     * source is set.
     */
    fun getId(): Long {
        return imConversationData?.id
                ?: chatData?.id
                ?: chatRoom?.id
                ?: -1
    }

    fun isImType(): Boolean {
        return getType().isIm()
    }

    fun isSmsType(): Boolean {
        return getType().isSMS()
    }

    fun isCreated(): Boolean {
        return imConversationData != null || chatData != null || chatRoom != null
    }

    /**
     * Priority is chatRoom, imConversationData, chatData; INVALID when none is set.
     */
    fun getType(): ChatType {
        return chatRoom?.let {
            ChatModule.typeFromInt(it.type.toInt())

        } ?: imConversationData?.let {
            ChatModule.typeFromInt(it.type)

        } ?: chatData?.let {
            it.type
        } ?: ChatType.INVALID
    }

    /**
     * Example: type SMS with id 5 gives ChatId(5, SMS); an id of -1 or an INVALID type gives the
     * invalid ChatId.
     */
    fun getChatId(): ChatId {
        val type = getType()
        return if (type != ChatType.INVALID && getId() != -1L) {
            ChatId(getId(), type)
        } else {
            ChatId.getInvalidChatID()
        }
    }

    fun getParticipantsSet(): ParticipantsSet {
        if (cachedParticipantSet.isEmpty()) {

            imConversationData?.let {
                cachedParticipantSet = ParticipantsSet(it.participants)
            } ?: chatData?.let {
                val set = ParticipantsSet()
                // Participants from chatData are built only when the conversation's account is
                // found; its user@domain is passed to each Participant.
                val ownDomain: String? = getAccount()?.let {
                    it.userAtDomain
                } ?: null

                chatData?.let {
                    ownDomain?.let { ownDomain ->
                        chatData!!.participants?.let { jidSet ->
                            jidSet.forEach { jid ->
                                val key = jid.userAtDomain
                                val participant = Participant(key, it.type.getParticipantType(), ownDomain)
                                set.add(participant)
                            }
                        }
                    }
                }

                // An empty result is not cached, so a later call tries again, for example once the
                // account exists.
                if (!set.isEmpty()) {
                    cachedParticipantSet = set
                }

            }
        }

        return cachedParticipantSet
    }


    /**
     * Only imConversationData supplies the key, and only for one-to-one IM or SMS types; otherwise
     * the result is null, which is not cached and is recomputed next call.
     */
    fun getParticipantKey(): String? {
        cachedParticipantKey?.let {
            return it
        }

        if (getType().isOnetoOneIm() || getType() == ChatType.SMS) {
            imConversationData?.let {
                cachedParticipantKey = it.participants
            }
        }
        return cachedParticipantKey

    }


    /**
     * A failed lookup is not cached either, so each call repeats the buddy search until a buddy is
     * found.
     */
    fun getBuddyIfAvailabe(): Buddy? {

        cachedBuddy?.let {
            return it
        }

        getParticipantKey()?.let {
            cachedBuddy = BriaGraph.buddies.getBuddyByNewKey(it)
        }

        return cachedBuddy
    }

    /**
     * chatRoom accounts are looked up as XMPP by user@domain, imConversationData accounts use the
     * type derived from the conversation type, and chatData looks up its accountId directly.
     */
    fun getAccount(): Account? {
        if (isCreated()) {
            val chatRoom = chatRoom
            val imConversationData = imConversationData
            val chatData = chatData

            return if (chatRoom != null) {
                BriaGraph.accounts.getAccount(
                        AccountsFilter.USER_AT_DOMAIN(
                                chatRoom.accountId, EAccountType.Xmpp))

            } else if (imConversationData != null) {
                BriaGraph.accounts.getAccount(
                        AccountsFilter.USER_AT_DOMAIN(
                                imConversationData.accountId,
                                ImpsUtils.getAccountTypeFromConversationType(
                                        imConversationData.type)))

            } else if (chatData != null) {
                BriaGraph.accounts.getAccount(chatData.accountId)

            } else {
                null
            }

        }
        return null

    }

    /**
     * For chatData the id comes from the resolved account's user@domain, so it is "" when no
     * account matches.
     */
    fun getAccountId(): String {
        if (isCreated()) {
            return chatRoom?.let {
                it.accountId
            } ?: imConversationData?.let {
                it.accountId
            } ?: chatData?.let {
                getAccount()?.let {
                    it.userAtDomain
                }
            } ?: ""
        }

        return ""
    }

    /**
     * Precondition: imConversationData and its id must be non-null, as the !! operators throw
     * otherwise.
     */
    fun isActive(): Boolean {
        return BriaGraph.chatApi.isActive(imConversationData!!.id!!)
    }

    fun isSipType(): Boolean = getType() == ChatType.SIP
    fun isXMPPType(): Boolean = getType().isXmpp()

    /**
     * Priority: room name, then a non-blank text set through setConversationText, then
     * imConversationData participants, then the participant name for chatData.
     */
    fun getConversationTitle(): String {
        // TODO FIXME CHECK if its correct for SMS, IM Peer, ChatData,  ChatRoom with topics, null?

        return chatRoom?.let {
            it.name

        } ?: if (!mConversationTitle.isBlank()) {
            mConversationTitle

        } else {
            imConversationData?.let {
                ParticipantsSet(it.participants).getParticipantsString()

            } ?: chatData?.let {
                getParticipantKey()?.let {
                    Participant(it).name
                } ?: ""

            } ?: ""
        }

    }


    fun getChatRoom(): ChatRoom? {
        return chatRoom
    }

    fun isChatRoom(): Boolean {
        return getType() == ChatType.CHAT_ROOM
    }

    fun isCollab(): Boolean {
        return getType() == ChatType.GROUPCHAT_COLLAB
    }

    /**
     * True only if the chat API reports the participant active and the participant is not offline;
     * without imConversationData it is false.
     */
    fun isParticipantActive(participant: Participant): Boolean {
        val active = imConversationData?.let {
            BriaGraph.chatApi.isParticipantActive(it, participant)
        } ?: false

        return active && !participant.isOffline
    }


    fun setConversationText(conversationTitle: String) {
        mConversationTitle = conversationTitle
    }


    /**
     * Requires a CHAT_ROOM type plus a present room that is not public.
     */
    fun isPrivateChatRoom(): Boolean {
        return isChatRoom() && (chatRoom?.creationTime  ?: 0L > 0L) && (chatRoom != null && !chatRoom!!.publicRoom)
    }

    /**
     * True only for a CHAT_ROOM type whose current room state is LEFT; room updates can change
     * this after parsing.
     */
    fun isLeft(): Boolean {
        return isChatRoom() && ((chatRoom != null && chatRoom!!.state == ChatRoomState.LEFT))
    }


    /**
     * Returns the object to the state where isCreated is false, so every getter falls back to its
     * empty or invalid default.
     */
    fun clean() {
        mConversationTitle = ""

        chatRoom = null
        chatData = null
        imConversationData = null

        cachedParticipantKey = null
        cachedBuddy = null
        cachedParticipantSet = ParticipantsSet()

        disposables.clear()
    }


}
