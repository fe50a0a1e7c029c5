/*
 * Stores and serves call log entries through a swappable DAO, which is either the local database
 * DAO or a BwCallLogDao, chosen from the BroadWorks settings. The three long-lived queries (all
 * entries, unread missed count, unread missed list) are piped once into BehaviorProcessors, and
 * callers read those processors. When the DAO or the owner changes, only the upstream
 * subscriptions are rebuilt, and callers keep the streams they already hold. Writes run on the io
 * scheduler, and when syncMe is true they also announce the change on PublishSubjects. Settings
 * and owner observers drive resubscribe, and destroy detaches everything and then calls
 * CallLogDatabase.destroy.
 */
package com.lanvino.common.controller.calllog

import android.content.Context

import com.lanvino.common.controller.broadworks.BroadworksModule
import com.lanvino.common.controller.bw.BWServiceMgtController
import com.lanvino.common.controller.calllog.db.BwCallLogDao
import com.lanvino.common.controller.calllog.db.CallLogDao
import com.lanvino.common.controller.calllog.db.CallLogDatabase
import com.lanvino.common.controller.calllog.db.CallLogEntity
import com.lanvino.common.controller.calllog.db.CallType
import com.lanvino.common.controller.settings.ESetting
import com.lanvino.common.controller.settings.core.ISettingsObserver
import com.lanvino.common.controller.settings.core.ISettingsOwnerObserver
import com.lanvino.common.controller.settings.core.Settings
import com.lanvino.common.util.Log

import io.reactivex.Flowable
import io.reactivex.Maybe
import io.reactivex.Observable
import io.reactivex.Single
import io.reactivex.disposables.CompositeDisposable
import io.reactivex.processors.BehaviorProcessor
import io.reactivex.rxkotlin.plusAssign
import io.reactivex.rxkotlin.subscribeBy
import io.reactivex.schedulers.Schedulers
import io.reactivex.subjects.PublishSubject

import java.util.EnumSet

class CallLogApiImpl(
        private val context: Context,
        private val settings: Settings,
        private val broadWorksModule: BroadworksModule,
        private val bwServiceMgtController: BWServiceMgtController
) : CallLogApi {

    /**
     * Holds the three DAO-to-processor subscriptions; it is cleared on each resubscribe and
     * disposed only in destroy.
     */
    private val composite = CompositeDisposable()
    /**
     * This is swapped when the BroadWorks settings change, and the streams built in subscribe are
     * then rebuilt on the new DAO.
     */
    internal var mCallLogDao: CallLogDao = getDao()
    /**
     * A null owner becomes the empty string, and every owner-scoped DAO call reads this field when
     * the stream is built, so a stream built before an owner change keeps the old owner.
     */
    internal var mOwner: String = settings.owner ?: ""
    /**
     * A processor replays its latest value to new subscribers, and it is never cleared by
     * resubscribe, so it outlives DAO and owner swaps.
     */
    private val mGetAllBehaviorProcessor = BehaviorProcessor.create<List<CallLogEntity>>()
    private val mGetCountOfUnreadMissedCallsBehaviorProcessor = BehaviorProcessor.create<Int>()
    private val mGetUnreadMissedCallsBehaviorProcessor = BehaviorProcessor.create<List<CallLogEntity>>()

    private val mSettingsObserver = object : ISettingsObserver {
        override fun onSettingsChanged(changedSettings: Set<ESetting>) {
            // Either of the two flags may change which DAO getDao picks, so either one triggers a
            // rebuild.
            if (changedSettings.contains(ESetting.BroadWorksEnabled) || changedSettings.contains(ESetting.BroadWorksEnterpriseCallLog)) {
                Log.d(TAG, "ISettingsObserver::onSettingsChanged: BroadWorksEnabled and/or BroadWorksEnterpriseCallLog setting changed")
                // The getAll and unread streams are rebuilt so they read from the new DAO.
                mCallLogDao = getDao()
                resubscribe()
            }
        }
    }

    private val mSettingsOwnerObserver = object : ISettingsOwnerObserver {
        override fun onOwnerChanged() {
            val newOwner = settings.owner ?: ""
            Log.d(TAG, "ISettingsOwnerObserver::onOwnerChanged: old owner [$mOwner] -> new owner [$newOwner]")
            // Resubscribes only on a real change; setting the same owner again does nothing.
            if (mOwner != newOwner) {
                mOwner = newOwner
                resubscribe()
            }
        }

    }

    /**
     * PublishSubjects keep no history, so subscribers only see changes made after they subscribe,
     * and events are emitted only when a caller passes syncMe = true.
     */
    internal val observableCallLogUpdated = PublishSubject.create<List<CallLogEntity>>()
    private val observableCallLogAdded = PublishSubject.create<List<Long>>()
    internal val observableCallLogsDeleted = PublishSubject.create<List<CallLogEntity>>()

    /**
     * This runs after all the fields above are set, which subscribe needs because it reads the
     * DAO, the processors and the observers.
     */
    init {
        Log.d(TAG, "init")
        subscribe()
    }

    /**
     * The casts expose the subjects only as Observable, so outside callers cannot push events into
     * them.
     */
    override val observableOnCallLogAdded get() = observableCallLogAdded as Observable<List<Long>>

    override val observableOnCallLogUpdated get() = observableCallLogUpdated as Observable<List<CallLogEntity>>

    override val observableOnCallLogsDeleted get() = observableCallLogsDeleted as Observable<List<CallLogEntity>>

    /**
     * The added id is emitted from inside the callable on the io thread, before the Single
     * delivers it to the caller.
     */
    override fun put(entity: CallLogEntity, syncMe: Boolean): Single<Long> = Single
            .fromCallable {
                val id = mCallLogDao.put(entity)

                // Delete rest if we go beyond set count
                mCallLogDao.deleteRest(MAX_COUNT)

                if (syncMe) {
                    observableCallLogAdded.onNext(arrayListOf(id))
                }
                id
            }
            .subscribeOn(Schedulers.io())

    /**
     * Unlike put, the ids are emitted in doOnSuccess, after both the insert and the trim have
     * returned.
     */
    override fun putAll(entities: List<CallLogEntity>, syncMe: Boolean): Single<List<Long>> = Single
            .fromCallable {
                val ids = mCallLogDao.putAll(entities)

                // Delete rest if we go beyond set count
                mCallLogDao.deleteRest(MAX_COUNT)

                ids
            }
            .doOnSuccess {
                if (syncMe) {
                    observableCallLogAdded.onNext(it)
                }
            }
            .subscribeOn(Schedulers.io())

    /**
     * The emitted list is the caller's entities as passed, not rows read back from the DAO.
     */
    override fun update(entities: List<CallLogEntity>, syncMe: Boolean): Single<Int> = Single
            .fromCallable { mCallLogDao.update(entities) }
            .doOnSuccess { if (syncMe) observableCallLogUpdated.onNext(entities) }
            .subscribeOn(Schedulers.io())

    override fun update(entity: CallLogEntity, syncMe: Boolean): Single<Int> = Single
            .fromCallable { mCallLogDao.update(entity) }
            .doOnSuccess { if (syncMe) observableCallLogUpdated.onNext(listOf(entity)) }
            .subscribeOn(Schedulers.io())

    /**
     * Scoped to the current owner, so an id that belongs to another owner gives an empty Maybe.
     */
    override fun get(id: Long): Maybe<CallLogEntity> = mCallLogDao.get(id, mOwner).subscribeOn(Schedulers.io())

    override fun getLast(callType: CallType): Maybe<CallLogEntity> = mCallLogDao.getLast(callType, mOwner).subscribeOn(Schedulers.io())

    /**
     * Reads from the processor rather than the DAO, so the stream survives DAO swaps;
     * onBackpressureLatest drops intermediate lists for slow consumers.
     */
    override val all: Flowable<List<CallLogEntity>> get() = mGetAllBehaviorProcessor.subscribeOn(Schedulers.io()).onBackpressureLatest()

    override fun getByServerId(serverId: Long): Maybe<CallLogEntity> = mCallLogDao.getByServerId(serverId, mOwner).subscribeOn(Schedulers.io())

    /**
     * Matches only by id against the current snapshot, and uses an empty list if no value has been
     * cached yet. For example, passing ids 3 and 9 against a cached list holding 3 and 5 deletes
     * only 3, and the cached entity is what gets emitted.
     */
    override fun delete(entities: List<CallLogEntity>, syncMe: Boolean): Single<Unit> =
            all
                    .first(emptyList())
                    .map { callLogItems -> callLogItems.filter { item -> entities.any { itemToDelete -> itemToDelete.id == item.id } } }
                    .flatMap { callLogItems ->
                        Single.fromCallable {
                            mCallLogDao.delete(callLogItems)
                            if (syncMe) observableCallLogsDeleted.onNext(callLogItems)
                        }
                    }

    /**
     * In RxJava 2, flatMapSingle on an empty Maybe fails with NoSuchElementException, so an id
     * that is not found makes this Single fail. The entity passed in is emitted, not the one
     * looked up.
     */
    override fun delete(entity: CallLogEntity, syncMe: Boolean): Single<Unit> =
            get(entity.id)
                    .flatMapSingle { item ->
                        Single.fromCallable {
                            mCallLogDao.delete(item)
                        }.doOnSuccess {
                            if (syncMe) observableCallLogsDeleted.onNext(listOf(entity))
                        }
                    }

    /**
     * Selects items from the cached snapshot whose callType is in the given array; an empty array
     * deletes nothing.
     */
    override fun delete(callTypes: Array<CallType>, syncMe: Boolean): Single<Unit> =
            all
                    .first(emptyList())
                    .map { callLogItems -> callLogItems.filter { item -> callTypes.contains(item.callType) } }
                    .flatMap { callLogItems ->
                        Single.fromCallable {
                            mCallLogDao.delete(callLogItems)
                            if (syncMe) observableCallLogsDeleted.onNext(callLogItems)
                        }
                    }

    /**
     * Deletes only what the cached snapshot holds, which is the current owner's list.
     */
    override fun deleteAll(syncMe: Boolean): Single<Unit> =
            all
                    .first(emptyList())
                    .flatMap { callLogItems ->
                        Single.fromCallable {
                            mCallLogDao.delete(callLogItems)
                            if (syncMe) observableCallLogsDeleted.onNext(callLogItems)
                        }
                    }

    /**
     * The deletion is emitted here, before the delete runs, and delete is then called with syncMe
     * false so the event is not sent twice; no match for serverId leaves the Maybe empty.
     */
    override fun deleteByServerId(serverId: Long, syncMe: Boolean): Maybe<Unit> =
            getByServerId(serverId).flatMap { callLogItem ->
                if (syncMe) observableCallLogsDeleted.onNext(listOf(callLogItem))
                delete(callLogItem, false).toMaybe()
            }

    /**
     * Reads straight from the DAO and keeps only unread items, setting their flag to false in
     * memory so the emitted entities already show as read. If nothing is unread, the filter
     * empties the Maybe, markAllRead is never called, and toSingle returns Unit.
     */
    override fun markAllRead(syncMe: Boolean): Single<Unit> =
            mCallLogDao.getAll(mOwner)
                    .first(emptyList())
                    .map { callLogItems -> callLogItems.filter { item -> item.unread }.apply { forEach { it.unread = false } } }
                    .filter { callLogItems -> callLogItems.isNotEmpty() }
                    .flatMap { callLogItems ->
                        Single
                                .fromCallable { mCallLogDao.markAllRead(mOwner) }
                                .doOnSuccess { if (syncMe) observableCallLogUpdated.onNext(callLogItems) }
                                .toMaybe()
                    }
                    .toSingle(Unit)
                    .subscribeOn(Schedulers.io())

    /**
     * Backed by the processor, so it keeps emitting across DAO and owner swaps.
     */
    override fun getCountOfUnreadMissedCalls(): Flowable<Int> = mGetCountOfUnreadMissedCallsBehaviorProcessor.subscribeOn(Schedulers.io()).onBackpressureLatest()

    override fun getUnreadMissedCalls(): Flowable<List<CallLogEntity>> = mGetUnreadMissedCallsBehaviorProcessor.subscribeOn(Schedulers.io()).onBackpressureLatest()

    /**
     * Queries the DAO directly, so it uses whichever DAO and owner are current when it is called.
     */
    override fun getCount(): Single<Int> = mCallLogDao.getCount(mOwner).subscribeOn(Schedulers.io())

    /**
     * Detaches and clears first, then disposes; after dispose, anything added to the composite is
     * disposed at once.
     */
    override fun destroy() {
        Log.d(TAG, "destroy")
        unsubscribe()
        composite.dispose()
        CallLogDatabase.destroy()
    }

    /**
     * Uses the local database DAO unless BroadWorks is fully enabled and the enterprise call log
     * flag is set.
     */
    private fun getDao(): CallLogDao {
        val broadworksActive = isBroadworksActive()
        Log.d(TAG, "getDao: broadworksActive = $broadworksActive")
        return if (!broadworksActive) {
            CallLogDatabase.get(context).callLogDao()
        } else {
            BwCallLogDao(settings, broadWorksModule, bwServiceMgtController)
        }
    }

    private fun isBroadworksActive() =
            broadWorksModule.isBroadworksFullEnabled() && settings.getBool(ESetting.BroadWorksEnterpriseCallLog)

    /**
     * Each DAO stream's error, completion and values are forwarded to the matching processor. The
     * observers are fields, so the same instances can be detached in unsubscribe.
     */
    private fun subscribe() {
        composite += mCallLogDao.getAll(mOwner).subscribeBy(mGetAllBehaviorProcessor::onError, mGetAllBehaviorProcessor::onComplete, mGetAllBehaviorProcessor::onNext)
        composite += mCallLogDao.getCountOfUnreadMissedCalls(mOwner).subscribeBy(
                mGetCountOfUnreadMissedCallsBehaviorProcessor::onError,
                mGetCountOfUnreadMissedCallsBehaviorProcessor::onComplete,
                mGetCountOfUnreadMissedCallsBehaviorProcessor::onNext
        )
        composite += mCallLogDao.getUnreadMissedCalls(mOwner).subscribeBy(
                mGetUnreadMissedCallsBehaviorProcessor::onError,
                mGetUnreadMissedCallsBehaviorProcessor::onComplete,
                mGetUnreadMissedCallsBehaviorProcessor::onNext
        )
        settings.attachWeakObserver(mSettingsObserver, EnumSet.of(ESetting.BroadWorksEnabled, ESetting.BroadWorksEnterpriseCallLog))
        settings.attachWeakOwnerObserver(mSettingsOwnerObserver)
    }

    /**
     * clear disposes the current subscriptions but leaves the composite usable, unlike dispose in
     * destroy.
     */
    private fun unsubscribe() {
        settings.detachObserver(mSettingsObserver)
        settings.detachOwnerObserver(mSettingsOwnerObserver)
        composite.clear()
    }

    /**
     * Detaches before reattaching so the observers are not registered twice; the new subscriptions
     * use the current mCallLogDao and mOwner.
     */
    private fun resubscribe() {
        unsubscribe()
        subscribe()
    }

    companion object {
        private val TAG = javaClass.simpleName

        /**
         * The cap passed to deleteRest after every put and putAll.
         */
        private const val MAX_COUNT = 200
    }
}
