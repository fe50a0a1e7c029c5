package com.lanvino.common.controller.im

import android.content.Context
import android.database.DatabaseErrorHandler
import android.database.sqlite.SQLiteDatabase
import android.text.TextUtils
import com.lanvino.common.controller.accounts.core.IAccounts
import com.lanvino.common.controller.accounts.core.filters.AccountsFilter
import com.lanvino.common.controller.im.migrate.ImDbStorioMigrationHelper
import com.lanvino.common.controller.im.roomdb.ChatRepo
import com.lanvino.common.controller.im.roomdb.ChatRepoImpl
import com.lanvino.common.controller.im.roomdb.entities.ChatType
import com.lanvino.common.controller.im.storiodb.entities.ImConversationData
import com.lanvino.common.controller.im.storiodb.entities.InstantMessageData
import com.lanvino.common.controller.migrate.MigrateCtrl
import com.lanvino.common.controller.remotesync.RemoteSyncUtil
import com.lanvino.common.controller.settings.EAccountSetting
import com.lanvino.common.controller.settings.ESetting
import com.lanvino.common.controller.settings.core.ISettingsObserver
import com.lanvino.common.controller.settings.core.ISettingsOwnerObserver
import com.lanvino.common.controller.settings.core.Settings
import com.lanvino.common.modules.BriaGraph
import com.lanvino.common.util.Log
import io.reactivex.Observable
import io.reactivex.Single
import io.reactivex.functions.BiFunction
import io.reactivex.subjects.PublishSubject
import java.util.ArrayList
import java.util.HashMap
import java.util.HashSet
import java.util.concurrent.ScheduledExecutorService

class ImData protected constructor(
    context: Context, owner: String, private val mSettings: Settings,
    private val mAccounts: IAccounts, imExecutorService: ScheduledExecutorService,
    private val mMigrateCtrl: MigrateCtrl
) : IImData, DatabaseErrorHandler, IImLocalStorageObserver, ISettingsObserver, ISettingsOwnerObserver,
    RsImData {
    private var mLocalStorage: ImLocalStorage? = null
    private val REMOTE_SYNC_INIT_SERVER_ID: Int = -1

    private var mImRemoteStorageMessages: IImRemoteStorage? = null
    private val mUnsavedMessagesCache = UnsavedMessagesCache<InstantMessageData>()

    /** Observable onMessage changes */
    private val mObservableCounterChanged = PublishSubject.create<List<InstantMessageData>>()
    private val mObservableOnConversationAdded = PublishSubject.create<ImConversationData>()
    private val mObservableOnBulkConversationsAdded = PublishSubject.create<HashMap<Long, ImConversationData>>()
    private val mObservableOnListConversationsAdded = PublishSubject.create<ArrayList<ImConversationData>>()
    private val mObservableOnMessageAdded = PublishSubject.create<InstantMessageData>()
    private val mObservableOnBulkMessagesAdded = PublishSubject.create<HashMap<Long, InstantMessageData>>()
    private val mObservableOnConversationRemoved = PublishSubject.create<ImConversationData>()
    private val mObservableOnMessageRemoved = PublishSubject.create<InstantMessageData>()
    private val mObservableOnListMessagesRemoved = PublishSubject.create<List<InstantMessageData>>()
    private val mObservableOnListMessagesReplaced = PublishSubject.create<List<InstantMessageData>>()
    private val mObservableOnConversationUpdated = PublishSubject.create<ImConversationData>()
    private val mObservableOnConversationMarkedRead = PublishSubject.create<ImConversationData>()
    override val observableOnConversationMarkRead: Observable<ImConversationData> get() {
        return mObservableOnConversationMarkedRead
    }

    private val mObservableOnMessageUpdated = PublishSubject.create<Long>()
    private val mObservableOnListMessageUpdated = PublishSubject.create<List<InstantMessageData>>()
    private val mObservableOnMessagesRead = PublishSubject.create<List<InstantMessageData>>()
    private val mObservableOnListMessagesAdded = PublishSubject.create<List<InstantMessageData>>()
    private val mObservableDataChanged = PublishSubject.create<Any>()
    private val mObservableOnListConversationsUpdated = PublishSubject.create<List<ImConversationData>>()
    private val syncableHandler = SyncableHandler()
    private val mChatRepo: ChatRepo


    private val mUnreadMessagesCounter: UnreadMessagesCounter

    private var mRemoteStorageUnreadImsObserver: RemoteStorageImDataObserver? = null

    init {
        mSettings.attachWeakObserver(this)
        mSettings.attachWeakOwnerObserver(this)
        mChatRepo = ChatRepoImpl(context, mSettings.getOwner(), imExecutorService, mSettings)
        recreateLocalStorage(context, owner)
        mUnreadMessagesCounter = UnreadMessagesCounter(this)
        recreateUnreadCounter()
    }

    private fun destroy() {
        mSettings.detachObserver(this)
        mSettings.detachOwnerObserver(this)
        mUnsavedMessagesCache.clear()
        mUnreadMessagesCounter.destroy()
        mRemoteStorageUnreadImsObserver?.destroy()
        mLocalStorage!!.detachObserver(this)
    }

    private fun recreateLocalStorage(context: Context, owner: String) {
        mLocalStorage?.detachObserver(this)
        mLocalStorage = ImLocalStorage(context, owner, this, mMigrateCtrl)
        syncableHandler.localStorage = mLocalStorage
        mLocalStorage!!.attachObserver(this)
        mChatRepo.changeOwner(owner)
    }

    private fun recreateUnreadCounter() {
        mUnreadMessagesCounter.clear()
        mUnreadMessagesCounter.addMessages(getUnreadMessages())
        mObservableCounterChanged.onNext(getUnreadMessages())
    }

    override fun setupConvert() {
        mLocalStorage!!.setupConvert(this)
    }

    override fun onCorruption(dbObj: SQLiteDatabase) {
        Log.e(TAG, "Data at " + dbObj + " is corrupted")
        throw IllegalStateException("IM DB corruption error")
    }

    override fun addConversation(conversation: ImConversationData) {
        mLocalStorage!!.addConversation(conversation)
    }

    override fun addConversations(listConversations: List<ImConversationData>) {
        mLocalStorage!!.addConversations(listConversations)
    }

    /**
     * Add message to Data
     */
    override fun addMessage(im: InstantMessageData) {
        mLastAddedMessage = im
        val conversationId: Long? = im.conversationId
        if (conversationId == null || conversationId != ImConversationData.INVALID_CONVERSATION_ID) {
            markAsSyncableIfNeeded(im)
            mLocalStorage!!.addMessage(im)
        } else {
            mUnsavedMessagesCache.addMessage(im.remoteAddress, im)
        }
    }

    /**
     * Add message to Data
     */
    override fun addMessage(im: InstantMessageData, internalConversationId: String) {
        mLastAddedMessage = im
        val conversationId = im.conversationId
        if (conversationId == null || conversationId != ImConversationData.INVALID_CONVERSATION_ID) {
            markAsSyncableIfNeeded(im)
            mLocalStorage!!.addMessage(im)
        } else {
            mUnsavedMessagesCache.addMessage(internalConversationId, im)
        }
    }

    override fun addMessages(listIm: List<InstantMessageData>) {
        for (data in listIm) {
            markAsSyncableIfNeeded(data)
        }
        mLocalStorage!!.addMessages(listIm)
    }

    override fun addMessages(listIm: List<InstantMessageData>, internalConversationId: String) {
        if (listIm.isEmpty()) {
            return
        }

        val conversationId = listIm[0].conversationId
        if (conversationId == null || conversationId != ImConversationData.INVALID_CONVERSATION_ID) {
            addMessages(listIm)
        } else {
            val conversationByRemoteKeyAndType =
                getConversationByRemoteKeyAndType(internalConversationId, ChatType.XMPP.typeId)
            if (null != conversationByRemoteKeyAndType) {
                for (data in listIm) {
                    data.conversationId = conversationByRemoteKeyAndType.id
                }
                addMessages(listIm)
            } else {
                for (data in listIm) {
                    mUnsavedMessagesCache.addMessage(internalConversationId, data)
                }
            }
        }
    }

    override fun updateConversation(conversation: ImConversationData) {
        mLocalStorage!!.updateConversation(conversation)
    }

    override fun updateMessage(im: InstantMessageData) {
        val conversationId: Long? = im.conversationId
        if (conversationId == null || conversationId != ImConversationData.INVALID_CONVERSATION_ID) {
            mLocalStorage!!.updateMessage(im)
        }
    }

    override fun updateMessages(listIm: List<InstantMessageData>) {
        mLocalStorage!!.updateMessages(listIm)
    }

    override fun removeConversation(conversation: ImConversationData) {
        mLocalStorage!!.removeConversation(conversation)
    }

    override fun removeMessages(conversation: ImConversationData, shouldSync: Boolean) {
        mLocalStorage!!.removeMessages(conversation, shouldSync)
    }

    override fun replaceMessages(
        imConversationData: ImConversationData,
        listOfAddMessages: ArrayList<InstantMessageData>
    ) {
        mLocalStorage!!.replaceMessages(imConversationData, listOfAddMessages)
    }

    override fun removeMessage(im: InstantMessageData) {
        mLocalStorage!!.removeMessage(im)
    }

    override fun removeBulkMessages(listIm: List<InstantMessageData>) {
        mLocalStorage!!.removeBulkMessages(listIm)
    }

    override fun markMessagesRead(listIm: List<InstantMessageData>) {
        mLocalStorage!!.markMessagesRead(listIm)
    }

    override fun markMessagesRead(conversationId: Long) {
        mLocalStorage!!.markMessagesRead(conversationId)
    }

    override fun markMessagesRead(conversationData: ImConversationData) {
        mLocalStorage!!.markMessagesRead(conversationData)
    }

    override fun getConversationById(conversationId: Long): ImConversationData? {
        if (conversationId == ImConversationData.INVALID_CONVERSATION_ID) {
            return null
        }

        return mLocalStorage!!.getConversationById(conversationId)
    }

    override fun getConversationByParticipants(participants: String): ImConversationData? {
        return mLocalStorage!!.getConversationByParticipants(participants)
    }

    override fun getConversationByRemoteKeyAndType(remoteKey: String, sessionType: Int): ImConversationData? {
        return mLocalStorage!!.getConversationByRemoteKeyAndType(remoteKey, sessionType)
    }

    override fun getMessageByExternalId(externalId: String): InstantMessageData? {
        return mLocalStorage!!.getMessageByExternalId(externalId) ?: mUnsavedMessagesCache.getMessageByExternalId(externalId)
    }

    override fun getMessageById(id: Long): InstantMessageData? {
        return mLocalStorage!!.getMessageById(id)
    }

    override fun getLastMessageForConversation(conversationId: Long): InstantMessageData? {
        return mLocalStorage!!.getLastMessageForConversation(
            conversationId,
            syncableHandler.isChatSyncable(conversationId)
        )
    }

    override fun getNMessageWithOffsetForConversation(
        conversationId: Long,
        offset: Int,
        numberOfMessages: Int
    ): List<InstantMessageData> {

        //sync only when the feature is on and the chat is syncable
        if (RemoteSyncUtil.checkFeature() && syncableHandler.isChatSyncable(conversationId)) {
            val conv: ImConversationData? = getConversationById(conversationId)
            if (conv != null) {
                mImRemoteStorageMessages?.fetchRangeRevision(conv, offset, numberOfMessages)
            }
        }
        return mLocalStorage!!.getNMessageWithOffsetForConversation(
            conversationId,
            offset,
            numberOfMessages,
            syncableHandler.isChatSyncable(conversationId)
        )
    }

    override fun getNumberOfUnreadMessagesForConversation(conversationId: Long): Int {
        return if (RemoteSyncUtil.checkFeature())
            mUnreadMessagesCounter.getUnreadMessagesForConversation(conversationId)
        else mLocalStorage!!.getNumberOfUnreadMessagesForConversation(conversationId)
    }


    override val totalNumberOfMessages: Single<Int> get() {
        //1. numberOfMessages  -> from ImLocalStorage
        //2. numberOfMessages  -> from ChatRepo
        val stored: Single<Int> = Single.fromCallable { mLocalStorage!!.numberOfMessages }
        val collab: Single<Int> = mChatRepo.getNumberOfMessages()

        return Single.zip(stored, collab,
            BiFunction<Int, Int, Int> { a: Int, b: Int ->
                a + b
            })
    }


    override fun getNumberOfUnreadMessages(): Int {
        return if (RemoteSyncUtil.checkFeature()) {
            mUnreadMessagesCounter.totalNumberOfUnreadMessages
        } else if (mSettings.getBool(ESetting.ImPresence) && mSettings.getBool(ESetting.Sms)
        ) {
            mLocalStorage!!.getNumberOfUnreadMessages()
        } else if (mSettings.getBool(ESetting.ImPresence)) {
            this.numberOfUnreadIMs
        } else if (mSettings.getBool(ESetting.Sms)) {
            this.numberOfUnreadSMSs
        } else {
            0
        }
    }

    override val numberOfChatsWithUnreadMessages: Int get() {
        if (RemoteSyncUtil.checkFeature()) {
            return mUnreadMessagesCounter.noOfChatsWithUnreadMessages
        }

        if (mSettings.getBool(ESetting.ImPresence)
            && mSettings.getBool(ESetting.Sms)
        ) {
            val uniqueMessages: MutableList<InstantMessageData?> =
                ArrayList<InstantMessageData?>()
            val conversationIds = HashSet<Long?>()
            val allMessages =
                mLocalStorage!!.getUnreadMessages().blockingGet()
            for (msg in allMessages) {
                if (conversationIds.add(msg.conversationId)) {
                    uniqueMessages.add(msg)
                }
            }

            return uniqueMessages.size
        } else if (mSettings.getBool(ESetting.ImPresence)) {
            val uniqueMessages: MutableList<InstantMessageData?> =
                ArrayList<InstantMessageData?>()
            val conversationIds = HashSet<Long?>()
            val allImMessages =
                mLocalStorage!!.getUnreadIMs().blockingGet()
            for (msg in allImMessages) {
                if (conversationIds.add(msg.conversationId)) {
                    uniqueMessages.add(msg)
                }
            }

            return uniqueMessages.size
        } else if (mSettings.getBool(ESetting.Sms)) {
            val uniqueMessages: MutableList<InstantMessageData?> =
                ArrayList<InstantMessageData?>()
            val conversationIds = HashSet<Long?>()
            val allSmsMessages =
                mLocalStorage!!.getUnreadSMSs().blockingGet()
            for (msg in allSmsMessages) {
                if (conversationIds.add(msg.conversationId)) {
                    uniqueMessages.add(msg)
                }
            }

            return uniqueMessages.size
        }

        return 0
    }

    // If collab feature and setting are on, we count them from chatRepo
    override val numberOfUnreadCollabMessages: Int get() {
        if (mSettings.getBool(ESetting.FeaturePersistentChatRooms) &&
            mSettings.getBool(ESetting.PersistentChatRoomsEnabled)
        ) {
            return mChatRepo.getNumberOfUnreadCollabMessages()
        }
        return mLocalStorage!!.getNumberOfUnreadCollabMessages()
    }

    override val numberOfUnreadIMs: Int get() {
        return if (RemoteSyncUtil.checkFeature()) {
            mUnreadMessagesCounter.totalNumberOfUnreadMessages
        } else mLocalStorage!!.getNumberOfUnreadIMs()
    }

    override val numberOfUnreadSMSs: Int get() {
        return if (RemoteSyncUtil.checkFeature()) {
            mUnreadMessagesCounter.totalNumberOfUnreadMessages
        } else mLocalStorage!!.getNumberOfUnreadSMSs()
    }

    override val unreadNotSwipedMessagesRx: Single<List<InstantMessageData>> get() {
        if (mSettings.getBool(ESetting.ImPresence)
            && mSettings.getBool(ESetting.Sms)
        ) {
            return mLocalStorage!!.getUnreadMessagesNotSwiped().map<List<InstantMessageData>> { list: List<InstantMessageData> ->
                this.filterVisibleMessages(
                    list
                )
            }
        } else if (mSettings.getBool(ESetting.ImPresence)) {
            return mLocalStorage!!.getUnreadIMsNotSwiped().map<List<InstantMessageData>> { list: List<InstantMessageData> ->
                this.filterVisibleMessages(
                    list
                )
            }
        } else {
            return mLocalStorage!!.getUnreadSMSsNotSwiped().map<List<InstantMessageData>> { list: List<InstantMessageData> ->
                this.filterVisibleMessages(
                    list
                )
            }
        }
    }

    override fun getUnreadMessages(): List<InstantMessageData> {
        val unreadMessages: Single<List<InstantMessageData>> = mLocalStorage!!.getUnreadMessages()
        return if (mLocalStorage != null) {
            filterVisibleMessages(unreadMessages.blockingGet())
        } else ArrayList<InstantMessageData>()
    }

    override fun getUnreadMessagesForConversation(conversationId: Long): List<InstantMessageData> {
        return filterVisibleMessages(mLocalStorage!!.getUnreadMessagesForConversation(conversationId))
    }

    private fun filterVisibleMessages(list: List<InstantMessageData>): MutableList<InstantMessageData> {
        Log.d(TAG, "filterVisibleMessages: " + list.size)
        val visibleOnly = ArrayList<InstantMessageData>()

        val statusCache = HashMap<Long, Boolean?>()
        for (msg in list) {
            var enabled = statusCache.get(msg.conversationId)
            if (null == enabled) {
                val conv: ImConversationData? = this.getConversationById(msg.conversationId)
                if (null != conv) {
                    val acc = mAccounts.getAccount(
                        AccountsFilter.USER_AT_DOMAIN(
                            conv.accountId,
                            ImpsUtils.getAccountTypeFromConversationType(conv.type)
                        )
                    )
                    if (null != acc) {
                        val serverId = msg.serverId
                        val isMessageHidden = mSettings.getBool(ESetting.FeatureRemoteSync) && acc.getBool(
                            EAccountSetting.RemoteSyncEnabled
                        ) && serverId != null && serverId == 0L
                        enabled = !isMessageHidden
                        statusCache[msg.conversationId] = enabled
                    }
                }
            }

            //not-found is ok
            if (enabled == true) {
                visibleOnly.add(msg)
            }
        }

        return visibleOnly
    }

    override val allConversations: MutableList<ImConversationData> get() {
        return mLocalStorage!!.getAllConversations()
    }

    override val allImConversationsByModTime: MutableList<ImConversationData> get() {
        return mLocalStorage!!.getAllImConversationsByModTime()
    }

    override val allSmsConversationsByModTime: MutableList<ImConversationData> get() {
        return mLocalStorage!!.getAllSmsConversationsByModTime()
    }

    override fun getAllGroupChatConversations(accountId: String): MutableList<ImConversationData> {
        return mLocalStorage!!.getAllGroupChatConversations(accountId)
    }

    override fun conversationsConverted() {
        mLocalStorage!!.conversationsConverted()
    }

    override fun messagesConverted() {
        mLocalStorage!!.messagesConverted()
    }

    override fun areConversationsConverted(): Boolean {
        return mLocalStorage!!.areConversationsConverted()
    }

    override fun getUnfinishedFileTransfers(): MutableList<InstantMessageData> {
        return mLocalStorage!!.getUnfinishedFileTransfers()
    }

    override fun updateSyncableAccounts(accounts: Set<String>) {
        val syncableConvs: List<ImConversationData> = syncableHandler.updateSyncableAccounts(accounts)
        mObservableOnListConversationsUpdated!!.onNext(syncableConvs)
        recreateUnreadCounter()
    }

    override fun setRemoteStorage(remoteStorageMessages: IImRemoteStorage) {
        mImRemoteStorageMessages = remoteStorageMessages
        mRemoteStorageUnreadImsObserver =
            RemoteStorageImDataObserver(this as IImData, remoteStorageMessages)
    }

    override val chatRepo: ChatRepo
        get() = mChatRepo

    fun fireOnConversationAdded(conversation: ImConversationData) {
        syncableHandler.isChatSyncable(conversation.id)

        flushUnsavedMessages(conversation)
    }

    private fun flushUnsavedMessages(conversation: ImConversationData) {
        var messagesToAdd = mUnsavedMessagesCache.flushMessages(conversation.remoteKey)

        if (messagesToAdd.isEmpty() && conversation.isGroupChat) {
            messagesToAdd = mUnsavedMessagesCache.flushMessages(conversation.participants)
        }

        for (data in messagesToAdd) {
            data.conversationId = (conversation.id)
            markAsSyncableIfNeeded(data)
        }

        mLocalStorage!!.addMessages(messagesToAdd)
    }

    private fun markAsSyncableIfNeeded(im: InstantMessageData) {
        val conversationId: Long = im.conversationId
        val isSyncable = syncableHandler.isChatSyncable(conversationId)
        if (isSyncable) {
            val serverId: Long? = im.serverId
            if (serverId != null && serverId == 0L) {
                im.serverId = REMOTE_SYNC_INIT_SERVER_ID.toLong()
            }
        }
    }

    override fun setRemoteSyncUnreadMessagesCount(conversationId: Long, count: Int) {
        mUnreadMessagesCounter.setMessagesCount(conversationId, count)
    }

    override fun getRemoteSyncUnreadMessagesCount(conversationId: Long): Int? {
        return mUnreadMessagesCounter.getUnreadMessagesForConversation(conversationId)
    }

    override val observableOnCounterChanged: Observable<List<InstantMessageData>> get() {
        return mObservableCounterChanged
    }



    // IImLocalStorageObserver
    override fun localDataChanged(obj: Any) {
        mObservableDataChanged!!.onNext(obj)
    }

    override fun localConversationAdded(imConversationData: ImConversationData) {
        mObservableOnConversationAdded!!.onNext(imConversationData)
    }

    override fun localConversationListAdded(list: ArrayList<ImConversationData>) {
        mObservableOnListConversationsAdded!!.onNext(list)
    }

    override fun localBulkConversationsAdded(dataMap: HashMap<Long, ImConversationData>) {
        mObservableOnBulkConversationsAdded!!.onNext(dataMap)
    }

    override fun localMessageAdded(messageId: Long?, im: InstantMessageData) {
        mObservableOnMessageAdded!!.onNext(im)
    }

    override fun localBulkMessagesAdded(dataMap: HashMap<Long, InstantMessageData>) {
        mObservableOnBulkMessagesAdded!!.onNext(dataMap)
    }

    override fun localMessagesReplaced(replacedMessages: List<InstantMessageData>) {
        mObservableOnListMessagesReplaced!!.onNext(replacedMessages)
    }

    override fun localConversationUpdated(conversation: ImConversationData) {
        mObservableOnConversationUpdated!!.onNext(conversation)
    }

    override fun localMessageUpdated(im: InstantMessageData) {
        mObservableOnMessageUpdated!!.onNext(im.id)
    }

    override fun localMessagesUpdated(listIm: List<InstantMessageData>) {
        mObservableOnListMessageUpdated!!.onNext(listIm)
    }

    override fun localConversationRemoved(conversation: ImConversationData) {
        mObservableOnConversationRemoved!!.onNext(conversation)
    }

    override fun localConversationMarkedRead(conversation: ImConversationData) {
        mObservableOnConversationMarkedRead!!.onNext(conversation)
    }

    override fun localMessageRemoved(im: InstantMessageData) {
        mObservableOnMessageRemoved!!.onNext(im)
    }

    override fun localListMessagesRemoved(listIm: List<InstantMessageData>) {
        mObservableOnListMessagesRemoved!!.onNext(listIm)
    }

    override fun localMessagesRead(listIm: List<InstantMessageData>) {
        mObservableOnMessagesRead!!.onNext(listIm)
    }

    override fun localListMessagesAdded(updatedList: List<InstantMessageData>) {
        mObservableOnListMessagesAdded!!.onNext(updatedList)
    }

    // Local data
    override val observableOnConversationAdded: Observable<ImConversationData> get() {
        return mObservableOnConversationAdded
    }

    override val observableOnListConversationsAdded: Observable<ArrayList<ImConversationData>> get() {
        return mObservableOnListConversationsAdded
    }

    override val observableOnListMessagesReplaced: Observable<List<InstantMessageData>> get() {
        return mObservableOnListMessagesReplaced
    }

    override val observableOnConversationRemove: Observable<ImConversationData> get() {
        return mObservableOnConversationRemoved
    }

    override val observableOnListMessagesRemoved: Observable<List<InstantMessageData>> get() {
        return mObservableOnListMessagesRemoved
    }

    override val observableOnConversationUpdated: Observable<ImConversationData> get() {
        return mObservableOnConversationUpdated
    }

    override val observableOnListMessageUpdated: Observable<List<InstantMessageData>> get() {
        return mObservableOnListMessageUpdated
    }

    override val observableOnMessagesRead: Observable<List<InstantMessageData>> get() {
        return mObservableOnMessagesRead
    }

    override val observableOnListMessagesAdded: Observable<List<InstantMessageData>> get() {
        return mObservableOnListMessagesAdded
    }

    override val observableOnDataChanged: Observable<Any> get() {
        return mObservableDataChanged
    }

    override fun onSettingsChanged(changedSettings: Set<ESetting>) {
        if (changedSettings.contains(ESetting.Sms)) {
            recreateUnreadCounter()
        }
    }

    override fun onOwnerChanged() {
        mUnreadMessagesCounter?.clear()
        ImData.getInstance(
            BriaGraph.application as Context,
            mSettings.owner,
            mSettings,
            mAccounts,
            BriaGraph.imExecutorService,
            mMigrateCtrl
        )
    }

    override fun migrationRead(): ImDbStorioMigrationHelper.ImDbStorioParcel {
        return mLocalStorage!!.migrationRead()
    }

    override fun migrationWrite(dbParcel: ImDbStorioMigrationHelper.ImDbStorioParcel) {
        mLocalStorage!!.migrationWrite(dbParcel)
    }

    override val lastAddedMessage: InstantMessageData? get() {
        return mLastAddedMessage
    }

    private var mLastAddedMessage: InstantMessageData? = null

    companion object {
        private var TAG: String? = "ImData"
        private val mLock = Any()
        private var mInstance: ImData? = null

        //used for detection of account change
        private var mOwner: String? = null

        fun getInstance(
            context: Context, owner: String, settings: Settings,
            accounts: IAccounts, imExecutorService: ScheduledExecutorService,
            migrateCtrl: MigrateCtrl
        ): ImData {
            if (mInstance == null) {
                synchronized(mLock) {
                    if (mInstance == null) {
                        mOwner = owner
                        mInstance = ImData(
                            context, owner, settings, accounts, imExecutorService,
                            migrateCtrl
                        )
                    }
                }
            } else {
                if (!TextUtils.equals(mOwner, owner)) {
                    mOwner = owner
                    mInstance!!.recreateLocalStorage(context, owner)
                    mInstance!!.recreateUnreadCounter()
                }
            }
            return mInstance!!
        }

        fun destroyInstance() {
            mInstance!!.destroy()
            mInstance = null
        }
    }
}
