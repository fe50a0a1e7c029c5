/*
 * Forwards local instant-message and conversation changes to a remote store. At construction, if
 * RemoteSyncUtil.checkFeature() passes, it subscribes on the io scheduler to seven change streams
 * on imData and six on imData.chatRepo. Each handler filters the changed items by their sync flags
 * and calls syncNewMessage, updateMessage, updateImConversation, fetchChats or fetchConversations
 * on remoteStorageMessages. Message handlers first look up the owning conversation and drop the
 * message when none is found, and deletions are sent as updates with a deleted flag set on the
 * item itself. All subscriptions share one CompositeDisposable, and destroy() disposes it, after
 * which nothing more is forwarded.
 */
package com.lanvino.common.controller.im

import com.lanvino.common.controller.im.storiodb.entities.ImConversationData
import com.lanvino.common.controller.im.storiodb.entities.InstantMessageData
import com.lanvino.common.controller.remotesync.RemoteSyncUtil
import com.lanvino.common.util.Log

import io.reactivex.disposables.CompositeDisposable
import io.reactivex.schedulers.Schedulers

class RemoteStorageImDataObserver(val imData: IImData, private val remoteStorageMessages: IImRemoteStorage) {
    val TAG = "RemoteStorageImDataObserver"
    /**
     * Holds every subscription made in createRemoteSourceObservers; once destroy() has disposed
     * it, any later add would be disposed at once.
     */
    private val disposables = CompositeDisposable()
    private var conversationsTempList : ArrayList<ImConversationData> = arrayListOf()

    /**
     * Subscriptions start as soon as the object is built, so imData and its chatRepo must be ready
     * before construction.
     */
    init {
        createRemoteSourceObservers()
    }

    /**
     * The instance cannot be restarted after this, because createRemoteSourceObservers runs only
     * from init.
     */
    fun destroy() {
        disposables.dispose()
    }

    private fun createRemoteSourceObservers() {
        // When the feature check fails, nothing is subscribed and the object stays inert;
        // destroy() is still harmless.
        if (!RemoteSyncUtil.checkFeature())
            return

        disposables.clear()

        // subscribeOn(Schedulers.io()) moves each subscription off the constructing thread; an
        // error is only logged, and it ends that one stream while the others keep running.
        disposables.add(
            imData.observableOnListMessagesAdded.subscribeOn(Schedulers.io()).subscribe({ it -> remoteSyncMessage(it) }) { e -> Log.e(TAG, "Throwable " + e.message) })
        disposables.add(
            imData.observableOnListMessagesRemoved.subscribeOn(Schedulers.io()).subscribe({ it -> remoteRemoveMessage(it) }) { e -> Log.e(TAG, "Throwable " + e.message) })

        disposables.add(
            imData.observableOnListMessageUpdated.subscribeOn(Schedulers.io()).subscribe({ it -> remoteUpdateMessage(it) }) { e -> Log.e(TAG, "Throwable " + e.message) })

        disposables.add(
            imData.observableOnMessagesRead.subscribeOn(Schedulers.io()).subscribe({ it -> remoteMarkMessagesRead(it) }) { e -> Log.e(TAG, "Throwable " + e.message) })

        disposables.add(
            imData.observableOnConversationAdded.subscribeOn(Schedulers.io()).subscribe({ it -> remoteAddConversation(it)}) { e -> Log.e(TAG, "Throwable " + e.message) })

        disposables.add(
            imData.observableOnConversationUpdated.subscribeOn(Schedulers.io()).subscribe({ it -> remoteUpdateConversation(it) }) { e -> Log.e(TAG, "Throwable " + e.message) })

        disposables.add(
            imData.observableOnConversationRemove.subscribeOn(Schedulers.io()).subscribe({ it -> remoteDeleteConversation(it) }) { e -> Log.e(TAG, "Throwable " + e.message) })

        disposables.add(
            imData.chatRepo.onMessagesAddedObservable.subscribeOn(Schedulers.io()).subscribe({ remoteSyncMessages ->
                for (message in remoteSyncMessages.filter { it.syncMe && it.isSyncable }) {
                    // blockingGet waits on the current thread for the chat lookup, and a null
                    // result skips the message.
                    val conversation = imData.chatRepo.getChatById(message.chatId).blockingGet()
                    conversation?.let { remoteStorageMessages.syncNewMessage(it, message)}
                }
            }) { e -> Log.e(TAG, "Throwable " + e.message) })

        disposables.add(
            imData.chatRepo.onMessagesRemovedObservable.subscribeOn(Schedulers.io()).subscribe({ remoteSyncMessages ->
                for (message in remoteSyncMessages.filter { it.syncMe && it.isSyncable }) {
                    // The flag is set on the emitted object itself, so a removal reaches the
                    // remote side as an updated message, not as a delete call.
                    message.deleted = true
                    val conversation = imData.chatRepo.getChatById(message.chatId).blockingGet()
                    conversation?.let { remoteStorageMessages.updateMessage(it, message)}
                }
            }) { e -> Log.e(TAG, "Throwable " + e.message) })

        disposables.add(
            imData.chatRepo.onMessagesUpdatedObservable.subscribeOn(Schedulers.io()).subscribe({ remoteSyncMessages ->
                for (message in remoteSyncMessages.filter { it.syncMe && it.isSyncable }) {
                    val conversation = imData.chatRepo.getChatById(message.chatId).blockingGet()
                    if (conversation != null){
                        // Messages not yet synced are pushed as new and already-synced ones are
                        // updated, the same branch as remoteUpdateMessage.
                        if (message.isAlreadySynced) {
                            remoteStorageMessages.updateMessage(conversation, message)
                        } else {
                            remoteStorageMessages.syncNewMessage(conversation, message)
                        }
                    }
                }
            }) { e -> Log.e(TAG, "Throwable " + e.message) })

        disposables.add(
            imData.chatRepo.onChatAddedObservable.subscribeOn(Schedulers.io()).subscribe({ conversations ->
                for (conversation in conversations.filter { it.syncMe }){
                    // Each chat is wrapped in its own one-element list, so fetchChats runs once
                    // per chat and not once per batch.
                    remoteStorageMessages.fetchChats(arrayListOf(conversation))
                }
            }) { e -> Log.e(TAG, "Throwable " + e.message) })

        disposables.add(
            imData.chatRepo.onChatDeleteObservable.subscribeOn(Schedulers.io()).subscribe({ conversations ->
                for (conversation in conversations.filter { it.syncMe }){
                    // As with messages, a deleted chat is sent as an update with its deleted flag
                    // set.
                    conversation.deleted = true
                    remoteStorageMessages.updateImConversation(conversation)
                }
            }) { e -> Log.e(TAG, "Throwable " + e.message) })

        disposables.add(
            imData.chatRepo.onChatUpdatedObservable.subscribeOn(Schedulers.io()).subscribe({ conversations ->
                for (conversation in conversations.filter { it.syncMe }){
                    remoteStorageMessages.updateImConversation(conversation)
                }
            }) { e -> Log.e(TAG, "Throwable " + e.message) })
    }

    /**
     * Only messages passing both syncMe() and isSyncable() are pushed as new, and a message whose
     * conversation is not found is dropped.
     */
    private fun remoteSyncMessage(listIm: List<InstantMessageData>) {
        for (message in listIm.filter { it.syncMe() && it.isSyncable() }) {
            val conversation = imData.getConversationById(message.conversationId)
            conversation?.let { remoteStorageMessages.syncNewMessage(it, message)}
        }
    }

    private fun remoteRemoveMessage(listIm: List<InstantMessageData>) {
        for (message in listIm) {
            // Unlike the add path, removal checks only syncMe() and not isSyncable().
            if (message.syncMe()) {
                message.deleted = true
                val conversation = imData.getConversationById(message.conversationId)
                conversation?.let { remoteStorageMessages.updateMessage(it, message)}
            }
        }
    }

    /**
     * Calls when all messages in conversation are read.
     * @param listIm list of read messages in conversation
     */
    private fun remoteMarkMessagesRead(listIm: List<InstantMessageData>) {
        // Read state is sent only for messages already synced and with a conversationId above
        // zero; for example, a message with conversationId 0 is skipped.
        for (message in listIm.asSequence().filter { it.syncMe() && it.conversationId > 0 && it.isAlreadySynced }) {
            val conversation = imData.getConversationById(message.conversationId)
            conversation?.let { remoteStorageMessages.updateMessage(it, message)}
        }
    }

    private fun remoteUpdateConversation(conversation: ImConversationData) {
        if (conversation.syncMe()) {
            remoteStorageMessages.updateImConversation(conversation)
        }
    }

    private fun remoteAddConversation(conversation: ImConversationData) {
        if (conversation.syncMe()) {
            // The single conversation is wrapped in a list to match the fetchConversations
            // signature.
            remoteStorageMessages.fetchConversations(arrayListOf(conversation))
        }
    }

    private fun remoteDeleteConversation(conversation: ImConversationData) {
        if (conversation.syncMe()) {
            // The deleted flag is set on the passed object before it is sent as an update.
            conversation.isDeleted = true
            remoteStorageMessages.updateImConversation(conversation)
        }
    }

    private fun remoteUpdateMessage(listIm: List<InstantMessageData>) {
        for (message in listIm.asSequence().filter { it.syncMe() }) {
            // Same new-or-update choice as the chatRepo update stream, but without the
            // isSyncable() filter.
            if (!message.isAlreadySynced) {
                val conversation = imData.getConversationById(message.conversationId)
                conversation?.let { remoteStorageMessages.syncNewMessage(it, message)}
            } else {
                val conversation = imData.getConversationById(message.conversationId)
                conversation?.let { remoteStorageMessages.updateMessage(it, message)}
            }
        }
    }
}
