/*
 * Loads call-log entries, filters them by the current filter type, has a subclass group them into
 * rows, and publishes that list to the view through presenter events. After each rebuild, a second
 * pass fills in caller-ID contact details for the rows in a tracked visible window. Later passes
 * cover only the rows that scrolling brings into view. The grouped list, the window positions and
 * three sets of disposables are shared between main-thread callbacks and io-thread update passes.
 * onCreate must run first, and onSubscribe and onUnsubscribe must come in pairs.
 */
package com.lanvino.voip.ui.main.calllog

import android.Manifest
import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.content.pm.PackageManager
import android.net.Uri
import android.os.Bundle
import com.lanvino.common.controller.calllog.CallLogApi
import com.lanvino.common.controller.calllog.getRemoteDefaultDisplayName
import com.lanvino.common.controller.calllog.db.CallLogEntity
import com.lanvino.common.controller.calllog.db.CallType
import com.lanvino.common.controller.collaboration.CollaborationController
import com.lanvino.common.controller.contacts.buddy.Buddies
import com.lanvino.common.controller.contacts.buddy.Buddy
import com.lanvino.common.controller.contacts.local.ContactsApi
import com.lanvino.common.controller.im.BuddyKeyUtils
import com.lanvino.common.controller.phone.PhoneController
import com.lanvino.common.controller.settings.ESetting
import com.lanvino.common.modules.BriaGraph
import com.lanvino.common.uiframework.presenters.AbstractPresenter
import com.lanvino.common.uiframework.presenters.IPresenterEventTypeEnum
import com.lanvino.common.uireusable.dataprovider.ISimpleDataProvider
import com.lanvino.common.util.Log
import com.lanvino.common.util.RecordingUtils
import com.lanvino.common.util.SipAddressUtils
import com.lanvino.voip.R
import io.reactivex.Completable
import io.reactivex.Observable
import io.reactivex.android.schedulers.AndroidSchedulers
import io.reactivex.disposables.CompositeDisposable
import io.reactivex.disposables.Disposable
import io.reactivex.rxkotlin.plusAssign
import io.reactivex.rxkotlin.subscribeBy
import io.reactivex.schedulers.Schedulers
import java.util.concurrent.CopyOnWriteArrayList
import java.util.concurrent.TimeUnit
import kotlin.math.abs
import kotlin.properties.Delegates
import kotlin.reflect.KProperty

/**
 * Subclasses supply the grouping, the title and config handling. This base owns the subscriptions,
 * the row list, the record actions and the lazy contact matching.
 */
abstract class CallLogAbstractPresenter : AbstractPresenter(), ISimpleDataProvider<CallLogItemModel> {

    companion object {
        const val FILTER_TYPE = "FILTER_TYPE"
        private val TAG = CallLogAbstractPresenter::class.java.simpleName!!
    }

    var isInTabletMode = false

    /**
     * Update passes iterate this list on io threads while rebuilds clear and refill it inside
     * post. Copy-on-write iterators work on a snapshot, so a rebuild cannot make a running pass
     * throw ConcurrentModificationException.
     */
    protected val mGroupedList: MutableList<CallLogItemModel> = CopyOnWriteArrayList()
    protected lateinit var mCallLogApi: CallLogApi
    protected lateinit var mContactsApi: ContactsApi

    private val mDisposables = CompositeDisposable()
    /**
     * Kept apart from mDisposables so restartGetAll can drop only the old query before starting a
     * new one.
     */
    private var mGetAllDisposable: Disposable? = null

    /**
     * Holds whole range passes. It is cleared, not disposed, in stopUpdatingContactInfo so it can
     * be reused.
     */
    private val mDoUpdatingContactInfoDisposables = CompositeDisposable()
    /**
     * Per-row contact lookups, keyed by row index so onViewRecycled can drop one by position.
     */
    private val mUpdateGroupDisposables = SparseArrayDisposable()
    /**
     * Pending delayed restart from restartUpdatingContactInfo. A newer call disposes it.
     */
    private var mRestartUpdatingContactInfoDisposable: Disposable? = null

    /**
     * The tracked window starts at 0..10, so the first pass after a load covers 11 rows before any
     * scroll callback arrives.
     */
    private var mFirstVisiblePosition = 0
    private var mLastVisiblePosition = 10
    /**
     * Compared in onScrolling to detect a rotation that changes layout without a scroll.
     */
    private var mOrientation = resources.configuration.orientation

    private val collaborationController: CollaborationController
        get() = BriaGraph.collaborationController
    private val phoneCtrl: PhoneController
        get() = BriaGraph.phoneCtrl
    private val buddies: Buddies
        get() = BriaGraph.buddies

    /**
     * Fixed at true here. Subclasses change the behaviour by overriding the function below.
     */
    private val isTabsVisible = true
    open fun isTabsVisible() = isTabsVisible

    enum class Events : IPresenterEventTypeEnum {
        DATA_SET_CHANGED,
        DATA_SET_UPDATED,
        SHOW_MESSAGE_LONG,
        SHOW_DELETE_CALL_RECORD_CONFIRMATION,
        SHOW_PLAY_RECORD_VIEW,
        SHOW_SHARE_RECORD_VIEW,
        UPDATE_SELECTED_TAB
    }

    /**
     * Delegates.observable calls the handler on every assignment, even when the value does not
     * change. Setting MISSED while already on MISSED still restarts the query.
     */
    var filterType: CallLogFilterType by Delegates.observable(CallLogFilterType.ALL) { prop, old, new ->
        onFilterTypePropertyChanged(prop, old, new)
    }

    abstract fun onScreenNewConfig(newConfigBundle: Bundle?)
    abstract fun getTitle(): String

    override fun onCreate() {
        super.onCreate()

        // Both APIs must be set before the subscriptions below and restartGetAll read them, or the
        // lateinit access throws.
        mCallLogApi = BriaGraph.callLogApi
        mContactsApi = BriaGraph.contactsApi

        if (isTabsVisible()) {
            // distinct drops repeated counts, so a tab switch only happens when the count changes
            // to a new positive value.
            mDisposables += mCallLogApi
                .getCountOfUnreadMissedCalls()
                .distinct()
                .subscribeBy(
                    onError = { Log.w(TAG, "Count of unread missed calls error", it) },
                    onComplete = { Log.d(TAG, "Count of unread missed calls completed") }
                ) {
                    onCountOfUnreadMissedCallsChanged(it)
                }
        }
        restartGetAll()

        // throttleFirst lets the first contacts change through and drops any others in the next
        // second. This keeps a burst of edits from restarting the contact matching many times.
        mDisposables += mContactsApi.observable
            .subscribeOn(Schedulers.io())
            .throttleFirst(1, TimeUnit.SECONDS, Schedulers.io())
            .observeOn(Schedulers.io())
            .subscribeBy(
                onError = { Log.w(TAG, "Contacts observable error", it) },
                onComplete = { Log.d(TAG, "Contacts observable completed") }
            ) {
                onContactsChanged()
            }
    }

    private fun restartGetAll() {
        mGetAllDisposable?.dispose()
        mGetAllDisposable = mCallLogApi
            .all
            .subscribeBy(
                onError = { Log.w(TAG, "Get all call log entities error", it) },
                onComplete = { Log.d(TAG, "Get all call log entities completed") }
            ) {
                onCallLogDataChanged(it)
            }
    }

    override fun onDestroy() {
        super.onDestroy()

        // A disposed CompositeDisposable disposes anything added later. Any callback that arrives
        // after this point cannot leave a live subscription behind.
        mGetAllDisposable?.dispose()
        mDisposables.dispose()
        mDoUpdatingContactInfoDisposables.dispose()
        mUpdateGroupDisposables.dispose()
    }

    override fun clean() {
    }

    override fun onSubscribe() {
        super.onSubscribe()

        // A newly attached view is told to redraw and to select the tab for the current filter
        // right away.
        firePresenterEvent(Events.DATA_SET_CHANGED)
        firePresenterEvent(Events.UPDATE_SELECTED_TAB)

        // ACTION_TIME_TICK is broadcast once a minute, so the view is asked to redraw every minute
        // while subscribed. It is registered on the application context and must be unregistered
        // in onUnsubscribe.
        context.applicationContext.registerReceiver(mTimeTickReceiver, IntentFilter(Intent.ACTION_TIME_TICK))
        // The observer is held weakly there. The mBuddyObserver field keeps it alive for as long
        // as this presenter exists.
        buddies.observable.attachWeakObserver(mBuddyObserver)
    }

    override fun onUnsubscribe() {
        super.onUnsubscribe()

        context.applicationContext.unregisterReceiver(mTimeTickReceiver)
        buddies.observable.detachObserver(mBuddyObserver)

        // No contact lookups keep running while no view is attached.
        stopUpdatingContactInfo()
    }

    override fun getItemsCount() = mGroupedList.size
    /**
     * Positions outside the list give null instead of throwing.
     */
    override fun getItemAt(position: Int): CallLogItemModel? = mGroupedList.getOrNull(position)

    protected abstract fun buildGroupedList(newEntityList: List<CallLogEntity>): List<CallLogItemModel>

    fun isConferenceTabVisible() = isTabsVisible() && collaborationController.isCollabAvailable()

    fun onItemDeleteCallRecordButtonClicked(position: Int) {
        firePresenterEvent(Events.SHOW_DELETE_CALL_RECORD_CONFIRMATION, position)
    }

    fun onItemSaveCallRecordButtonClicked(position: Int) {
    }

    fun onItemShareCallRecordButtonClicked(position: Int) {
        // Only content rows have recordings. The share text uses the display name of the group
        // that holds the row, or an empty name when no group is found.
        getContentItemAt(position)?.let { item ->
            RecordingUtils.getFileUri(context, item.recordFileName)?.let { fileUri ->
                val displayName = findGroupItemBy(item)?.displayName ?: ""
                val msg = getString(R.string.tCallRecordingShareText, displayName)
                firePresenterEvent(Events.SHOW_SHARE_RECORD_VIEW, Pair<Uri, String>(fileUri, msg))
            }
        }
    }

    fun onItemPlayCallRecordButtonClicked(position: Int) {
        // Playback is refused whenever any call is active.
        if (phoneCtrl.callCount != 0) {
            firePresenterEvent(Events.SHOW_MESSAGE_LONG, getString(R.string.tCannotPlayRecordingDuringCall))
            Log.w(TAG, "Call in progress, cannot play recording during a call.")
            return
        }

        getContentItemAt(position)?.let { item ->
            RecordingUtils.getFileUri(context, item.recordFileName)?.let {
                firePresenterEvent(Events.SHOW_PLAY_RECORD_VIEW, it)
            }
        }
    }

    fun onDeleteCallRecordConfirmed(position: Int) {
        // The file is deleted first. If that fails, the database entry is left unchanged and the
        // user is told.
        getContentItemAt(position)?.let {
            if (!RecordingUtils.deleteFile(context, it.recordFileName)) {
                firePresenterEvent(Events.SHOW_MESSAGE_LONG, getString(R.string.tFailedToDeleteRecording))
                return
            }

            // Clearing recordFileName in the stored entry makes isRecordInfoVisible false once the
            // list is rebuilt from the database.
            mDisposables += mCallLogApi.get(it.id.toLong())
                .flatMapSingle { entityDbModel ->
                    entityDbModel.recordFileName = ""
                    mCallLogApi.update(entityDbModel)
                }
                .subscribeBy(
                    onError = { Log.w(TAG, "UPDATE entity in DB error", it) },
                    onSuccess = { Log.w(TAG, "Successfully deleted audio record : ${Thread.currentThread()}") }
                )
        }
    }

    /**
     * BLOCKED calls count as missed. ALL accepts every type.
     */
    private fun callTypeFilterTypeComparator(entityType: CallType, filterType: CallLogFilterType): Boolean {
        return when (filterType) {
            CallLogFilterType.ALL -> true
            CallLogFilterType.MISSED -> entityType == CallType.MISSED || entityType == CallType.BLOCKED
            CallLogFilterType.CONFERENCE -> entityType == CallType.CONFERENCE || entityType == CallType.CONFERENCE_HOSTED
        }
    }

    private fun onCountOfUnreadMissedCallsChanged(count: Int) {
        if (count > 0) {
            // Any positive count switches the screen to the missed filter, whatever tab was
            // selected before.
            filterType = CallLogFilterType.MISSED // this will call restartGetAll()
            firePresenterEvent(Events.UPDATE_SELECTED_TAB)
        }
    }

    private fun onContactsChanged() {
        stopUpdatingContactInfo()
        // Marking every group stale makes updateGroup clear old contact data when a lookup now
        // finds no match.
        mGroupedList.filterIsInstance<CallLogGroupItem>().onEach { it.isContactInfoDeprecated = true }
        restartUpdatingContactInfo()
    }

    protected fun buildGroup(callLogEntity: CallLogEntity): CallLogGroupItem {
        // The "g" prefix keeps a group id apart from its first content row, whose id is the bare
        // entity id.
        val groupItem = CallLogGroupItem(
            id = "g" + callLogEntity.id,
            number = SipAddressUtils.removeDomain(callLogEntity.number),
            displayName = callLogEntity.getRemoteDefaultDisplayName(),
            date = callLogEntity.date,
            accountId = callLogEntity.accountId,
            accountDomain = callLogEntity.accountDomain,
            remoteDomain = callLogEntity.remoteDomain,
            hostedCollab = callLogEntity.hostedCollab
        )
        groupItem.callTypes += callLogEntity.callType
        groupItem.items.add(buildContent(callLogEntity))

        return groupItem
    }

    protected fun buildContent(callLogEntity: CallLogEntity): CallLogContentItem {
        // When FeatureRemoteSync is on, calls completed elsewhere still show a duration. In both
        // branches, missed calls and a duration of -1 hide it.
        val isRegularCall = if (BriaGraph.settings.getBool(ESetting.FeatureRemoteSync)) {
            callLogEntity.callType != CallType.MISSED && callLogEntity.durationSeconds != -1
        } else {
            callLogEntity.callType != CallType.MISSED &&
                    callLogEntity.callType != CallType.COMPLETED_ELSEWHERE &&
                    callLogEntity.durationSeconds != -1
        }

        return CallLogContentItem(
            id = callLogEntity.id.toString(),
            callType = callLogEntity.callType,
            date = callLogEntity.date,
            durationSeconds = callLogEntity.durationSeconds,
            recordFileName = callLogEntity.recordFileName,
            forwardedTo = callLogEntity.forwardedTo,
            isCallForwardedInfoVisible = callLogEntity.forwardedTo.isNotEmpty(),
            isCallDateColored = (callLogEntity.callType == CallType.MISSED),
            isCallDurationVisible = isRegularCall,
            isRecordInfoVisible = callLogEntity.recordFileName.isNotEmpty(),
            isSaveButtonVisible = false,
            remoteName = callLogEntity.remoteName,
            hostedCollab = callLogEntity.hostedCollab,
            deviceName = callLogEntity.deviceName,
            externalId = callLogEntity.externalId
        )
    }

    protected fun onFilterTypePropertyChanged(property: KProperty<*>, old: CallLogFilterType, new: CallLogFilterType) {
        Log.d(TAG, "FilterType property changed: $old -> $new")
        stopUpdatingContactInfo()
        restartGetAll()
    }

    /**
     * Synchronized so rebuilds from different threads cannot interleave. Filtering, grouping and
     * naming run on the caller's thread, and only the list swap and the events go through post.
     */
    @Synchronized
    protected fun onCallLogDataChanged(newEntityList: List<CallLogEntity>) {
        // Running passes are stopped because their indexes refer to the old list.
        stopUpdatingContactInfo()
        val newGroupedList = buildGroupedList(newEntityList.filter { callTypeFilterTypeComparator(it.callType, filterType) })
        updateGroupsDisplayName(newGroupedList)
        post {
            mGroupedList.clear()
            mGroupedList += newGroupedList
            firePresenterEvent(Events.DATA_SET_CHANGED)
            // Restarted after the swap so the new pass reads indexes in the new list.
            restartUpdatingContactInfo()
        }
    }

    protected fun findGroupItemBy(buddyKey: String): CallLogGroupItem? {
        // Only group rows are checked. The first match wins, and null means no row shows that
        // buddy.
        return mGroupedList.firstOrNull { model -> model.let { it.isGroup() && (it as CallLogGroupItem).buddyKey == buddyKey } } as? CallLogGroupItem
    }

    protected fun findGroupItemBy(contentItem: CallLogContentItem): CallLogGroupItem? {
        return mGroupedList.firstOrNull { model -> model.let { it.isGroup() && (it as CallLogGroupItem).items.contains(contentItem) } } as? CallLogGroupItem
    }

    protected fun getGroupItemAt(position: Int) = getItemAt(position) as? CallLogGroupItem
    protected fun getContentItemAt(position: Int) = getItemAt(position) as? CallLogContentItem
    protected fun isGroup(position: Int) = getItemAt(position)?.isGroup() == true
    protected fun getExpandedPosition(): Int {
        // Returns -1 when no group is expanded. getSelectedPosition below does the same when none
        // is selected.
        return mGroupedList.indexOfFirst { model -> model.let { it.isGroup() && (it as CallLogGroupItem).isExpanded } }
    }

    protected fun getSelectedPosition(): Int {
        return mGroupedList.indexOfFirst { model -> model.let { it.isGroup() && (it as CallLogGroupItem).isSelected } }
    }

    private fun updateGroupsDisplayName(groupedList: List<CallLogItemModel>) {
        groupedList.forEach { (it as? CallLogGroupItem)?.updateDisplayName() }
    }

    private val mTimeTickReceiver = object : BroadcastReceiver() {
        override fun onReceive(context: Context, intent: Intent) {
            firePresenterEvent(Events.DATA_SET_CHANGED)
        }
    }

    private val mBuddyObserver = object : Buddies.IObserver {
        override fun onBuddyListUpdated() {
            onContactsChanged()
        }

        override fun onBuddyPresenceChanged(buddy: Buddy) {
            // Redraws only when some row shows the buddy whose presence changed.
            if (findGroupItemBy(BuddyKeyUtils.getNewBuddyKey(buddy)) != null)
                firePresenterEvent(Events.DATA_SET_CHANGED)
        }
    }

    override fun onRequestPermissionsResult(requestCode: Int, permissions: Array<String>, grantResults: IntArray) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults)
        // Only the first permission and result are checked. Contact matching restarts once
        // READ_CONTACTS is granted.
        if (grantResults.firstOrNull() == PackageManager.PERMISSION_GRANTED) {
            when (permissions.firstOrNull()) {
                Manifest.permission.READ_CONTACTS -> {
                    restartUpdatingContactInfo()
                }
            }
        }
    }

    @Synchronized
    private fun restartUpdatingContactInfo(delay: Long = 0) {
        // The timer value is ignored. Each run covers the whole tracked window downward, for
        // example 0..10 gives start 0 and count 11.
        fun run(timer: Long) {
            stopUpdatingContactInfo()
            startUpdatingContactInfo(mFirstVisiblePosition, (mLastVisiblePosition - mFirstVisiblePosition + 1), true)
        }

        mRestartUpdatingContactInfoDisposable?.dispose()
        if (delay == 0L) {
            run(0)
        } else {
            // The wait runs on the computation scheduler and the pass on io. Because each call
            // disposes the one still pending, repeated calls within the delay end in a single run
            // after the last call.
            mRestartUpdatingContactInfoDisposable = Observable
                .timer(delay, TimeUnit.MILLISECONDS, Schedulers.computation())
                .observeOn(Schedulers.io())
                .subscribeBy(onComplete = {
                    Log.d(TAG, "Contact info updated completed")
                }) { run(it) }
        }
    }

    private fun stopUpdatingContactInfo() {
        mRestartUpdatingContactInfoDisposable?.dispose()
        // clear disposes the current contents but keeps the containers usable, unlike dispose in
        // onDestroy.
        mDoUpdatingContactInfoDisposables.clear()
        mUpdateGroupDisposables.clear()
    }

    private fun startUpdatingContactInfo(startPosition: Int, count: Int, isScrollDown: Boolean) {
        mDoUpdatingContactInfoDisposables += doUpdatingContactInfo(startPosition, count, isScrollDown)
            .subscribeOn(Schedulers.io())
            .subscribeBy(
                onError = { Log.d(TAG, "Update data with contacts error", it) },
                onComplete = { Log.d(TAG, "Contact info updated") }
            )
    }

    private fun doUpdatingContactInfo(startPosition: Int, count: Int, isScrollDown: Boolean): Completable {
        return Completable.create { emitter ->
            val time = System.currentTimeMillis()

            // The end is inclusive in the scroll direction. For example, start 9 and count 3 give
            // end 11 going down, or end 7 going up, which visits 9, 8 and 7.
            val endPosition = startPosition + (if (isScrollDown) count - 1 else -(count - 1))
            debug("callLogTest: update start, range: $startPosition-${endPosition}, count: ${count}, isScrollDown: $isScrollDown)")

            if (isScrollDown) {
                mGroupedList.listIterator(startPosition).let {
                    while (it.hasNext()) {
                        val index = it.nextIndex()
                        val group = it.next()
                        // Checking isDisposed lets stopUpdatingContactInfo cut a pass short
                        // between rows.
                        if (index > endPosition || emitter.isDisposed) {
                            break
                        }
                        updateGroup(group, index)
                    }

                }
            } else {
                // The iterator starts one past startPosition, so the first call to previous()
                // returns the row at startPosition.
                mGroupedList.listIterator(startPosition + 1).let {
                    while (it.hasPrevious()) {
                        val index = it.previousIndex()
                        val group = it.previous()
                        if (index < endPosition || emitter.isDisposed) {
                            break
                        }
                        updateGroup(group, index)
                    }
                }
            }

            debug("callLogTest: update end, range: $startPosition-${endPosition}, count: ${count}, time: ${System.currentTimeMillis() - time}")

            emitter.onComplete()
        }
    }

    private fun updateGroup(group: CallLogItemModel, index: Int) {
        // Content rows, conferences and voicemail groups never get contact matching.
        if (!group.isGroup() || group !is CallLogGroupItem || group.isConference || group.isVoiceMail) {
            return
        }

        debug("callLogTest: index $index, start")

        // With caller-ID matching turned off, groups keep the names set in onCallLogDataChanged.
        if (BriaGraph.settings.getBool(ESetting.CallerIdContactsMatching)) {
            mUpdateGroupDisposables.add(index, group.associatedContact
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribeBy(onError = { debug("callLogTest: index $index, error") },
                    onComplete = {
                        debug("callLogTest: index $index, complete")
                        if (group.contactId.isNotEmpty() || group.isContactInfoDeprecated) {
                            val callLogEntity: CallLogEntity? = mCallLogApi[group.entityId].blockingGet()
                            group.contactId = ""
                            group.buddyKey = null
                            // The name falls back to the default name of the stored entity, or to
                            // the name updateDisplayName gives for null when the entry is gone.
                            group.updateDisplayName(callLogEntity?.getRemoteDefaultDisplayName())
                            group.contactPhoto = null
                            group.numberType = ""
                            group.externalId = ""
                            firePresenterEvent(Events.DATA_SET_UPDATED, index)
                        }
                    }
                ) { contact ->
                    debug("callLogTest: index $index, success")
                    group.apply {
                        contactId = contact.id
                        // Null fields in the contact keep the values the group already had.
                        buddyKey = contact.buddyKey ?: buddyKey
                        displayName = contact.displayName ?: displayName
                        contactPhoto = contact.getPhotoAsMaybe(context).subscribeOn(Schedulers.io()).blockingGet()
                        // The label comes from the contact's phone number that matches this
                        // group's number. When none matches, the old label stays.
                        numberType = contact.allPhoneNumbers
                            .find { this.compareNumber(it.number) }
                            ?.getSubTypeString(context)
                            ?: numberType
                        externalId = contact.friendKey ?: externalId
                        isContactInfoDeprecated = false
                    }
                    firePresenterEvent(Events.DATA_SET_UPDATED, index)
                }
            )
        }
    }

    fun onScrolling(
        newFirstVisiblePosition: Int,
        newLastVisiblePosition: Int,
        newVisibleItemCount: Int,
        dy: Int
    ) {
        // dy == 0 means the layout changed without a scroll. A rotation restarts at once, while a
        // changed last row restarts after 400 ms. Repeated changes therefore settle into one pass.
        if (dy == 0) {
            if (mOrientation != resources.configuration.orientation) {
                mFirstVisiblePosition = newFirstVisiblePosition
                mLastVisiblePosition = newLastVisiblePosition
                mOrientation = resources.configuration.orientation
                Log.d(TAG, "callLogTest: orientation changed: $mOrientation")
                restartUpdatingContactInfo()
            } else if (mLastVisiblePosition != newLastVisiblePosition) {
                mFirstVisiblePosition = newFirstVisiblePosition
                mLastVisiblePosition = newLastVisiblePosition
                restartUpdatingContactInfo(400)
            }
            return
        }

        val isScrollDown = dy > 0
        val (startPosition, count) = when (isScrollDown) {
            // Scrolling down updates only the rows that newly appeared below the old last row. For
            // example, a last row of 10 moving to 13 gives start 11 and count 3. Scrolling up
            // starts just above the old first row and counts back to the new one.
            true -> (mLastVisiblePosition + 1) to abs(mLastVisiblePosition - newLastVisiblePosition)
            else -> (mFirstVisiblePosition - 1) to abs(mFirstVisiblePosition - newFirstVisiblePosition)
        }
        // No new rows came into view, so the window and running lookups stay as they are.
        if (count == 0) return

        // The window is updated only after the old edges have been used to find the new rows.
        mFirstVisiblePosition = newFirstVisiblePosition
        mLastVisiblePosition = newLastVisiblePosition
        startUpdatingContactInfo(startPosition, count, isScrollDown)
    }

    /**
     * Only records the window. New lookups come from onScrolling or a later restart.
     */
    fun onScrollStopped(
        newFirstVisiblePosition: Int,
        newLastVisiblePosition: Int,
        newVisibleItemCount: Int
    ) {
        debug("callLogTest: pool size ${mUpdateGroupDisposables.size()}")
        mFirstVisiblePosition = newFirstVisiblePosition
        mLastVisiblePosition = newLastVisiblePosition
    }

    fun onViewRecycled(position: Int) {
        // Negative positions, such as a recycled row that no longer has a position, are ignored.
        // Otherwise the row's lookup is dropped.
        if (position >= 0) {
            debug("callLogTest: index $position, remove")
            mUpdateGroupDisposables.remove(position)
        }
    }
}
