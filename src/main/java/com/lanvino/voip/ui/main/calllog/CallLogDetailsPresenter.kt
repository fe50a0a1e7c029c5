/*
 * Drives the details screen for one selected call-log entry. onCreate mirrors the whole call-log
 * stream into a BehaviorSubject, so every later onScreenStart subscription gets the latest list at
 * once. onScreenStart reads the selected id and filter from the bundle, resubscribes, fires GO_UP
 * when the id is missing from a list, and passes each list to onCallLogDataChanged.
 * buildGroupedList turns a list into one expanded group of adjacent same-number entries.
 */
package com.lanvino.voip.ui.main.calllog

import android.os.Bundle

import com.lanvino.common.controller.calllog.compareNumber
import com.lanvino.common.controller.calllog.db.CallLogEntity
import com.lanvino.common.uiframework.presenters.IPresenterEventTypeEnum
import com.lanvino.common.util.Log
import com.lanvino.voip.R

import io.reactivex.disposables.Disposable
import io.reactivex.rxkotlin.subscribeBy
import io.reactivex.schedulers.Schedulers
import io.reactivex.subjects.BehaviorSubject

class CallLogDetailsPresenter: CallLogAbstractPresenter(){

    enum class Events : IPresenterEventTypeEnum {
        GO_UP
    }

    companion object {
        private const val TAG = "CallLogDetailsPresenter"
        const val KEY_CALL_LOG_DETAILS_GROUP_ID: String = "KEY_CALL_LOG_DETAILS_GROUP_ID"
    }

    /**
     * Kept between starts, so a later bundle without the key keeps showing the same entry.
     */
    private var mGroupEntityId: Long? = null
    private var mCallLogDataChangedDisposable: Disposable? = null
    private var mGetAllDisposable: Disposable? = null

    override fun isTabsVisible(): Boolean = false

    /**
     * Replays the last list, so resubscribing in onScreenStart does not wait for the next database
     * change.
     */
    private val mBehaviorSubject = BehaviorSubject.create<List<CallLogEntity>>()

    override fun onCreate() {
        super.onCreate()
        mGetAllDisposable = mCallLogApi.all.subscribe(
                { entityList: List<CallLogEntity> ->
                    mBehaviorSubject.onNext(entityList)
                }, { throwable -> mBehaviorSubject.onError(throwable) },
                { mBehaviorSubject.onComplete() }
        )
    }

    override fun onDestroy() {
        super.onDestroy()
        mGetAllDisposable?.dispose()
    }

    override fun onUnsubscribe() {
        super.onUnsubscribe()
        mCallLogDataChangedDisposable?.dispose()
    }

    fun onScreenStart(bundle: Bundle?) {
        // A null bundle keeps the old id, and a bundle without the key also keeps it, or gives -1
        // if none was set yet.
        mGroupEntityId = bundle?.getLong(KEY_CALL_LOG_DETAILS_GROUP_ID, mGroupEntityId ?: -1) ?: mGroupEntityId
        (bundle?.getSerializable("FILTER_TYPE") as? CallLogFilterType)?.let {
            filterType = it
        }
        // Drops the earlier subscription so repeated starts, including those from
        // onScreenNewConfig, never stack listeners.
        mCallLogDataChangedDisposable?.dispose()
        mCallLogDataChangedDisposable = mBehaviorSubject
            .subscribeOn(Schedulers.io())
            .observeOn(Schedulers.io())
            .doOnNext {
                // Leave the screen once the shown entry no longer exists
                val myId = mGroupEntityId
                // Firing GO_UP does not stop the chain, so onCallLogDataChanged still receives
                // this list.
                if (it.firstOrNull { entity -> entity.id == myId } == null) {
                    firePresenterEvent(Events.GO_UP)
                }
            }
            .subscribeBy(
                onError = { throwable: Throwable -> Log.e(TAG, "CallLogApi error", throwable); },
                onComplete = { Log.w(TAG, "CallLogApi complete") },
                onNext = this@CallLogDetailsPresenter::onCallLogDataChanged
            )
    }

    override fun getTitle(): String = getString(R.string.tCallDetails)

    override fun onScreenNewConfig(bundle: Bundle?) {
        onScreenStart(bundle)
    }

    override fun buildGroupedList(newEntityList: List<CallLogEntity>): MutableList<CallLogItemModel> {
        val arrayList = mutableListOf<CallLogItemModel>()
        val id = mGroupEntityId
        // The result stays empty when the selected id is absent.
        val startingIndex = newEntityList.indexOfFirst { entity -> entity.id == id }
        if (startingIndex != -1) {
            val startingEntity = newEntityList[startingIndex]
            // Collect the preceding entries with the same number as the selected one
            val entities = mutableListOf<CallLogEntity>()
            // Walks from the selected index toward the start, stopping at the first different
            // number. With numbers [A, A, B, A, A] and index 4 selected, it collects indices 4 and
            // 3 and stops at 2.
            for (i in startingIndex downTo  0) {
                val entity = newEntityList[i]
                if (startingEntity.compareNumber(entity)) {
                    entities.add(entity)
                } else {
                    break
                }
            }

            var group: CallLogGroupItem? = null
            // Reversing restores list order, so in the example index 3 becomes the header and
            // index 4 its only child.
            for (entity in entities.asReversed()) {
                if (group == null) {
                    group = buildGroup(entity).apply {
                        isExpanded = true
                        isCallButtonVisible = false
                    }
                } else {
                    group.items.add(buildContent(entity))
                }
            }
            group?.let { gr ->
                arrayList.add(gr)
                // The group is already expanded, so its children follow the header in the flat
                // list.
                arrayList.addAll(gr.items)
            }
        }

        return arrayList
    }
}
