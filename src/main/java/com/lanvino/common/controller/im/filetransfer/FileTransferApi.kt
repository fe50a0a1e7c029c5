package com.lanvino.common.controller.im.filetransfer

import android.content.Context
import android.os.Environment
import com.lanvino.common.controller.accounts.core.Account
import com.lanvino.common.controller.accounts.core.filters.AccountsFilter
import com.lanvino.common.controller.im.BuddyKeyUtils
import com.lanvino.common.controller.im.chatroom.userAtDomain
import com.lanvino.common.controller.im.getAccount
import com.lanvino.common.controller.im.roomdb.entities.ChatType
import com.lanvino.common.controller.im.storiodb.entities.ImConversationData
import com.lanvino.common.controller.im.storiodb.entities.InstantMessageData
import com.lanvino.common.controller.im.storiodb.entities.MessageFlag
import com.lanvino.common.controller.im.storiodb.entities.MessagePrefix
import com.lanvino.common.controller.im.storiodb.entities.MessageStatus
import com.lanvino.common.controller.im.storiodb.entities.isIncomingFT
import com.lanvino.common.controller.im.storiodb.entities.moveToFailToReceive
import com.lanvino.common.controller.im.storiodb.entities.moveToFailToSend
import com.lanvino.common.controller.im.storiodb.entities.moveToLocalCancel
import com.lanvino.common.controller.im.storiodb.entities.moveToProgress
import com.lanvino.common.controller.im.storiodb.entities.moveToRemoteCancel
import com.lanvino.common.controller.im.storiodb.entities.moveToSentStatus
import com.lanvino.common.controller.settings.ESetting
import com.lanvino.common.controller.settings.branding.EAccountType
import com.lanvino.common.controller.settings.core.Settings
import com.lanvino.common.modules.BriaGraph
import com.lanvino.common.uireusable.datatypes.MessageListItemData
import com.lanvino.common.util.Log
import com.lanvino.common.util.im.ParticipantsSet
import com.rendator.sdk.XmppApiFileTransfer
import com.rendator.sdk.XmppFileTransfer
import com.rendator.sdk.handler.XmppFileTransferHandler
import com.rendator.sdk.pb.Xmppfiletransfer
import com.rendator.sdk.pb.Xmppfiletransfer.XmppFileTransferEvents
import io.reactivex.Observable
import io.reactivex.schedulers.Schedulers
import java.io.File
import java.util.Date
import java.util.HashMap
import java.util.UUID
import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.ScheduledExecutorService

/**
 * Sends files and images to XMPP conversations and receives the ones offered to the user. Each file
 * is one message of its conversation, whose status tells how far its transfer got; the SDK events
 * of a transfer are handled on the IM executor.
 */
class FileTransferApi(
    private val context: Context,
    private val settings: Settings,
    private val imExecutorService: ScheduledExecutorService
) : XmppFileTransferHandler {

    companion object {
        private const val TAG = "FileTransferApi"
    }

    /** Transfers not finished yet, by their SDK handle. */
    private val transfers = ConcurrentHashMap<Int, FileTransferInfo>()

    fun sendFilesAsSingleTransfer(selectedFiles: Array<String>, conversation: ImConversationData): Observable<Boolean> =
        send(selectedFiles, conversation, MessagePrefix.OUTGOING_FILE_TRANSFER)

    fun sendImagesAsSingleTransfer(selectedImages: Array<String>, conversation: ImConversationData): Observable<Boolean> =
        send(selectedImages, conversation, MessagePrefix.OUTGOING_IMAGE_TRANSFER)

    /**
     * Emits true once the transfer is offered, false when it cannot be: the feature is off, no
     * file is given, or the conversation has no connected XMPP account or peer.
     */
    private fun send(paths: Array<String>, conversation: ImConversationData, prefix: MessagePrefix): Observable<Boolean> =
        Observable.fromCallable {
            if (!settings.getBool(ESetting.FeatureFileTransfer) || paths.isEmpty()) return@fromCallable false
            val account = conversation.getAccount(BriaGraph.accounts) ?: return@fromCallable false
            val sdkAccount = account.sdkXmppAccount ?: return@fromCallable false
            val remote = ParticipantsSet(conversation.participants).firstOrNull()?.remoteAddress
            if (remote.isNullOrEmpty()) return@fromCallable false

            val now = Date().time
            val messages = paths.map { path ->
                val file = File(path)
                InstantMessageData.InstantMessageDataBuilder()
                    .setConversationId(conversation.id)
                    .setStatus(prefix.prefixId or MessageFlag.OUT_FT_PENDING.flagId)
                    .setTime(now)
                    .setModTime(now)
                    .setMessage(file.name)
                    .setExternalId(UUID.randomUUID().toString())
                    .setRemoteAddress(remote)
                    .setFilePath(path)
                    .setFileSize(file.length())
                    .createInstantMessageData()
                    .also { BriaGraph.imData.addMessage(it) }
            }
            start(account, XmppApiFileTransfer.get(sdkAccount), conversation.id, remote, messages, 0)
            true
        }.subscribeOn(Schedulers.from(imExecutorService))

    private fun start(account: Account, api: XmppApiFileTransfer, chatId: Long, remote: String,
                      messages: List<InstantMessageData>, retries: Int) {
        val transfer = api.createFileTransfer(remote)
        val items = HashMap<Int, MessageInfo>()
        messages.forEach { im ->
            items[transfer.addFileTransferItem(im.filePath)] = MessageInfo.fromMessage(im).also { it.filePath = im.filePath }
        }
        transfers[transfer.handle()] = FileTransferInfo(chatId, account.identifier, transfer, items, FileTransferInfo.SENDING, retries, remote)
        transfer.start()
    }

    /** Accepts the offered transfer the message belongs to; its files go to the app's download folder. */
    fun acceptMessage(message: MessageListItemData) {
        imExecutorService.execute {
            val info = findInfo(message) ?: return@execute
            info.state = FileTransferInfo.RECEIVING
            updateMessages(info) { it.moveToProgress() }
            val folder = context.getExternalFilesDir(Environment.DIRECTORY_DOWNLOADS) ?: context.filesDir
            info.fileTransfer.accept(folder.absolutePath)
        }
    }

    fun rejectMessage(message: MessageListItemData) {
        imExecutorService.execute {
            val info = findInfo(message) ?: return@execute
            info.state = FileTransferInfo.REJECTED
            info.fileTransfer.reject()
        }
    }

    /** Sends the file of a failed outgoing message again, as a transfer of its own. */
    fun retryTransfer(message: MessageListItemData) {
        imExecutorService.execute {
            val im = BriaGraph.imData.getMessageByExternalId(message.externalId) ?: return@execute
            val conversation = BriaGraph.imData.getConversationById(message.conversationId) ?: return@execute
            val account = conversation.getAccount(BriaGraph.accounts) ?: return@execute
            val sdkAccount = account.sdkXmppAccount ?: return@execute
            im.status = (im.status and 0xFF00) or MessageFlag.OUT_FT_PENDING.flagId
            im.fileTransferState = 0
            BriaGraph.imData.updateMessage(im)
            start(account, XmppApiFileTransfer.get(sdkAccount), message.conversationId, im.remoteAddress, listOf(im), 1)
        }
    }

    fun incomingFileIsImage(message: MessageListItemData) = setIncomingPrefix(message, MessagePrefix.INCOMING_IMAGE_TRANSFER)

    fun incomingFileIsNotImage(message: MessageListItemData) = setIncomingPrefix(message, MessagePrefix.INCOMING_FILE_TRANSFER)

    private fun setIncomingPrefix(message: MessageListItemData, prefix: MessagePrefix) {
        imExecutorService.execute {
            val im = BriaGraph.imData.getMessageByExternalId(message.externalId) ?: return@execute
            if (im.isIncomingFT() && (im.status and 0xFF00) != prefix.prefixId) {
                im.status = prefix.prefixId or (im.status and 0xFF)
                BriaGraph.imData.updateMessage(im)
            }
        }
    }

    /**
     * The account went offline: its transfers cannot finish, so their unfinished files are marked
     * failed and the transfers forgotten.
     */
    fun clearCacheForAccount(account: Account) {
        imExecutorService.execute {
            transfers.entries.filter { it.value.accountId == account.identifier }.forEach { entry ->
                transfers.remove(entry.key)
                updateMessages(entry.value) { im ->
                    if (im.isIncomingFT()) im.moveToFailToReceive() else im.moveToFailToSend()
                }
            }
        }
    }

    override fun onNewFileTransfer(transfer: XmppFileTransfer, event: XmppFileTransferEvents.NewFileTransferEvent) {
        imExecutorService.execute {
            val account = BriaGraph.accounts.getAccount(AccountsFilter.FROM_SDK_XMPP_ACCOUNT(transfer.api.account))
            if (account == null || !settings.getBool(ESetting.FeatureFileTransfer)) {
                transfer.reject()
                return@execute
            }
            val conversation = getConversation(account, event.remoteAddress)
            val now = Date().time
            val items = HashMap<Int, MessageInfo>()
            event.items.forEach { item ->
                val im = InstantMessageData.InstantMessageDataBuilder()
                    .setConversationId(conversation.id)
                    .setStatus(MessagePrefix.INCOMING_FILE_TRANSFER.prefixId or MessageFlag.INCOMING_FT_WAITING_FOR_USER_PROMPT.flagId)
                    .setTime(now)
                    .setModTime(now)
                    .setMessage(item.fileName)
                    .setExternalId(UUID.randomUUID().toString())
                    .setRemoteAddress(event.remoteAddress)
                    .setFileSize(item.fileSize)
                    .createInstantMessageData()
                BriaGraph.imData.addMessage(im)
                items[item.handle] = MessageInfo.fromMessage(im)
            }
            transfers[transfer.handle()] = FileTransferInfo(conversation.id, account.identifier, transfer, items,
                FileTransferInfo.PENDING, 0, event.remoteAddress)
        }
    }

    override fun onFileTransferItemProgress(transfer: XmppFileTransfer, event: XmppFileTransferEvents.FileTransferItemProgressEvent) {
        imExecutorService.execute {
            val info = transfers[transfer.handle()] ?: return@execute
            val messageInfo = info.messages[event.item] ?: return@execute
            updateMessage(messageInfo) { im ->
                im.moveToProgress()
                im.fileTransferState = event.percent
            }
        }
    }

    override fun onFileTransferItemEnded(transfer: XmppFileTransfer, event: XmppFileTransferEvents.FileTransferItemEndedEvent) {
        imExecutorService.execute {
            val info = transfers[transfer.handle()] ?: return@execute
            val messageInfo = info.messages[event.item] ?: return@execute
            updateMessage(messageInfo) { im ->
                val incoming = im.isIncomingFT()
                when (event.endReason) {
                    Xmppfiletransfer.EndReason_Completed -> if (incoming) {
                        im.setIncomingFlag(MessageFlag.INCOMING_FT_RECEIVED)
                        im.fileTransferState = 100
                        im.filePath = event.localPath
                    } else {
                        im.moveToSentStatus()
                    }
                    Xmppfiletransfer.EndReason_LocalCancel ->
                        if (incoming) im.setIncomingFlag(MessageFlag.INCOMING_FT_LOCAL_CANCEL) else im.moveToLocalCancel()
                    Xmppfiletransfer.EndReason_RemoteCancel ->
                        if (incoming) im.setIncomingFlag(MessageFlag.INCOMING_FT_REMOTE_CANCEL) else im.moveToRemoteCancel()
                    // An offer the peer declined shows on the sending side as cancelled by the peer.
                    Xmppfiletransfer.EndReason_Rejected ->
                        if (incoming) im.setIncomingFlag(MessageFlag.INCOMING_FT_REJECTED) else im.moveToRemoteCancel()
                    else -> if (incoming) im.moveToFailToReceive() else im.moveToFailToSend()
                }
            }
        }
    }

    override fun onFileTransferEnded(transfer: XmppFileTransfer, event: XmppFileTransferEvents.FileTransferEndedEvent) {
        imExecutorService.execute {
            val info = transfers.remove(transfer.handle()) ?: return@execute
            Log.d(TAG, "transfer ${transfer.handle()} ended: ${event.endReason}, all finished: ${info.allItemsFinished()}")
        }
    }

    private fun findInfo(message: MessageListItemData): FileTransferInfo? =
        transfers.values.firstOrNull { info -> info.messages.values.any { it.externalId == message.externalId } }

    /** The XMPP conversation with the remote address, added when there is none yet. */
    private fun getConversation(account: Account, remoteAddress: String): ImConversationData {
        val key = BuddyKeyUtils.getNewBuddyKey(EAccountType.Xmpp, account.userAtDomain, remoteAddress)
        val type = ChatType.XMPP.typeId
        BriaGraph.imData.getConversationByRemoteKeyAndType(key, type)?.let { return it }
        // Listening starts before the add, as the store reports the added conversation, with its
        // id, from another thread.
        val added = BriaGraph.imData.observableOnConversationAdded.filter { it.type == type && it.remoteKey == key }
            .firstOrError().cache()
        added.subscribe({}, {})
        BriaGraph.imData.addConversation(ImConversationData.ImConversationDataBuilder()
            .setAccountId(account.userAtDomain)
            .setDisplayName(BriaGraph.buddies.getBuddyByNewKey(key)?.displayName ?: remoteAddress)
            .setModTime(Date().time)
            .setType(type)
            .setParticipants(key)
            .setRemoteKey(key)
            .createImConversationData())
        return added.blockingGet()
    }

    private fun updateMessages(info: FileTransferInfo, change: (InstantMessageData) -> Unit) {
        info.messages.values.forEach { updateMessage(it, change) }
    }

    /** Changes the stored message and keeps the transfer's copy of its state in step. */
    private fun updateMessage(messageInfo: MessageInfo, change: (InstantMessageData) -> Unit) {
        val im = BriaGraph.imData.getMessageByExternalId(messageInfo.externalId) ?: return
        change(im)
        im.modTime = Date().time
        BriaGraph.imData.updateMessage(im)
        messageInfo.status = MessageStatus.fromStatusId(im.status)
        messageInfo.progress = im.fileTransferState
        messageInfo.filePath = im.filePath
    }

    /** Keeps the message's transfer kind and read mark, and sets its incoming state. */
    private fun InstantMessageData.setIncomingFlag(flag: MessageFlag) {
        status = (status and 0xFF00) or flag.flagId or (status and 1)
    }
}
