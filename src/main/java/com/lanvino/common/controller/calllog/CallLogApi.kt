/*
 * Declares the reactive contract for reading, changing and deleting call log entries and for
 * watching those changes. Reads return RxJava types: Flowable for results that may emit again
 * later, Maybe for a lookup that may find nothing, and Single for one answer. Each mutating method
 * takes a syncMe flag that defaults to true. The three observables report deleted entities,
 * updated entities and the Long values of added entries.
 */
package com.lanvino.common.controller.calllog

import com.lanvino.common.controller.calllog.db.CallLogEntity
import com.lanvino.common.controller.calllog.db.CallType
import io.reactivex.Flowable
import io.reactivex.Maybe
import io.reactivex.Observable
import io.reactivex.Single

interface CallLogApi {

    // region Get
    val all: Flowable<List<CallLogEntity>>

    /**
     * Missed calls not yet read, as a list that may be re-emitted as the data changes.
     */
    fun getUnreadMissedCalls(): Flowable<List<CallLogEntity>>

    /**
     * The count of those same unread missed calls, as its own stream.
     */
    fun getCountOfUnreadMissedCalls(): Flowable<Int>

    /**
     * Marked operator, so Kotlin callers can write api[id].
     */
    operator fun get(id: Long): Maybe<CallLogEntity>

    /**
     * The most recent entry of the given call type, or nothing if there is none.
     */
    fun getLast(callType: CallType): Maybe<CallLogEntity>

    fun getByServerId(serverId: Long): Maybe<CallLogEntity>

    fun getCount(): Single<Int>
    // endregion

    // region Update
    fun update(entity: CallLogEntity, syncMe: Boolean = true): Single<Int>

    /**
     * Batch form of update, carrying the same syncMe default.
     */
    fun update(entities: List<CallLogEntity>, syncMe: Boolean = true): Single<Int>
    // endregion

    // region Put

    fun put(entity: CallLogEntity, syncMe: Boolean = true): Single<Long>

    /**
     * Emits one Long for each entity passed in.
     */
    fun putAll(entities: List<CallLogEntity>, syncMe: Boolean = true): Single<List<Long>>
    // endregion

    // region Delete
    fun delete(entity: CallLogEntity, syncMe: Boolean = true): Single<Unit>

    fun deleteAll(syncMe: Boolean = true): Single<Unit>

    fun delete(entities: List<CallLogEntity>, syncMe: Boolean = true): Single<Unit>

    fun deleteByServerId(serverId: Long, syncMe: Boolean = true): Maybe<Unit>

    /**
     * Removes the entries whose call type is in the given array.
     */
    fun delete(callTypes: Array<CallType>, syncMe: Boolean = true): Single<Unit>

    // endregion Delete

    // region Other
    fun markAllRead(syncMe: Boolean = true): Single<Unit>

    fun destroy()

    // endregion Other

    // region Observables
    val observableOnCallLogsDeleted: Observable<List<CallLogEntity>>

    val observableOnCallLogUpdated: Observable<List<CallLogEntity>>

    val observableOnCallLogAdded: Observable<List<Long>>
    // endregion


}
