/*
 * Binds one XMPP conversation with a single participant to its stored chat row and to the SDK chat
 * handle, persisting incoming and outgoing messages through ChatRepo. Construction loads or
 * creates the ChatData row, points the messages provider at its id, and subscribes to the
 * handler's shared event stream, keeping only events for the current handle and running them on
 * the executor. Outgoing messages are stored under a PENDING id built from the SDK's integer send
 * handle. A send-success event swaps in the server id and records it in outgoingMessages, which
 * later delivery events need. Most overridden properties are derived values or constants whose
 * setters ignore assignments.
 */
package com.lanvino.common.controller.im.v2

import android.content.Context
import android.graphics.Bitmap

import com.lanvino.common.controller.im.IImRemoteStorage
import com.lanvino.common.controller.im.roomdb.ChatRepo
import com.lanvino.common.controller.im.roomdb.entities.ChatData
import com.lanvino.common.controller.im.roomdb.entities.ChatRoomState
import com.lanvino.common.controller.im.roomdb.entities.ChatType
import com.lanvino.common.controller.im.roomdb.entities.Message
import com.lanvino.common.controller.im.roomdb.entities.MessageReadState
import com.lanvino.common.controller.im.util.getObfuscatedText
import com.lanvino.common.controller.im.v2.ChatEvent.ChatReadinessUpdated
import com.lanvino.common.controller.im.v2.XmppChatHandlerEvent.ChatEnded
import com.lanvino.common.controller.im.v2.XmppChatHandlerEvent.IsComposing
import com.lanvino.common.controller.im.v2.XmppChatHandlerEvent.MessageDelivered
import com.lanvino.common.controller.im.v2.XmppChatHandlerEvent.MessageDeliveryError
import com.lanvino.common.controller.im.v2.XmppChatHandlerEvent.MessageDisplayed
import com.lanvino.common.controller.im.v2.XmppChatHandlerEvent.NewChat
import com.lanvino.common.controller.im.v2.XmppChatHandlerEvent.NewMessage
import com.lanvino.common.controller.im.v2.XmppChatHandlerEvent.SendMessageFailure
import com.lanvino.common.controller.im.v2.XmppChatHandlerEvent.SendMessageSuccess
import com.lanvino.common.controller.presence.refactoring.EPresenceStatus
import com.lanvino.common.uireusable.datatypes.MessageListItemData
import com.rendator.sdk.Log

import io.reactivex.Flowable
import io.reactivex.Maybe
import io.reactivex.Observable
import io.reactivex.Single
import io.reactivex.schedulers.Schedulers
import io.reactivex.subjects.PublishSubject

import java.lang.ref.WeakReference
import java.util.concurrent.Executor

class XmppChat(
  private val xmppChatHandler: XmppChatHandlerImpl,
  val chatRepo: ChatRepo,
  val participant: ChatParticipant,
  private val executor: Executor,
  xmppChatHandle: com.rendator.sdk.XmppChat? = null,
  withMessage: NewMessage? = null
) : AbstractChat() {

  companion object {
    const val TAG = "XmppChat"
  }

  var sync: WeakReference<IImRemoteStorage>? = null
  private val imScheduler = Schedulers.from(executor)

  /**
   * Maps the SDK's integer send handle to the server message id, filled only on send success;
   * delivered and delivery-error events whose handle is absent here change nothing.
   */
  private val outgoingMessages = hashMapOf<Int, String>()
  private var isMucCapable: Boolean = false
  /**
   * Null until initChatData runs; while null, dbId reads -1 and both modification times read 0.
   */
  private var _chatData: ChatData? = null

  override val messagesProvider: ChatMessagesProvider

  /**
   * In this class it emits only ChatReadinessUpdated, once per updateHandle call; as a
   * PublishSubject it replays nothing to late subscribers.
   */
  private val _chatEvents = PublishSubject.create<ChatEvent>()
  val events: Observable<ChatEvent> = _chatEvents

  /**
   * Read by the event filter on every event, so replacing it through updateHandle changes which
   * SDK events this chat receives from then on.
   */
  private var chatHandle: com.rendator.sdk.XmppChat? = null

  init {
    // Created before initChatData because that method writes messagesProvider.dbId; at this point
    // dbId still reads -1.
    messagesProvider = ChatMessagesProvider(
      executor,
      Schedulers.from(executor),
      chatRepo,
      dbId,
      type
    )
    chatHandle = xmppChatHandle
    initChatData()
    // Events for other chats are filtered out and the rest are handled on the executor; upstream
    // errors go to IgnoreErrorConsumer instead of RxJava's global error handler.
    disposables.add(
      xmppChatHandler.sourceOfEvents.filter { xmppEvent ->
        xmppEvent.xmppChat == chatHandle
      }.observeOn(Schedulers.from(executor)).subscribe({
        // Catching here keeps one failing handler from throwing out of the onNext callback, which
        // would end the subscription and drop all later events for this chat.
        try {
        when (it) {
          is MessageDisplayed, is IsComposing, is ChatEnded, is NewChat -> {
          }
          is NewMessage -> handleNewMessage(it)
          is SendMessageSuccess -> handleSendMessageSuccess(it)
          is SendMessageFailure -> handleSendMessageFailure(it)
          is MessageDeliveryError -> handleMessageDeliveryError(it)
          is MessageDelivered -> handleMessageDelivered(it)
        }
        } catch (e: Exception) {
          Log.d(TAG, "Handling chat event failed: $e")
        }
      }, IgnoreErrorConsumer)
    )

    // Set after the subscription exists; the single participant is the whole set.
    participants = mutableSetOf(participant)

    // Runs after initChatData so the stored message gets a real chatId; it executes on the
    // constructing thread, not the executor.
    withMessage?.let { handleNewMessage(it) }
  }

  private fun handleMessageDelivered(it: MessageDelivered) {
    // Works only after a send-success event has recorded the handle, e.g. handle 42 mapped to its
    // server id; that id then finds the row, which gets status 4.
    outgoingMessages[it.handleId]?.let { extId ->
      chatRepo.getMessageByExternalId(extId)?.let { msg ->
        msg.status = 4
        chatRepo.updateMessages(listOf(msg))
        Log.d(TAG, "handleMessageDelivered: ${msg.getObfuscatedText()} extId: ${msg.externalId} is delivered: ${it.isDelivered}")
      }
    }
  }

  /**
   * Marks the message not delivered, a status apart from that of a delivered one.
   */
  private fun handleMessageDeliveryError(it: MessageDeliveryError) {
    outgoingMessages[it.handleId]?.let { extId ->
      chatRepo.getMessageByExternalId(extId)?.let { msg ->
        msg.status = 5
        chatRepo.updateMessages(listOf(msg))
        Log.d(TAG, "handleMessageDeliveryError: ${msg.getObfuscatedText()} extId: ${msg.externalId}")
      }
    }
  }

  private fun handleSendMessageFailure(it: SendMessageFailure) {
    // The lookup id is rebuilt from the handle, e.g. 42 gives PENDING-42, the same string
    // sendMessage stored; on failure the row keeps that temporary id.
    chatRepo.getMessageByExternalId(getTemporaryId(it.handleId))?.let { msg ->
      msg.status = 3
      chatRepo.updateMessages(listOf(msg))
      Log.d(TAG, "onSendMessageFailure: ${msg.getObfuscatedText()} extId: ${msg.externalId}")
    }
  }

  private fun handleSendMessageSuccess(it: SendMessageSuccess) {
    // The row's external id changes here, so the handle-to-id entry is what lets later delivered
    // or delivery-error events still locate this message.
    chatRepo.getMessageByExternalId(getTemporaryId(it.handleId))?.let { msg ->
      msg.status = 6
      msg.externalId = it.messageId
      outgoingMessages[it.handleId] = it.messageId
      chatRepo.updateMessages(listOf(msg))
      Log.d(TAG, "onSendMessageSuccess: ${msg.getObfuscatedText()} extId: ${msg.externalId}")
    }
  }

  private fun handleNewMessage(newMessageEvent: NewMessage) {
    // The time-based fallback feeds only the log line; the stored externalId is the event's id
    // exactly as received.
    val newMessageId = if (newMessageEvent.messageId.isNotEmpty()) {
      newMessageEvent.messageId
    } else {
      "Fake: " + System.currentTimeMillis()
    }

    // Incoming rows start with status 10 and unread, timestamped with the event's time rather than
    // the local clock.
    val newMessage = Message(
      chatId = dbId,
      status = 10,
      creationTime = newMessageEvent.time,
      modificationTime = newMessageEvent.time,
      text = newMessageEvent.messageContent,
      readState = MessageReadState.UNREAD_NOT_SWIPED,
      remoteAddress = jid.userAtDomain,
      externalId = newMessageEvent.messageId
    )
    Log.d(TAG, "Incoming message: ${newMessage.getObfuscatedText()} extId: $newMessageId")
    chatRepo.addMessage(newMessage)
  }

  private fun initChatData() {
    // Blocks the constructing thread until the repository answers; when several chats match, the
    // first is reused.
    _chatData = chatRepo.getChatByParticipant(participant).blockingGet().firstOrNull()
    if (_chatData == null) {
      _chatData = ChatData(
        type = ChatType.XMPP,
        participants = hashSetOf(participant.jid),
        accountId = participant.accountId,
        modificationTime = System.currentTimeMillis(),
        displayName = participant.name ?: ""
      )
      _chatData?.let { chat ->
        chat.id = chatRepo.addChat(chat).blockingGet()
        messagesProvider.dbId = chat.id
      }
    }
    // Applied in both branches, so an existing chat's id also reaches the provider.
    messagesProvider.dbId = dbId
  }

  /**
   * For example, handle 7 gives PENDING-7; sendMessage and both send-result handlers depend on
   * producing the identical string.
   */
  private fun getTemporaryId(messageId: Int): String =
    String.format("PENDING-%s", messageId)

  /**
   * Falls back to -1 when no chat row is loaded; id and getUniqueIdentifier inherit that value.
   */
  override val dbId: Long
    get() = _chatData?.id ?: -1

  override val messagesListStream: Flowable<List<MessageListItemData>>
    get() = messagesProvider.source

  override fun getLastMessageText(context: Context): String = messagesProvider.lastMessageText(context)

  /**
   * Assignments are discarded; the value always comes from the messages provider.
   */
  override var lastMessageDate: String
    get() = messagesProvider.lastMessageDate()
    set(value) {}

  override var avatar: Bitmap?
    get() = participant.avatar
    set(value) {}

  /**
   * Blocks the caller until the presence observable emits once; with no observable or no status,
   * the Unknown status icon is used.
   */
  override var statusResId: Int
    get() = (participant.presenceObservable?.
      blockingFirst()?.status
      ?: EPresenceStatus.Unknown).iconResourceId
    set(value) {}

  override var isContactMatched: Boolean
    get() {
      return false
    }
    set(value) {}

  override val modTime: Long
    get() = _chatData?.modificationTime ?: 0

  override fun sendMessage(msg: String) {
    // Runs on the executor; with no handle the text is dropped silently and nothing is stored.
    executor.execute {
      if (chatHandle == null) return@execute
      val messageId = chatHandle?.sendMessage(msg)!!

      // Set temporary message id, change it to real id when onSendMessageSuccess received.
      val outgoingMessage = Message(
        chatId = dbId,
        chatType = ChatType.XMPP,
        status = 1,
        creationTime = System.currentTimeMillis(),
        modificationTime = System.currentTimeMillis(),
        text = msg,
        externalId = getTemporaryId(messageId),
        remoteAddress = participant.jid.fullJid,
        readState = MessageReadState.READ
      )
      // Stored with status 1 and already READ; the send-result handlers later find it through its
      // PENDING id.
      chatRepo.addMessage(outgoingMessage)
    }
  }

  override fun fetchMessages() {
    // Order matters: the offset is refreshed first so loadMoreMessages works from the current
    // offset.
    messagesProvider.calculateOffset()
    messagesProvider.loadMoreMessages()
  }

  override fun markAllMessagesRead() = chatRepo.markReadChat(dbId, ChatType.XMPP)
  override fun markMessagesRead(messages: List<Message>) = chatRepo.markRead(messages)
  override fun getLastMessage(): Maybe<Message> = chatRepo.getLastMessageForChatRoom(dbId)

  override fun hasHandle(): Boolean {
    return chatHandle != null
  }

  /**
   * A null handle is accepted, after which sendMessage stores nothing; subscribers to events get
   * ChatReadinessUpdated to recheck hasHandle.
   */
  fun updateHandle(sdkHandle: com.rendator.sdk.XmppChat?) {
    chatHandle = sdkHandle
    _chatEvents.onNext(ChatReadinessUpdated())
  }

  override fun getChatKey(): Jid {
    return jid
  }

  override var backgroundColor: Int
    get() {
      return 0
    }
    set(value) {}

  override var hasBuddy: Boolean
    get() = TODO("not implemented")
    set(value) {}

  /**
   * Same value as dbId, so -1 before a chat row exists.
   */
  override val id: Long get() = dbId

  override var noOfUnreadMsgs: Int
    get() = messagesProvider.noOfUnreadMessages
    set(value) {}

  override var isMentioned: Boolean
    get() = false
    set(value) {}

  override var isMultiUserChat: Boolean
    get() = false
    set(value) {}

  override var isGcActive: Boolean
    get() = false
    set(value) {}

  override var isUserOwner: Boolean
    get() = false
    set(value) {}

  override var isPrivate: Boolean
    get() = false
    set(value) {}

  override fun isTyping(): Boolean = false

  /**
   * Taken from the participant; like the other overridden properties here, writes are ignored.
   */
  override var accountId: String
    get() = participant.accountId
    set(value) {}

  override var creationDate: String
    get() = ""
    set(value) {}

  override var firstName: String
    get() = participant.firstName ?: ""
    set(value) {}

  override var lastName: String
    get() = participant.lastName ?: ""
    set(value) {}

  override var joinDate: String
    get() = ""
    set(value) {}

  /**
   * Read from the loaded chat row, never updated by this class; 0 without one.
   */
  override var modificationTime: Long
    get() = _chatData?.modificationTime ?: 0
    set(value) {}

  override var mucName: String
    get() = ""
    set(value) {}

  override var roomDescription: String
    get() = ""
    set(value) {}

  override var state: ChatRoomState
    get() = ChatRoomState.OFFLINE
    set(value) {}

  override val type: ChatType get() = ChatType.XMPP

  /**
   * For example, dbId 12 gives 12|XMPP, and -1|XMPP before a chat row exists.
   */
  override fun getUniqueIdentifier(): String = id.toString() + "|" + type.name

  override fun setComposingMessage(isComposing: Boolean) {
  }

  fun sendImages(selectedImages: Array<String>): Single<Boolean> {
    TODO("not implemented")
  }

  /**
   * Reports only the last value given to setMucCapable; it starts false.
   */
  override fun isMucCapable(): Boolean = isMucCapable

  override fun setMucCapable(value: Boolean) {
    isMucCapable = value
  }

  override fun delete() {
    TODO("not implemented")
  }

  /**
   * Ignores both arguments; the display name stays as stored when the row was created.
   */
  override fun updateDisplayData(contactName: String?, avatar: Bitmap?) {}

}
