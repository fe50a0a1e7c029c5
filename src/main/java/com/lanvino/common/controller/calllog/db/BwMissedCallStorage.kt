/*
 * Computes unread missed and blocked calls in memory from the latest call list and a read mark
 * kept per owner. update and markAllRead both end in publish, which rewrites each entity's unread
 * flag and emits the unread list through a BehaviorSubject.
 */
package com.lanvino.common.controller.calllog.db

import com.lanvino.common.controller.settings.core.Settings
import io.reactivex.BackpressureStrategy
import io.reactivex.Flowable
import io.reactivex.subjects.BehaviorSubject

/**
 * Unread state of the missed calls of the BroadWorks call log, which the server does not keep.
 * A missed call is unread when it is newer than the last one marked read by the current owner.
 */
class BwMissedCallStorage(private val settings: Settings) {

    private val mReadUpTo = HashMap<String, Long>()
    private var mCalls: List<CallLogEntity> = emptyList()
    private val mUnreadSubject = BehaviorSubject.createDefault<List<CallLogEntity>>(emptyList())

    @Synchronized
    fun update(callLogs: List<CallLogEntity>) {
        mCalls = callLogs.filter { it.callType == CallType.MISSED || it.callType == CallType.BLOCKED }
        publish()
    }

    @Synchronized
    fun markAllRead() {
        // With dates 100, 200 and 300, the mark becomes 300, so after an update that adds 400 only
        // that call is unread; an empty list stores no mark.
        mCalls.maxByOrNull { it.date }?.let { mReadUpTo[owner()] = it.date }
        publish()
    }

    fun getCountOfUnreadMissedCalls(): Flowable<Int> =
            mUnreadSubject.map { it.size }.toFlowable(BackpressureStrategy.LATEST)

    /**
     * The count includes BLOCKED calls, but this list keeps only MISSED ones, matching the
     * CallLogDao queries of the same names.
     */
    fun getUnreadMissedCalls(): Flowable<List<CallLogEntity>> =
            mUnreadSubject.map { list -> list.filter { it.callType == CallType.MISSED } }.toFlowable(BackpressureStrategy.LATEST)

    private fun publish() {
        // Long.MIN_VALUE makes every call unread for an owner who has no mark yet.
        val readUpTo = mReadUpTo[owner()] ?: Long.MIN_VALUE
        mCalls.forEach { it.unread = it.date > readUpTo }
        mUnreadSubject.onNext(mCalls.filter { it.unread })
    }

    private fun owner() = settings.owner ?: ""
}
