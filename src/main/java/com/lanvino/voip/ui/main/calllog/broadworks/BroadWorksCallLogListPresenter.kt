/*
 * On each resume, issues one put of an empty CallLogEntity through mCallLogApi and keeps the
 * subscription so it can be disposed on the next resume, on unsubscribe or on destroy; failures
 * are only logged. It also turns off the add-contact, IM, transfer and update-contact menu items
 * for every row.
 */
package com.lanvino.voip.ui.main.calllog.broadworks

import android.util.Log

import com.lanvino.common.controller.calllog.db.CallLogEntity
import com.lanvino.voip.ui.main.calllog.CallLogListPresenter

import io.reactivex.disposables.Disposable
import io.reactivex.rxkotlin.subscribeBy

class BroadWorksCallLogListPresenter : CallLogListPresenter() {

    private var mDisposable: Disposable? = null

    fun onScreenResumed() {
        // Cancels any put left from an earlier resume before starting a new one.
        mDisposable?.dispose()
        mDisposable = mCallLogApi
                .put(CallLogEntity(), false)
                .subscribeBy( onError = { Log.e(TAG, "onScreenResumed failed", it) } )
    }

    override fun onUnsubscribe() {
        super.onUnsubscribe()
        mDisposable?.dispose()
    }

    override fun onDestroy() {
        super.onDestroy()
        mDisposable?.dispose()
    }

    override fun isMenuAddContactEnabled(position: Int) = false
    override fun isMenuSendImEnabled(position: Int) = false
    override fun isMenuTransferCallEnabled(position: Int) = false
    override fun isMenuUpdateContactEnabled(position: Int) = false

    companion object {
        private const val TAG = "BroadWorksCallLogListPresenter"
    }
}
