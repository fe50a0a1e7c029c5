/*
 * Keeps an in-memory cache of BroadWorks call logs, keyed by entity id, that is refreshed from the
 * server on io threads and pushed to subscribers through one shared subject. Writes (put, putAll)
 * and getAll don't store anything themselves: each cancels any running load and starts a new one,
 * whose result replaces the cache and is emitted. Deletes first change the cache and emit it, then
 * ask the server to delete through whichever service API the last load chose; if that call fails,
 * a full reload runs instead. Lists built from the cache are sorted newest first, and those
 * produced by loads and local deletes are also handed to the missed-call storage.
 */
package com.lanvino.common.controller.calllog.db

import com.lanvino.common.controller.accounts.core.Account
import com.lanvino.common.controller.broadworks.BroadworksModule
import com.lanvino.common.controller.bw.BWServiceMgtController
import com.lanvino.common.controller.settings.EAccountSetting
import com.lanvino.common.controller.settings.ESetting
import com.lanvino.common.controller.settings.core.Settings
import com.lanvino.common.util.Log
import com.lanvino.common.util.broadworks.BroadWorksConnectionManager
import com.lanvino.common.util.broadworks.BroadWorksException
import com.lanvino.common.util.broadworks.BroadWorksObjectConversion
import io.reactivex.BackpressureStrategy
import io.reactivex.Flowable
import io.reactivex.Maybe
import io.reactivex.Observable
import io.reactivex.Single
import io.reactivex.disposables.CompositeDisposable
import io.reactivex.disposables.Disposable
import io.reactivex.rxkotlin.plusAssign
import io.reactivex.rxkotlin.subscribeBy
import io.reactivex.schedulers.Schedulers
import io.reactivex.subjects.PublishSubject
import java.util.concurrent.ConcurrentHashMap

/**
 * DAO dealing with BroadWorks calllog interface
 *
 */
class BwCallLogDao(private val settings: Settings, private val broadWorksModule: BroadworksModule, private val bwServiceMgtController: BWServiceMgtController) : CallLogDao {

    /**
     * Only one server load is kept at a time; put, putAll and getAll dispose the previous one
     * before starting another.
     */
    private var mLoadDataFromServerDisposable: Disposable? = null

    /**
     * Set by each load to the API that answered and read by deleteDataFromServerObservable, so a
     * delete before any successful load only logs a warning.
     */
    private var mCurrentServiceApi = ServiceApi.NONE

    /**
     * Concurrent because loads write it on io threads while get, delete and count read it from the
     * caller's thread.
     */
    private val mAllDataMap = ConcurrentHashMap<Long, CallLogEntity>()

    /**
     * A PublishSubject replays nothing, which is why getAll prepends the current cache for each
     * new subscriber.
     */
    private val mGetAllSubject = PublishSubject.create<List<CallLogEntity>>()
    /**
     * LATEST drops intermediate lists for a slow subscriber and keeps only the newest one.
     */
    private val mGetAllFlowable = mGetAllSubject.toFlowable(BackpressureStrategy.LATEST)

    /**
     * The bulk deletes clear this before adding, which cancels server deletes still pending;
     * deleting single entities only adds to it.
     */
    private val mDeleteDataFromServerDisposable = CompositeDisposable()

    private val mMissedCallStorage = BwMissedCallStorage(settings)

    override fun putAll(entities: List<CallLogEntity>): List<Long> {
        mLoadDataFromServerDisposable?.dispose()
        mLoadDataFromServerDisposable = loadDataFromServerObservable()
                .subscribeOn(Schedulers.io())
                .subscribeBy(
                        onError = { Log.e(TAG, "Load data from server error", it) },
                        onComplete = { Log.i(TAG, "Load data from server complete") },
                        onNext = { mGetAllSubject.onNext(it) }
                )

        // Always returns a single 0 whatever was passed, since the entities are not stored and
        // only a reload is started.
        return listOf(0L)
    }

    override fun put(entity: CallLogEntity): Long {
        // the entity itself is not stored; call logs are reloaded from the server instead
        mLoadDataFromServerDisposable?.dispose()
        mLoadDataFromServerDisposable = loadDataFromServerObservable()
                .subscribeOn(Schedulers.io())
                .subscribeBy(
                        onError = { Log.e(TAG, "Load data from server error", it) },
                        onComplete = { Log.i(TAG, "Load data from server complete") },
                        onNext = { mGetAllSubject.onNext(it) }
                )
        return 0L
    }

    override fun get(id: Long, user: String?): Maybe<CallLogEntity> {
        // Reads only the cache; when the id is absent, the callable yields null and the Maybe
        // completes empty.
        return Maybe.fromCallable { mAllDataMap[id] }
    }

    override fun getLast(callType: CallType, user: String?): Maybe<CallLogEntity> {
        // The list is sorted newest first, so firstOrNull returns the most recent entry of that
        // type.
        return Maybe.fromCallable { toSortedList(mAllDataMap).firstOrNull { it.callType == callType } }
    }

    override fun getAll(user: String?): Flowable<List<CallLogEntity>> {
        mLoadDataFromServerDisposable?.dispose()
        // Server errors are only logged, as in put and putAll, so the shared subject stays open.
        mLoadDataFromServerDisposable = loadDataFromServerObservable()
                .subscribeOn(Schedulers.io())
                .subscribeBy(
                        onError = { Log.e(TAG, "Load data from server error", it) },
                        onNext = mGetAllSubject::onNext
                )

        // Each subscriber gets the cache as it stands at subscription, then every later list
        // emitted by loads and deletes.
        return mGetAllFlowable
                // emit the currently cached list to each new subscriber
                .startWith(Flowable.fromCallable { toSortedList(mAllDataMap) })
                .subscribeOn(Schedulers.io())
    }

    override fun getByServerId(serverId: Long, user: String): Maybe<CallLogEntity> {
        // Linear scan of the cache; with duplicate server ids, the newest match wins.
        return Maybe.fromCallable { toSortedList(mAllDataMap).firstOrNull { it.serverId == serverId } }
    }

    override fun delete(entities: List<CallLogEntity>) {
        // clear old data
        entities.forEach { mAllDataMap.remove(it.id) }
        // The local removal is emitted at once so the UI updates before the server answers.
        val result = toSortedList(mAllDataMap)
        mMissedCallStorage.update(result)
        mGetAllSubject.onNext(result)

        // delete data from BroadWorks server, will return new calllog list
        entities.forEach { entity ->
            mDeleteDataFromServerDisposable += deleteDataFromServerObservable(entity.externalId, entity.callType.ordinal)
                    .subscribeOn(Schedulers.io()).onErrorResumeNext(loadDataFromServerObservable())
                    .subscribeBy(
                            onError = { Log.w(TAG, "Delete data by $it error", it) },
                            onNext = { mGetAllSubject.onNext(it) }
                    )
        }
    }

    override fun delete(callTypes: Array<out CallType>, user: String?) {
        // Keeps only the entries whose type is not listed; the cache is then cleared and refilled
        // with them.
        mAllDataMap.filter { it.value.callType !in callTypes }.let { filtered ->
            mAllDataMap.clear()
            mAllDataMap.putAll(filtered)
            val result = toSortedList(mAllDataMap)
            mMissedCallStorage.update(result)
            mGetAllSubject.onNext(result)
        }

        mDeleteDataFromServerDisposable.clear()
        // One server call per call type, with only the status given.
        callTypes.forEach { callType ->
            mDeleteDataFromServerDisposable += deleteDataFromServerObservable(callStatus = callType.ordinal)
                    .subscribeOn(Schedulers.io()).onErrorResumeNext(loadDataFromServerObservable())
                    .subscribeBy(
                            onError = { Log.w(TAG, "Delete data by $it error", it) },
                            onNext = { mGetAllSubject.onNext(it) }
                    )
        }
    }

    override fun delete(entity: CallLogEntity) {
        delete(listOf(entity))
    }

    override fun deleteRest(maxCount: Int) {
        TODO("not implemented, does BW need to have same limit as local DB")
    }

    override fun deleteAll(user: String?) {
        // The local list becomes empty and is emitted before the server is contacted.
        mAllDataMap.clear()
        val result = toSortedList(mAllDataMap)
        mMissedCallStorage.update(result)
        mGetAllSubject.onNext(result)

        // clear data from BroadWorks server, will return an empty list
        mDeleteDataFromServerDisposable.clear()
        // Neither an id nor a status is given, so both keep their defaults.
        mDeleteDataFromServerDisposable += deleteDataFromServerObservable()
                .subscribeOn(Schedulers.io()).onErrorResumeNext(loadDataFromServerObservable())
                .subscribeBy(
                        onError = { Log.w(TAG, "Clear all data error", it) },
                        onNext = { mGetAllSubject.onNext(it) }
                )
    }

    override fun markAllRead(user: String?) {
        // Only the missed-call storage changes; the cache and its entities are untouched.
        mMissedCallStorage.markAllRead()
    }

    override fun getCountOfUnreadMissedCalls(user: String?): Flowable<Int> {
        return mMissedCallStorage.getCountOfUnreadMissedCalls()
    }

    override fun getUnreadMissedCalls(user: String?): Flowable<List<CallLogEntity>> {
        return mMissedCallStorage.getUnreadMissedCalls()
    }

    override fun getCount(user: String?): Single<Int?> {
        // Single.just captures the size when getCount is called, not when the Single is
        // subscribed.
        return Single.just(mAllDataMap.size)
    }

    override fun update(entity: CallLogEntity): Int {
        return 0
    }

    override fun update(entities: List<CallLogEntity>): Int {
        return 0
    }

    private fun loadDataFromServerObservable(): Observable<List<CallLogEntity>> {
        return Observable.fromCallable {
            // When full BroadWorks is disabled, no request is made and the current cache is
            // returned unchanged.
            if (broadWorksModule.isBroadworksFullEnabled()) {
                try {
                    // A missing account throws NullPointerException, which is not caught here and
                    // reaches the subscriber's onError.
                    val account: Account = broadWorksModule.getBroadWorksAccount()!!
                    val bwUserName = account.getStr(EAccountSetting.BwUserName)
                    val bwPassword = account.getStr(EAccountSetting.BwPassword)
                    val domain = account.getStr(EAccountSetting.Domain)
                    val xsi = settings.getStr(ESetting.BroadWorksXsiServer)
                    var callLogEntities = mapOf<Long, CallLogEntity>()

                    val isEnhancedSupported = bwServiceMgtController.isEnhancedCallLogsSupported
                    val isBasicSupported = bwServiceMgtController.isBasicCallLogsSupported
                    // Enhanced is tried first and basic only after any exception; if basic then
                    // throws a BroadWorksException, the outer catch sets NONE and keeps the old
                    // cache.
                    if (isEnhancedSupported && isBasicSupported) {
                        // both services are available to be used. we may need a setting to choose which one to use
                        // for now we will use enhanced, and fallback to basic case failed of enhanced

                        try {
                            callLogEntities = BroadWorksObjectConversion.toCallLogEntityMap(
                                    BroadWorksConnectionManager.loadEnhancedCallLogs(bwUserName, domain, bwPassword, xsi), account)
                            mCurrentServiceApi = ServiceApi.ENHANCED
                        } catch (e: Exception) {
                            Log.w(TAG, "Load Enhanced call logs failed [${e.message}], try to switch to Basic call logs")
                            callLogEntities = BroadWorksObjectConversion.toCallLogEntityMap(
                                    BroadWorksConnectionManager.loadBasicCallLogs(bwUserName, domain, bwPassword, xsi), account)
                            mCurrentServiceApi = ServiceApi.BASIC
                        }
                    } else if (isEnhancedSupported) {
                        callLogEntities = BroadWorksObjectConversion.toCallLogEntityMap(
                                BroadWorksConnectionManager.loadEnhancedCallLogs(bwUserName, domain, bwPassword, xsi), account)
                        mCurrentServiceApi = ServiceApi.ENHANCED
                    } else if (isBasicSupported) {
                        callLogEntities = BroadWorksObjectConversion.toCallLogEntityMap(
                                BroadWorksConnectionManager.loadBasicCallLogs(bwUserName, domain, bwPassword, xsi), account)
                        mCurrentServiceApi = ServiceApi.BASIC
                    } else {
                        mCurrentServiceApi = ServiceApi.NONE
                    }

                    // The cache is replaced only after a fetch succeeds, so a BroadWorksException
                    // leaves the previous entries in place.
                    mAllDataMap.clear()
                    mAllDataMap.putAll(callLogEntities)

                } catch (e: BroadWorksException) {
                    mCurrentServiceApi = ServiceApi.NONE
                }
            }
            val result = toSortedList(mAllDataMap)
            // Runs on every completed load, including the disabled case, so missed-call counts
            // follow the cache.
            mMissedCallStorage.update(result)
            result
        }
    }

    /**
     * Deletes call logs on the server through the currently used service API
     * and emits the locally cached, sorted list.
     */
    private fun deleteDataFromServerObservable(bwCallLogId: String = "", callStatus: Int = -1): Observable<List<CallLogEntity>> {
        return Observable.fromCallable {
            // delete data according current Service Api on server
            if (broadWorksModule.isBroadworksFullEnabled()) {
                try {
                    val account: Account = broadWorksModule.getBroadWorksAccount()!!
                    val bwUserName = account.getStr(EAccountSetting.BwUserName)
                    val bwPassword = account.getStr(EAccountSetting.BwPassword)
                    val domain = account.getStr(EAccountSetting.Domain)
                    val xsi = settings.getStr(ESetting.BroadWorksXsiServer)

                    // Uses the API that answered the last load; a failed load sets NONE, so
                    // deletes stop reaching the server until a load succeeds again.
                    when (mCurrentServiceApi) {
                        ServiceApi.NONE -> Log.w(TAG, "Failed to delete call log [status=$callStatus, id=$bwCallLogId] - service unavailable!")
                        ServiceApi.BASIC -> BroadWorksConnectionManager.deleteBasicCallLog(callStatus, bwCallLogId, bwUserName, domain, bwPassword, xsi)
                        ServiceApi.ENHANCED -> BroadWorksConnectionManager.deleteEnhancedCallLog(callStatus, bwCallLogId, bwUserName, domain, bwPassword, xsi)
                    }
                } catch (e: BroadWorksException) {
                    Log.w(TAG, "Failed to delete call log [status=$callStatus, id=$bwCallLogId] - error", e)
                    // Rethrown after logging so the callers' onErrorResumeNext can fall back to a
                    // full reload.
                    throw e
                }
            }

            // The callers have already changed the cache, so this returns the local state, not a
            // fresh server list.
            toSortedList(mAllDataMap)
        }
    }

    /**
     * Newest first; for example, entries dated 5 and 9 come out as 9, then 5.
     */
    private fun toSortedList(map: Map<Long, CallLogEntity>): List<CallLogEntity> =
            map.values.sortedByDescending { it.date }

    companion object {
        private const val TAG = "BwCallLogDao"
    }

    /**
     * Records which BroadWorks call-log API the last load used; NONE means neither answered or
     * neither is supported.
     */
    enum class ServiceApi {
        NONE,
        BASIC,
        ENHANCED
    }
}
